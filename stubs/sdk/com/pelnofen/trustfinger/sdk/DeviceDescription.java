/*
 * Stand-in for the fingerprint SDK's device description (written from its callers in this
 * project): model, serial number, firmware version and the image the scanner gives.
 */
package com.pelnofen.trustfinger.sdk;

public class DeviceDescription {

	private final String productModel;
	private final String serialNumber;
	private final String fwVersion;
	private final int imageWidth;
	private final int imageHeight;
	private final int resolution;

	public DeviceDescription(String productModel, String serialNumber, String fwVersion, int imageWidth, int imageHeight, int resolution) {
		this.productModel = productModel;
		this.serialNumber = serialNumber;
		this.fwVersion = fwVersion;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.resolution = resolution;
	}

	public String getProductModel() {
		return productModel;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public int getResolution() {
		return resolution;
	}

	@Override
	public String toString() {
		return String.format("%s %s, firmware %s, %dx%d at %d ppi", productModel, serialNumber, fwVersion, imageWidth, imageHeight, resolution);
	}
}
