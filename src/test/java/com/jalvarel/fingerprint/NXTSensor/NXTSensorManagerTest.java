/*
 * Runs NXTSensorManager under Robolectric against a simulated sensor attached as a USB device. One
 * test walks the public calls from connect through finger detection and capture to disconnect.
 * Another checks refusals with no sensor, with USB permission revoked, and with a wrong-sized
 * challenge. A third decodes hand-built little-endian response packets.
 */
package com.jalvarel.fingerprint.NXTSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.jalvarel.fingerprint.NXTSensor.NXTSensorConstants.SensorReadoutType;
import com.jalvarel.fingerprint.NXTSensor.NXTSensorConstants.SensorStretchMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NXTSensorManagerTest {

	private static NXTSensorManager connect() {
		NXTSensorManager manager = new NXTSensorManager(RuntimeEnvironment.getApplication());
		manager.connect();
		shadowOf(Looper.getMainLooper()).idle(); // the permission answer is a broadcast
		return manager;
	}

	/**
	 * Passes only when the call throws NXTException whose message equals the given text exactly.
	 */
	private static void expect(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(NXTException.class, call).getMessage());
	}

	@Test
	public void publicCallsAgainstTheSensor() throws NXTException {
		// The sensor is attached before the manager connects, and the attributes read below must
		// report a 2020U model.
		SimulatedNxtSensor sensor = SimulatedNxtSensor.attach(0x2020);
		NXTSensorManager manager = connect();
		assertTrue(manager.isConnected());
		assertTrue(manager.getDeviceUSBInfo().contains("ENDPOINT #0\n\t\t\tTYPE = BULK\n\t\t\tDIR = INBOUND"));
		NXTResponseDeviceInfo info = manager.getAttributes();
		assertTrue(info.getManufacturer().startsWith("NEXT Biometrics") && info.getModel().startsWith("2020U"));
		assertEquals(NXTSensorConstants.STATUS_IDLE, manager.getSensorStatus());
		assertEquals("IDLE", NXTSensorManager.getSensorStatusDescription(manager.getSensorStatus()));
		NXTResponseCRCInfo crc = manager.getAppCRC();
		assertEquals(crc.getCrcEncoded(), crc.getCrcComputed());
		assertEquals("Command succeeded\nSensor status: IDLE", manager.showLEDState(true).toString());
		assertEquals(0, manager.sendChallenge(new byte[8]).getErrors());
		assertEquals(0, manager.setPlainImage().getErrors());
		manager.setStretchMode(SensorStretchMode.IMS_ALT);
		assertEquals(SensorStretchMode.IMS_ALT, manager.getStretchMode().getStretchMode());
		manager.softResetSensor();

		// With fingerAfter(-1) no finger is expected: presence is false, the scaled touch delta
		// stays under the threshold, and a 1000 ms capture times out. fingerAfter(200) then lets
		// the 5000 ms capture find one.
		sensor.fingerAfter(-1);
		assertFalse(manager.isFingerPresent());
		assertTrue(manager.getScaledTouchInfo().getScaledTouchDelta() < NXTSensorConstants.FINGER_PRESENT_THRESHOLD);
		expect("Finger await timeout", () -> manager.startCapture(1000, SensorReadoutType.FULL));
		sensor.fingerAfter(200);
		byte[][] print = manager.startCapture(5000, SensorReadoutType.FULL).getFingerprintData();
		// A full readout must give 180 rows. The middle row, 90, must span pixels darker than 100
		// and lighter than 180.
		assertEquals(180, print.length);
		int dark = 255, light = 0;
		for (byte pixel : print[90]) {
			dark = Math.min(dark, pixel & 0xFF);
			light = Math.max(light, pixel & 0xFF);
		}
		assertTrue(dark < 100 && light > 180); // ridges and valleys
		assertEquals(NXTSensorConstants.STATUS_IDLE, manager.getSensorStatus());
		// the finger lifted after its capture: the immediate capture reads an empty sensor
		for (byte[] row : manager.startCapture(SensorReadoutType.FULL).getFingerprintData())
			for (byte pixel : row)
				assertEquals((byte) 0xFF, pixel);

		// After terminateConnection the manager reports not connected and an empty USB
		// description.
		manager.terminateConnection();
		assertFalse(manager.isConnected());
		assertEquals("", manager.getDeviceUSBInfo());
		// An unknown code is described by its decimal value: 0x39 is 57.
		assertEquals("Unknown error code: 57", NXTSensorManager.getErrorDescription(0x39));
	}

	@Test
	public void refusedConnectionsAndCalls() {
		NXTSensorManager none = connect();
		assertFalse(none.isConnected()); // no sensor attached
		// A manager that found no sensor refuses calls with this message, rather than failing
		// inside the USB layer.
		expect("Sensor is not connected", () -> none.startCapture(SensorReadoutType.FULL));
		none.terminateConnection();

		SimulatedNxtSensor sensor = SimulatedNxtSensor.attach(0x1010);
		Context app = RuntimeEnvironment.getApplication();
		// Revoking the package's permission makes connect fail and show a toast, whose text is
		// compared exactly.
		shadowOf(app.getSystemService(UsbManager.class)).revokePermission(sensor.device, app.getPackageName());
		NXTSensorManager manager = connect();
		assertFalse(manager.isConnected());
		assertEquals("Device access permisison denied", ShadowToast.getTextOfLatestToast());
		// Re-adding the device with permission granted lets a second connect on the same manager
		// succeed once the looper idles.
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(sensor.device, true);
		manager.connect();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.isConnected());
		// A 7-byte challenge is refused, while the 8-byte one in the first test is accepted.
		expect("SEND_CHALLENGE: incorrect challenge parameter size", () -> manager.sendChallenge(new byte[7]));
	}

	@Test
	public void responsesReadTheirDocumentedStructs() {
		ByteBuffer packet = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// The int 540 equals the bytes written: a 28-byte header plus 512 data bytes. The asserts
		// below tie the byte at offset 12 to getMoreData and the int at offset 16 to getRow.
		packet.put(new byte[] { (byte) 0x80, 0x21, 0, 0 }).putInt(540).putInt(0).put((byte) 1).put(new byte[3]).putInt(2).putInt(0);
		packet.put(new byte[] { 1, 2, 4, 0 }); // scan direction, valid rows, format, encoding
		// Each data byte is (i + 100) cut to 8 bits, so index 511 holds 611 - 512 = 99.
		for (int i = 0; i < 512; i++)
			packet.put((byte) (i + 100));
		NXTResponseSensorData data = new NXTResponseSensorData(packet.array());
		assertEquals(512, data.getData().length);
		assertEquals((byte) 100, data.getData()[0]);
		assertEquals((byte) (511 + 100), data.getData()[511]);
		assertTrue(data.getMoreData() && data.getRow() == 2 && data.getScanDir() == NXTSensorConstants.SCAN_DIR_ROW);

		ByteBuffer ack = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// A 16-byte acknowledgement carrying 0x30 and then 3 after its length must print as an
		// unknown-command error.
		ack.put(new byte[] { (byte) 0x80, 0x20, 0, 0 }).putInt(16).putInt(0x30).putInt(3);
		assertEquals("Error: Unknown command", new NXTResponseGeneralAck(ack.array()).toString());
	}
}
