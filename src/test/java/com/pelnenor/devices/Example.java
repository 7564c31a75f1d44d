package com.pelnenor.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.smufsbio.btsdk.PairedScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: an app with one stand-in of each device lists them through a device manager,
 * connects the Bluetooth scanners and captures once.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * What an app does before it creates a device manager: sets the context and holds the
	 * permissions that the plug-ins check (the user granted them).
	 */
	public static Activity setUp() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NCore.setContext(activity);
		return activity;
	}

	@Test
	public void run() {
		setUp();
		PairedScanner.attach("SMUFS-BT", "00:11:22:33:44:55");

		NDeviceManager deviceManager = new NDeviceManager();
		try {
			deviceManager.initialize();
			NDevice scanner = deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55;Id=1;DisplayName=Scanner");
			for (NDevice device : deviceManager.getDevices().toList()) {
				System.out.println(device.getId() + " | " + device.getDisplayName() + " | " + device.getMake() + " | " + device.getDeviceType());
			}
			Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
			NImage image = capture.images[0];
			System.out.println(scanner.getId() + ": " + capture.status + (image == null ? "" : ", " + image.getWidth() + "x" + image.getHeight()
					+ " at " + image.getHorzResolution() + " ppi"));
		} finally {
			deviceManager.dispose();
		}
	}

}
