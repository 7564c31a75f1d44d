/*
 * Stand-in for the fingerprint SDK's image info (written from its callers in this project): the
 * scanner's image width, height and resolution in pixels per inch.
 */
package com.pelnofen.trustfinger.sdk;

public class ScannerImageInfo {

	private final int width;
	private final int height;
	private final int resolution;

	public ScannerImageInfo(int width, int height, int resolution) {
		this.width = width;
		this.height = height;
		this.resolution = resolution;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getResolution() {
		return resolution;
	}
}
