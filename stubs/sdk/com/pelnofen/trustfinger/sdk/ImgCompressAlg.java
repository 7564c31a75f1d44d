/*
 * Stand-in for the fingerprint SDK's image compression choice for ISO and ANSI image records
 * (written from its callers in this project), numbered as in those records.
 */
package com.pelnofen.trustfinger.sdk;

public enum ImgCompressAlg {
	UNCOMPRESSED(0),
	WSQ(2);

	private final int imgCompressAlg;

	ImgCompressAlg(int imgCompressAlg) {
		this.imgCompressAlg = imgCompressAlg;
	}

	public int getImgCompressAlg() {
		return imgCompressAlg;
	}
}
