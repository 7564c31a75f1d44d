// Stands in for the NEXT Biometrics fingerprint sensor on USB (vendor 0x298D, product 0x1010 "1010U"
// or 0x2020 "2020U") that NXTSensorManager drives: interface 0 with a bulk IN and a bulk OUT endpoint,
// answering the command frames and the status request as the NXTResponse* classes read them. The
// finger touches a while after the first touch poll; its print is computed (a synthetic ridge
// pattern placed by the capture time), never stored.
package com.jalvarel.fingerprint.NXTSensor;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import com.pelnenor.devices.standin.UsbHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.zip.CRC32;

public final class SimulatedNxtSensor implements ShadowRoutedUsbConnection.Peer {

	private static final int ROWS = 180, COLUMNS = 256, PACKET = 512;
	private static int nextDeviceNumber = 1;

	public final UsbDevice device;
	private final String model;
	private final ArrayDeque<byte[]> answers = new ArrayDeque<byte[]>();
	private int status; // 0 idle, 3 capture ready, 6 data ready
	private short stretchMode;
	private long fingerDelay = 300; // ms from the first touch poll to the touch; negative: no finger
	private long firstPoll; // 0 until the first touch poll since the finger last lifted

	private SimulatedNxtSensor(UsbDevice device, String model) {
		this.device = device;
		this.model = model;
	}

	/** Attaches a sensor (0x1010 or 0x2020) to the UsbManager, with permission granted. */
	public static SimulatedNxtSensor attach(int productId) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "NXT", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		usbInterface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "NXT", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { usbInterface });
		String model = productId == 0x2020 ? "2020U" : "1010U";
		final String serial = "NXT" + nextDeviceNumber;
		UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/003/%03d", nextDeviceNumber++), 0x298D, productId, 0, 0, 0, "NEXT Biometrics", model, "1.0", new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return serial;
			}
		});
		SimulatedNxtSensor sensor = new SimulatedNxtSensor(device, model);
		ShadowRoutedUsbConnection.route(device, sensor);
		UsbHost.attach(device);
		return sensor;
	}

	/** The finger touches delayMs after the next touch poll; a negative delay keeps the sensor empty. */
	public synchronized void fingerAfter(long delayMs) {
		fingerDelay = delayMs;
		firstPoll = 0;
	}

	private synchronized long touchedFor() {
		long now = System.nanoTime() / 1000000;
		return fingerDelay < 0 || firstPoll == 0 ? -1 : now - firstPoll - fingerDelay;
	}

	@Override
	public synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
		if (requestType != 0xC1 || request != 0x02 || length < 1)
			return -1; // only GET_STATUS is known; anything else stalls
		buffer[offset] = (byte) status;
		return 1;
	}

	@Override
	public synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			command(ByteBuffer.wrap(Arrays.copyOfRange(buffer, offset, offset + length)).order(ByteOrder.LITTLE_ENDIAN), length);
			return length;
		}
		byte[] answer = answers.poll();
		if (answer == null)
			return -1; // nothing to send: the read times out
		if (answer[1] == 0x21 && answer[12] == 0) {
			status = 0; // last data packet read: idle again, and the finger lifts
			firstPoll = 0;
		} else if (status == 3) {
			status = 6;
		}
		int n = Math.min(length, answer.length);
		System.arraycopy(answer, 0, buffer, offset, n);
		return n;
	}

	private void command(ByteBuffer in, int length) {
		byte seq = in.get(3);
		answers.clear();
		if (length < 8 || in.get(0) != (byte) 0x80 || in.getInt(4) != length) {
			answers.add(ack(seq, 0x11)); // data length error
			return;
		}
		switch (in.get(1)) {
			case 0x38: // scaled touch info
				if (firstPoll == 0)
					firstPoll = System.nanoTime() / 1000000;
				long touched = touchedFor();
				int delta = touched < 0 ? (int) (System.nanoTime() % 17) : (int) Math.min(250, 60 + touched / 4);
				answers.add(header(0x37, seq, 14, 0).putShort((short) delta).array());
				break;
			case 0x13: // attributes
				ByteBuffer info = header(0x23, seq, 91, 0).put(Arrays.copyOf("NEXT Biometrics".getBytes(), 20)).put(Arrays.copyOf(model.getBytes(), 20));
				info.putInt(0x298D).putInt(device.getProductId()).putInt(device.getDeviceId()).putInt(device.getDeviceId() * 7919);
				answers.add(info.put((byte) 1).put((byte) 0).put((byte) 3).put(Arrays.copyOf("1.0.3".getBytes(), 20)).array());
				break;
			case 0x07: // diagnostics: dead pixel (none found in the scans asked for) or communication echo
				byte test = in.get(8);
				answers.add(test == 2 ? header(0x29, seq, 14, 0).put((byte) 0).put(in.get(11)).array() : test == 3 ? header(0x29, seq, 14, 0).put(in.get(9)).put(in.get(10)).array() : ack(seq, 0x10));
				break;
			case 0x12: // capture: the acknowledgement, then the data packets
				status = 3;
				answers.add(ack(seq, 0));
				byte[] pixels = print(touchedFor() >= 0);
				for (int p = 0; p < pixels.length / PACKET; p++) {
					ByteBuffer packet = header(0x21, seq, 28 + PACKET, 0).put((byte) ((p + 1) * PACKET < pixels.length ? 1 : 0)).put((byte) 0).put((byte) 1).put((byte) 0);
					packet.putInt(p * PACKET / COLUMNS).putInt(0).put((byte) 1).put((byte) (PACKET / COLUMNS)).put(in.get(9)).put((byte) 0); // row, column, row scan, valid rows, format, encoding
					answers.add(packet.put(pixels, p * PACKET, PACKET).array());
				}
				break;
			case 0x04: // set stretch mode
				stretchMode = in.get(8);
				answers.add(ack(seq, 0));
				break;
			case 0x08: // get stretch mode
				answers.add(header(0x2A, seq, 14, 0).putShort(stretchMode).array());
				break;
			case 0x35: // application CRC, computed over the firmware's name and version
				CRC32 crc = new CRC32();
				crc.update((model + " 1.0.3").getBytes());
				answers.add(header(0x36, seq, 20, 0).putInt((int) crc.getValue()).putInt((int) crc.getValue()).array());
				break;
			case 0x0D: // LED
			case 0x16: // challenge
			case 0x27: // plain image
				answers.add(ack(seq, 0));
				break;
			case 0x0A: // soft reset: no answer
				status = 0;
				break;
			default:
				answers.add(ack(seq, 0x30)); // unknown command
		}
	}

	private static ByteBuffer header(int type, byte seq, int size, int errors) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x80).put((byte) type).put(seq).put((byte) 0).putInt(size).putInt(errors);
	}

	private byte[] ack(byte seq, int errors) {
		return header(0x20, seq, 16, errors).putInt(status).array();
	}

	/** Sensor rows of 256 columns; image pixel (x, y) is sensor [x][255 - y]. Empty sensor: all white. */
	private static byte[] print(boolean finger) {
		byte[] pixels = new byte[ROWS * COLUMNS];
		Arrays.fill(pixels, (byte) 0xFF);
		long t = System.nanoTime();
		double cx = 83 + (t >> 12) % 15, cy = 118 + (t >> 16) % 21; // the finger lands a little off each time
		for (int row = 0; finger && row < ROWS; row++) {
			for (int col = 0; col < COLUMNS; col++) {
				double x = row - cx, y = COLUMNS - 1 - col - cy;
				double e = x * x / (72.0 * 72.0) + y * y / (108.0 * 108.0);
				if (e < 1)
					pixels[row * COLUMNS + col] = (byte) (140 - 110 * (1 - e * e) * Math.cos(2 * Math.PI * Math.hypot(x, 0.8 * y) / 9 + 1.5 * Math.sin(Math.atan2(y, x))));
			}
		}
		return pixels;
	}
}
