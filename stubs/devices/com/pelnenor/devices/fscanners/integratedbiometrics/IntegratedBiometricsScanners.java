/*
 * Stand-in for plugging Integrated Biometrics fingerprint scanners into the USB host: a Kojak
 * (four fingers, rolled capture, platen LEDs) and a Columbo (one finger) attached to Robolectric's
 * UsbManager with the app's permission. The IBScan/IBScanDevice stand-ins in stubs/sdk simulate
 * the scanners behind these USB devices.
 */
package com.pelnenor.devices.fscanners.integratedbiometrics;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;

import com.integratedbiometrics.ibscanultimate.SimulatedScanners;
import com.pelnenor.devices.standin.UsbHost;

public final class IntegratedBiometricsScanners {
	public static final int KOJAK = 0x1300;
	public static final int COLUMBO = 0x1100;
	public static final String KOJAK_NAME = "/dev/bus/usb/011/001";
	public static final String COLUMBO_NAME = "/dev/bus/usb/011/002";
	public static final String KOJAK_SERIAL = "K0J-001187";

	private IntegratedBiometricsScanners() {
	}

	public static void attach() {
		UsbHost.attach(device(KOJAK_NAME, KOJAK, "Kojak", KOJAK_SERIAL));
		UsbHost.attach(device(COLUMBO_NAME, COLUMBO, "Columbo", "C0L-000412"));
		SimulatedScanners.place(SimulatedScanners.Finger.LIVE);
	}

	private static UsbDevice device(String name, int productId, String product, final String serial) {
		return new UsbDevice.Builder(name, SimulatedScanners.VENDOR_ID, productId, 0, 0, 0, "Integrated Biometrics", product, "1.0",
				new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}
}
