// Stand-in for the reader SDK's fingerprint image (com.digitalpersona.uareu): its format and its views, each one 8-bit
// grey pixels packed row by row.
package com.digitalpersona.uareu;

public class Fid {

	public enum Format {
		ANSI_381_2004
	}

	public static class Fiv {
		private final int width;
		private final int height;
		private final byte[] data;

		Fiv(int width, int height, byte[] data) {
			this.width = width;
			this.height = height;
			this.data = data;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public byte[] getImageData() {
			return data;
		}
	}

	private final Fiv[] views;

	Fid(Fiv... views) {
		this.views = views;
	}

	public Fiv[] getViews() {
		return views;
	}
}
