package com.pelnenor.geometry.jna;

import android.graphics.RectF;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * A float rectangle as it crosses native calls: x, y, width and height.
 */
public final class NRectFData extends Structure {

	public float x;
	public float y;
	public float width;
	public float height;

	public NRectFData() {
		super();
	}

	public NRectFData(Pointer p) {
		super(p);
		read();
	}

	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList("x", "y", "width", "height");
	}

	public RectF getObject() {
		return new RectF(x, y, x + width, y + height);
	}

	/**
	 * Writes the rectangle, or zeros for none.
	 */
	public void setObject(RectF value) {
		x = value == null ? 0 : value.left;
		y = value == null ? 0 : value.top;
		width = value == null ? 0 : value.width();
		height = value == null ? 0 : value.height();
		write();
	}

}
