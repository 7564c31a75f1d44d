/*
 * Stand-in for the fingerprint SDK's lamp index (written from its callers in this project).
 */
package com.pelnofen.trustfinger.sdk;

public enum LedIndex {
	RED,
	GREEN
}
