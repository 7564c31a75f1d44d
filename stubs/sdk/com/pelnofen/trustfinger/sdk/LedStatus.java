/*
 * Stand-in for the fingerprint SDK's lamp state (written from its callers in this project).
 */
package com.pelnofen.trustfinger.sdk;

public enum LedStatus {
	ON,
	OFF
}
