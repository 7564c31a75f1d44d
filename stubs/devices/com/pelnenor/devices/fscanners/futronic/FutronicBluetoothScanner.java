/*
 * Stand-in for a Futronic Bluetooth fingerprint scanner: a device paired on Robolectric's
 * BluetoothAdapter, answering on RFCOMM channel 1 (see ShadowRfcommBluetoothDevice) with the
 * 13-byte frame protocol that FutronicConnection reads. For each connection it announces an image
 * (command 0x44 with its size), waits for the host's accept frame, sends the 320x480 image, stored
 * inverted (the plug-in inverts it back), and its two trailing bytes at the pace of a serial link,
 * then reads the host's final frame. A reject frame from the host stops it. The fingerprint is
 * computed for every scan (a ridge pattern placed by time and scan count).
 */
package com.pelnenor.devices.fscanners.futronic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FutronicBluetoothScanner {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 480;
	public static final int IMAGE_COMMAND = 0x44;
	private static final int ACCEPT = 64;
	private static final int CHUNK = 1024;
	private static final int FINGER_MS = 150;
	private static final int CHUNK_MS = 8;

	private static final Map<String, FutronicBluetoothScanner> attached = new ConcurrentHashMap<>();

	private final String mac;
	private volatile byte[] nextHeader;
	private int scans;

	private FutronicBluetoothScanner(String mac) {
		this.mac = mac;
	}

	/** Pairs a scanner with this address and name on the default adapter. */
	public static FutronicBluetoothScanner attach(String mac, String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(name);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		FutronicBluetoothScanner scanner = new FutronicBluetoothScanner(mac);
		attached.put(mac, scanner);
		return scanner;
	}

	/**
	 * The next scan starts with this header instead of the image announcement: command, announced
	 * size, and the index of one byte to spoil (-1 for none), as a faulty scanner would send it.
	 */
	public void failNext(int command, int size, int spoilIndex) {
		failNext(command, size, 0, spoilIndex);
	}

	/** The same with the header's code byte (a download command's sub-code). */
	public void failNext(int command, int size, int code, int spoilIndex) {
		byte[] header = frame(command, size, code);
		if (spoilIndex >= 0) {
			header[spoilIndex] ^= 0x5A;
		}
		nextHeader = header;
	}

	static void serve(String mac, int channel, BluetoothSocket socket) {
		FutronicBluetoothScanner scanner = attached.get(mac);
		ShadowBluetoothSocket link = Shadow.extract(socket);
		if (scanner == null || channel != 1) {
			link.setConnectException(new IOException("No scanner answers at " + mac + " channel " + channel));
			return;
		}
		Thread thread = new Thread(() -> scanner.session(socket, link.getInputStreamFeeder(), link.getOutputStreamSink()), "scanner " + mac);
		thread.setDaemon(true);
		thread.start();
	}

	private void session(BluetoothSocket socket, OutputStream toHost, InputStream fromHost) {
		try {
			Thread.sleep(FINGER_MS); // the finger is laid on the sensor
			byte[] header = nextHeader;
			nextHeader = null;
			byte[] image = scan();
			toHost.write(header != null ? header : frame(IMAGE_COMMAND, image.length, 0));
			toHost.flush();
			if (readReply(fromHost) != ACCEPT) {
				return;
			}
			byte[] payload = new byte[image.length + 2];
			System.arraycopy(image, 0, payload, 0, image.length);
			int sum = 0;
			for (byte b : image) {
				sum += b & 0xFF;
			}
			payload[image.length] = (byte) sum;
			payload[image.length + 1] = (byte) (sum >> 8);
			for (int offset = 0; offset < payload.length; offset += CHUNK) {
				if (fromHost.available() > 0 || !socket.isConnected()) {
					return; // the host rejected the transfer or hung up
				}
				toHost.write(payload, offset, Math.min(CHUNK, payload.length - offset));
				toHost.flush();
				Thread.sleep(CHUNK_MS);
			}
			readReply(fromHost);
		} catch (IOException | InterruptedException e) {
			// the host closed the link
		}
	}

	/** A frame: marker 64, command, size in bytes 6..9 (least significant first), code, checksum, 13. */
	static byte[] frame(int command, int size, int code) {
		byte[] frame = new byte[13];
		frame[0] = 64;
		frame[1] = (byte) command;
		for (int i = 0; i < 4; i++) {
			frame[6 + i] = (byte) (size >> (8 * i));
		}
		frame[10] = (byte) code;
		byte sum = 0;
		for (int i = 0; i < 11; i++) {
			sum += frame[i];
		}
		frame[11] = sum;
		frame[12] = 13;
		return frame;
	}

	/** Reads one reply frame and returns its code (64 accept, 65 reject); -1 for a broken frame. */
	private static int readReply(InputStream in) throws IOException {
		byte[] reply = new byte[13];
		for (int n = 0; n < 13; ) {
			int read = in.read(reply, n, 13 - n);
			if (read < 0) {
				throw new IOException("link closed");
			}
			n += read;
		}
		byte[] check = frame(reply[1], 0, reply[10]);
		return reply[0] == 64 && reply[12] == 13 && reply[11] == check[11] ? reply[10] : -1;
	}

	/** A whorl of ridges about a core that moves with time and scan count, inside a finger outline; inverted. */
	private synchronized byte[] scan() {
		double phase = ++scans + (System.nanoTime() % 1000) / 1000.0;
		double cx = WIDTH / 2.0 + 20 * Math.sin(phase);
		double cy = HEIGHT * 0.45 + 15 * Math.cos(phase * 1.3);
		byte[] image = new byte[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				double dx = (x - cx) / (WIDTH * 0.42);
				double dy = (y - cy) / (HEIGHT * 0.46);
				double outline = dx * dx + dy * dy;
				int value = 255;
				if (outline < 1) {
					double r = Math.hypot(x - cx, (y - cy) * 0.8);
					double twist = 1.5 * Math.sin(2 * Math.atan2(y - cy, x - cx) + phase);
					double ridge = Math.cos(2 * Math.PI * r / 9.0 + twist);
					value = (int) Math.round(128 + 110 * ridge * (1 - outline * outline));
				}
				image[y * WIDTH + x] = (byte) (255 - value);
			}
		}
		return image;
	}
}
