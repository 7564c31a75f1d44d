/*
 * Stand-in for the WSQ codec library (written from its callers in this project). This is NOT
 * WSQ: it is a plain lossless codec (a header with the image's width, height and resolution, then
 * the pixels deflated) that round-trips the image with its size. The bit rate and the comment are
 * not used.
 */
package com.cognaxon;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class WSQlib {

	private static final int MAGIC = 0x52415738; // "RAW8"
	private static final int HEADER = 16;

	/** Encodes width x height gray pixels; null for missing or too short pixels. */
	public static byte[] WSQ_encode_stream(byte[] raw, int width, int height, double bitrate, int ppi, String comment) {
		if (raw == null || width <= 0 || height <= 0 || raw.length < width * height) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ByteBuffer.allocate(HEADER).putInt(MAGIC).putInt(width).putInt(height).putInt(ppi).array(), 0, HEADER);
		Deflater deflater = new Deflater();
		deflater.setInput(raw, 0, width * height);
		deflater.finish();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			out.write(buffer, 0, deflater.deflate(buffer));
		}
		deflater.end();
		return out.toByteArray();
	}

	/**
	 * Decodes a stream of WSQ_encode_stream: returns the pixels and puts width, height and (when
	 * the array has a third slot) the resolution into widthHeight. Null for a stream it cannot read.
	 */
	public static byte[] WSQ_decode_stream(byte[] stream, int[] widthHeight) {
		if (stream == null || stream.length < HEADER) return null;
		ByteBuffer header = ByteBuffer.wrap(stream, 0, HEADER);
		if (header.getInt() != MAGIC) return null;
		int width = header.getInt();
		int height = header.getInt();
		int ppi = header.getInt();
		if (width <= 0 || height <= 0) return null;
		byte[] raw = new byte[width * height];
		Inflater inflater = new Inflater();
		inflater.setInput(stream, HEADER, stream.length - HEADER);
		try {
			if (inflater.inflate(raw) != raw.length) return null;
		} catch (DataFormatException e) {
			return null;
		} finally {
			inflater.end();
		}
		widthHeight[0] = width;
		widthHeight[1] = height;
		if (widthHeight.length > 2) widthHeight[2] = ppi;
		return raw;
	}
}
