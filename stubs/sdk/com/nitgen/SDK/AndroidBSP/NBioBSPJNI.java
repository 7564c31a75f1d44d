/*
 * Stand-in for the Nitgen BSP (com.nitgen.SDK.AndroidBSP.NBioBSPJNI) and the scanner behind it,
 * written from NDMNitgen's calls only, with only the members it calls. The BSP checks the licence
 * key it is built with. This stand-in cannot verify any licence, so it refuses every key with the
 * BSP's licence error, and every call after that reports this error state: no device opens, no
 * finger is seen, nothing is captured or exported.
 */
package com.nitgen.SDK.AndroidBSP;

import android.app.Activity;

public class NBioBSPJNI {
	/** The licence refusal; NDMNitgen's code table calls it "BSP validity fail". */
	private static final int ERROR_LICENCE = 15;

	public static int CURRENT_PRODUCT_ID;

	private final CAPTURE_CALLBACK callback;
	private final int errorCode;

	public interface CAPTURE_CALLBACK {
		void OnConnected();

		void OnDisConnected();

		int OnCaptured(CAPTURED_DATA capturedData);
	}

	public NBioBSPJNI(String licenceKey, Activity activity, CAPTURE_CALLBACK callback) {
		this.callback = callback;
		errorCode = ERROR_LICENCE; // no licence can be verified here
	}

	public boolean IsErrorOccured() {
		return errorCode != 0;
	}

	public int GetErrorCode() {
		return errorCode;
	}

	public void getDeviceID(byte[] deviceId) {
	}

	public void getValue(byte[] values) {
	}

	public void setValue(byte[] values) {
	}

	/** A refused BSP opens no device: it reports the device as disconnected. */
	public void OpenDevice() {
		if (callback != null) {
			callback.OnDisConnected();
		}
	}

	public void CloseDevice() {
	}

	/** Leaves fingerExist[0] at 0: no finger can be seen. */
	public void CheckFinger(byte[] fingerExist) {
	}

	public void Capture(int purpose, FIR_HANDLE capturedFIR, int timeout, FIR_HANDLE auditFIR, CAPTURED_DATA capturedData,
			CAPTURE_CALLBACK captureCallback, int option, Object window) {
	}

	public void dispose() {
	}

	public class FIR_HANDLE {
	}

	public class CAPTURED_DATA {
		public int getImageQuality() {
			return 0;
		}
	}

	public class INPUT_FIR {
		public void SetFIRHandle(FIR_HANDLE handle) {
		}
	}

	public class IndexSearch {
	}

	public class Export {
		public class TEMPLATE {
			public byte[] Data;
		}

		public class FINGER_DATA {
			public TEMPLATE[] Template;
		}

		public class DATA {
			public FINGER_DATA[] FingerData;
		}

		public class AUDIT {
			public FINGER_DATA[] FingerData;
			public int ImageWidth;
			public int ImageHeight;
		}

		public void ExportFIR(INPUT_FIR inputFIR, DATA data, int type) {
		}

		public void ExportAudit(INPUT_FIR inputFIR, AUDIT audit) {
		}
	}
}
