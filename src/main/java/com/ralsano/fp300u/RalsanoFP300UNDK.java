/*
 * Wraps the native capture library for the USB scanner. The constructor registers a receiver for
 * the USB permission answer and sets the native library path. connectDevice requests permission
 * when needed and blocks on mSig until the receiver answers, then opens the device and hands its
 * file descriptor to FP_ConnectCaptureDriver. The expected order is: construct, initialize,
 * connectDevice, captureImage any number of times, disconnect, and close once at the end to
 * unregister the receiver.
 */
package com.ralsano.fp300u;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.util.Log;

import com.pelnenor.devices.fscanners.ralsano.RalsanoException;
import com.pelnenor.lang.NCore;

public class RalsanoFP300UNDK {

	private static final boolean DEBUG = false;
	private static final String TAG = "RalsanoScannerApi";
	private Context mContext = null;
	private PendingIntent mPermissionIntent = null;
	/**
	 * Non-null only between a successful connect and disconnect, or a driver failure that closes
	 * it.
	 */
	private UsbDeviceConnection mConnection;
	/**
	 * Result of the last driver attach; 0 means attached or not yet tried.
	 */
	private int mConnectrtn = 0;
	private UsbManager mDevManager;
	/**
	 * Gate for the permission request: closed before asking and opened by the receiver.
	 */
	private ConditionVariable mSig;

	private static String NOT_CONNECTED = "Device not connected";
	private static String CAPTURE_IMAGE_FAILED = "Capture image failed";

	public native void SetFPLibraryPath(String libName); // loading lib from another location
	public native void InitialSDK(); 
	public native int FP_ConnectCaptureDriver(int fd); 
	public native void FP_DisconnectCaptureDriver(); 
	public native int FP_Capture();
	public native void FP_GetImageBuffer(byte[] buffer); 

	private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static boolean isRalsanoDevice(final int vid, final int pid) {
		// Accepts exactly two product ids under one vendor id and rejects everything else.
		if (pid == 33632 && vid == 3018 || pid == 33120 && vid == 3018) {	if (DEBUG)	Log.i(TAG, "RalsanoDevice is Connected");
			return true;
		} else {
			if (DEBUG)	Log.i(TAG, "RalsanoDevice not connected!!!");
			return false;
		}
	}

	// ************************************************************************************
	// usb broadcast receiver
	// ************************************************************************************
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					StringBuilder sb = new StringBuilder();
					sb.append("Permission ");
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						sb.append("granted");
					} else {
						sb.append("not granted");
					}
					if (DEBUG) { Log.i(TAG, sb.toString()); }
				}
			}
			// Opens the gate for any broadcast received, whether granted or not, so the waiting
			// connectReader resumes and checks hasPermission itself.
			mSig.open();

		}
	};

	// ************************************************************************************
	// usb device handling
	// ************************************************************************************
	private void connectReader(final UsbManager manager, final UsbDevice d) throws RalsanoException {
		if (!manager.hasPermission(d)) {
			if (DEBUG) { Log.i(TAG, "get usb permission for " + d.getDeviceName()); }
			// Closed first, so that only the broadcast answering this request opens it.
			mSig.close();
			manager.requestPermission(d, mPermissionIntent);
			// Waits without a timeout. The receiver's broadcasts are delivered on the main thread,
			// so calling this from the main thread would keep block from ever returning.
			mSig.block();
		}
		if (manager.hasPermission(d)) {
			if (mConnection != null) {
				// Any earlier connection is closed before the device is reopened.
				mConnection.close();
			}
			mConnection = manager.openDevice(d);
			// When openDevice returns null the method returns without throwing, and captureImage
			// then throws NOT_CONNECTED.
			if (mConnection != null) {
				// A non-zero result means the driver did not attach. It stays in mConnectrtn, so
				// captureImage refuses to capture until disconnect resets it; the connection is closed.
				mConnectrtn = FP_ConnectCaptureDriver(mConnection.getFileDescriptor());
				if( mConnectrtn != 0 ) {
					mConnection.close();
					mConnection = null;
					throw new RalsanoException(mConnectrtn);
				}
			}
		} else {
			throw new RalsanoException("No permission");
		}
	}

	public RalsanoFP300UNDK(Context context) {
		super();
		if (context == null) {
			throw new NullPointerException("context");
		}

		// Uses the application context so the registered receiver is not tied to an activity; each
		// construction must be paired with close.
		mContext = context.getApplicationContext();
		mSig = new ConditionVariable();

		mDevManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// Mutable, so that the system can add the answer to the intent; an explicit package, as
		// Android 14 requires of a mutable PendingIntent.
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		if (DEBUG) { Log.i(TAG, "register usb broadcast receiver"); }
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
		// an app targeting Android 14 must say.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mUsbReceiver, filter);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("/data/data/");
		// The path comes from NCore's context, not from the context passed in.
		sb.append(NCore.getContext().getPackageName());
		sb.append("/lib/");
		SetFPLibraryPath(sb.toString());	if (DEBUG)	Log.i(TAG, "SetFPLibraryPath");

	}

	public void initialize() {
		InitialSDK();		if (DEBUG)	Log.i(TAG, "InitialSDK");
	}

	public void connectDevice(final UsbDevice device) throws RalsanoException {		if (DEBUG)	Log.i(TAG, "RalsanoFP300UNDK connectDevice");
		connectReader(mDevManager, device);
	}

	public boolean captureImage(byte[] bmpBuffer) throws RalsanoException {		if (DEBUG)	Log.i(TAG, "RalsanoFP300UNDK captureImage");
		// Throws when not connected. The native call fills bmpBuffer before ret is checked, so the
		// buffer is overwritten even when the capture fails and false is returned.
		if (mConnectrtn == 0 && mConnection != null) {
			int ret;
			ret = FP_Capture();
			FP_GetImageBuffer(bmpBuffer);
			if(ret == 0)
				return true;
		} else {
			if (DEBUG) { Log.i(TAG, NOT_CONNECTED); }
			throw new RalsanoException(NOT_CONNECTED);
		}
		if (DEBUG) { Log.i(TAG, CAPTURE_IMAGE_FAILED); }
		return false;
	}

	public void disconnect() {
		// Resets the attach result so a later connect starts clean. The native disconnect is
		// called even when no connection is open.
		mConnectrtn = 0;
		FP_DisconnectCaptureDriver();
		if (mConnection != null) {
			mConnection.close();
			mConnection = null;
		}
	}

	public void close() {
		// Must run once per construction, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		mContext.unregisterReceiver(mUsbReceiver);
	}
}
