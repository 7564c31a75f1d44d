/*
 * Shows an app's whole flow under Robolectric. setUp grants permissions and sets an activity as
 * the core context. run attaches simulated scanners, cameras and a microphone, initializes a
 * device manager and waits until one scanner is listed. It then connects two Bluetooth scanners by
 * parameter strings, prints every device and captures one plain live-scan finger from the first.
 * The manager is disposed in finally, even when a step throws.
 */
package com.pelnenor.devices;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.digitalpersona.uareu.UsbReaders;
import com.futronictech.UsbScanners;
import com.jalvarel.fingerprint.NXTSensor.SimulatedNxtSensor;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.fscanners.futronic.FutronicBluetoothScanner;
import com.pelnenor.devices.fscanners.integratedbiometrics.IntegratedBiometricsScanners;
import com.pelnenor.devices.fscanners.nitgen.NitgenScanner;
import com.pelnenor.devices.fscanners.pelnofen.trustfinger.TrustFingerScanners;
import com.pelnenor.devices.fscanners.ralsano.ShadowRalsanoFP300UNDK;
import com.pelnenor.devices.standin.Camera2StandIn;
import com.pelnenor.devices.standin.CameraStandIn;
import com.pelnenor.devices.standin.MicrophoneStandIn;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.stubs.mantra.MIS100Scanner;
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
		// The activity is built through its full lifecycle before it becomes the context. run
		// calls setUp before attaching devices or creating the manager.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NCore.setContext(activity);
		return activity;
	}

	@Test
	public void run() {
		setUp();
		PairedScanner.attach("SMUFS-BT", "00:11:22:33:44:55");
		CameraStandIn.attach();
		Camera2StandIn.attach(RuntimeEnvironment.getApplication());
		MicrophoneStandIn.attach();
		ShadowRalsanoFP300UNDK.attach();
		NitgenScanner.attach();
		MIS100Scanner.attach("MS2100042");
		SimulatedNxtSensor.attach(0x1010);
		UsbReaders.attach("DP0042", "4500", 0x000A);
		UsbScanners.attach(0);
		FutronicBluetoothScanner.attach("00:1B:FC:00:00:01", "FS28");
		IntegratedBiometricsScanners.attach();
		TrustFingerScanners.attach("A600", "1001", "4.3");

		NDeviceManager deviceManager = new NDeviceManager();
		try {
			deviceManager.initialize();
			// Connecting starts only after this scanner appears among the manager's devices.
			NitgenScanner.awaitListed(deviceManager, "Nitgen #13001");
			// Parameters are Name=Value pairs separated by ';', the form NPropertyBag.parse reads.
			// The Mac must match the address given to attach above.
			NDevice scanner = deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55;Id=1;DisplayName=Scanner");
			deviceManager.connectToDevice("FutronicBluetooth", "Mac=00:1B:FC:00:00:01;Id=FS28-1");
			for (NDevice device : deviceManager.getDevices().toList()) {
				System.out.println(device.getId() + " | " + device.getDisplayName() + " | " + device.getMake() + " | " + device.getDeviceType());
			}
			// An empty finger list still gets one image slot, because Host.captureFinger reserves
			// max(length, 1). The capture gives up after 10000 ms.
			Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
			// The slot stays null when the plug-in wrote no image, and the print below allows for
			// that.
			NImage image = capture.images[0];
			System.out.println(scanner.getId() + ": " + capture.status + (image == null ? "" : ", " + image.getWidth() + "x" + image.getHeight()
					+ " at " + image.getHorzResolution() + " ppi"));
		} finally {
			deviceManager.dispose();
		}
	}

}
