/*
 * Holds a video frame size and frame rate on top of the subtype kept by NMediaFormat. clone builds
 * a fresh instance with the subtype and all three fields, and equals compares the same four
 * values, while hashCode leaves the frame rate out, so equal formats still hash alike.
 */
package com.pelnenor.media;

import com.pelnenor.lang.NRational;

/**
 * A video format: frame size and frame rate.
 */
public class NVideoFormat extends NMediaFormat {

	private int width;
	private int height;
	private NRational frameRate;

	public NVideoFormat() {
		super();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int value) {
		width = value;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int value) {
		height = value;
	}

	public NRational getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(NRational value) {
		frameRate = value;
	}

	@Override
	public NVideoFormat clone() throws CloneNotSupportedException {
		NVideoFormat format = new NVideoFormat();
		format.setMediaSubtype(getMediaSubtype());
		format.width = width;
		format.height = height;
		// Only the reference is copied, so the clone and this format share one NRational object.
		format.frameRate = frameRate;
		return format;
	}

	/**
	 * Formats are equal when subtype, size and frame rate are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NVideoFormat)) {
			return false;
		}
		NVideoFormat other = (NVideoFormat) obj;
		return other.getMediaSubtype() == getMediaSubtype() && other.width == width && other.height == height
				&& (frameRate == null ? other.frameRate == null : frameRate.equals(other.frameRate));
	}

	@Override
	public int hashCode() {
		// Example: subtype 1 at 640x480 gives (1*31+640)*31+480 = 21281.
		return (getMediaSubtype() * 31 + width) * 31 + height;
	}

	@Override
	public String toString() {
		return width + "x" + height + (frameRate == null ? "" : "@" + frameRate);
	}

}
