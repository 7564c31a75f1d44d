/*
 * Tests the media device plug-in end to end under Robolectric. Each test picks the camera API
 * through a shared preference, then starts an NDeviceManager for cameras and microphones. It
 * drives the devices either through NMicrophone methods or by calling function slots from each
 * device's NDMInterfaceV1Data table with the Host helpers. Capture is started with the host's
 * changed and still-captured callbacks, and the test checks the host's notice count and the last
 * still it received. tearDown stops capture on every device made by "Media" and disposes the
 * manager, so each test must call start before anything else.
 */
package com.pelnenor.devices.media;

import static com.pelnenor.devices.Host.call;
import static com.pelnenor.devices.Host.format;
import static com.pelnenor.devices.Host.formats;
import static com.pelnenor.devices.Host.frame;
import static com.pelnenor.devices.Host.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.preference.PreferenceManager;

import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.NMicrophone;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.devices.standin.Camera2StandIn;
import com.pelnenor.devices.standin.CameraStandIn;
import com.pelnenor.devices.standin.MicrophoneStandIn;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Pointer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NDMMediaTest {

	/**
	 * Holds the WAV and Y4M files a test writes; JUnit deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set only by start; tearDown dereferences it, so it is null if a test never calls start.
	 */
	private NDeviceManager manager;
	/**
	 * Receives the capture callbacks; tests assert on its notices counter, still bytes and
	 * transform value.
	 */
	private final Host.Camera host = new Host.Camera();

	@Before
	public void setUp() {
		Example.setUp();
		// Attaches the simulated cameras and microphone before any test body runs, so start's
		// initialize can list them.
		CameraStandIn.attach();
		Camera2StandIn.attach(RuntimeEnvironment.getApplication());
		MicrophoneStandIn.attach();
	}

	@After
	public void tearDown() {
		for (NDevice device : manager.getDevices().toList()) {
			// Only "Media" devices are stopped through the table slot before dispose; devices of
			// other makes are left to dispose alone.
			if ("Media".equals(device.getMake())) {
				call(device, t(device).pStopCaptureDeviceCapturingProc, Host.PARAM);
			}
		}
		manager.dispose();
	}

	private void start(boolean camera2) {
		// commit writes the preference synchronously, so the new NDeviceManager sees the chosen
		// camera API when it initializes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use-camera2-api", camera2).commit();
		manager = new NDeviceManager();
		manager.setDeviceTypes(EnumSet.of(NDeviceType.CAMERA, NDeviceType.MICROPHONE));
		manager.initialize();
	}

	private static NDMInterfaceV1Data t(NDevice device) {
		return NDevices.getSlots(device).table;
	}

	/** Calls a slot that answers a boolean (after the device pointer), passing the given pParam. */
	private static boolean is(NDevice device, Pointer slot, Pointer... pParam) {
		// The reference always goes first; only the first pParam is passed, so is(rear, slot)
		// sends {r} and is(rear, slot, Host.PARAM) sends {r, PARAM}.
		BooleanByReference r = new BooleanByReference();
		call(device, slot, pParam.length == 0 ? new Object[] {r} : new Object[] {r, pParam[0]});
		return r.getValue();
	}

	private static short[] pcm(NSoundBuffer buffer) {
		// Reads the buffer as 16-bit little-endian samples; an odd trailing byte is dropped by the
		// division by 2.
		ByteBuffer bytes = buffer.getBuffer().toByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
		short[] samples = new short[bytes.remaining() / 2];
		// The short view keeps the little-endian order set on the byte buffer.
		bytes.asShortBuffer().get(samples);
		return samples;
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** A mono 16-bit WAV of the tone's first samples, after a chunk that readers skip. */
	private File wav(int sampleCount) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(56 + sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put(ascii("RIFF")).putInt(48 + sampleCount * 2).put(ascii("WAVELIST")).putInt(2).putShort((short) 0);
		// Format chunk: PCM (1), one channel, 8000 Hz, byte rate 16000 = 8000 × 2, block align 2,
		// and 16 bits per sample.
		b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put(ascii("data")).putInt(sampleCount * 2);
		for (int i = 0; i < sampleCount; i++) {
			// Uses the same tone as the microphone, so sample i of the file can be compared with
			// MicrophoneStandIn.sample(i).
			b.putShort(MicrophoneStandIn.sample(i));
		}
		// newFile fails if the name already exists, so wav can be called only once per test.
		File file = folder.newFile("tone.wav");
		Files.write(file.toPath(), b.array());
		return file;
	}

	private NMicrophone connectAudio(String parameters) {
		// Parameters are semicolon-separated Name=Value pairs, and the cast expects an audio
		// connection to yield an NMicrophone.
		return (NMicrophone) manager.connectToDevice("Media", "MediaType=AUDIO;" + parameters);
	}

	@Test
	public void listsTheMicrophoneAndBothCameras() {
		start(false);
		NDevice microphone = manager.getDevices().get("Microphone");
		assertTrue(microphone instanceof NMicrophone);
		assertEquals(EnumSet.of(NDeviceType.MICROPHONE), microphone.getDeviceType());
		// Camera ids are the display name followed by " #" and the camera index.
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		assertEquals("Media Camera (Rear)", rear.getDisplayName());
		assertEquals("Media", rear.getMake());
		assertEquals(EnumSet.of(NDeviceType.CAMERA), rear.getDeviceType());
		assertEquals("Media Camera (Front)", manager.getDevices().get("Media Camera (Front) #1").getDisplayName());
	}

	@Test
	public void microphoneGivesTheToneInItsOneFormat() throws CloneNotSupportedException {
		start(false);
		NMicrophone microphone = (NMicrophone) manager.getDevices().get("Microphone");
		NSoundBuffer sound = microphone.getSoundSample();
		assertEquals(44100, sound.getFormat().getSampleRate());
		assertEquals(16, sound.getFormat().getBitsPerChannel());
		short[] samples = pcm(sound);
		assertEquals(MicrophoneStandIn.sample(100), samples[100]);
		NMicrophone.CaptureResult result = microphone.getSoundSampleWithTimeStamp();
		// A second read continues the tone where the first stopped: its first sample is the tone's
		// sample at index samples.length.
		assertEquals(MicrophoneStandIn.sample(samples.length), pcm(result.getSoundBuffer())[0]);
		assertTrue(result.getTimeStamp() > 0);
		// Duration is in milliseconds with integer division, so 4410 samples give 4410 × 1000 /
		// 44100 = 100.
		assertEquals(samples.length * 1000L / 44100, result.getDuration());

		NAudioFormat[] formats = formats(microphone, t(microphone).pGetCaptureDeviceFormats, NAudioFormat.class);
		assertEquals(1, formats.length);
		assertEquals(formats[0], format(microphone, t(microphone).pGetCaptureDeviceCurrentFormat, NAudioFormat.class));
		// Setting the one listed format succeeds; a copy changed to 8000 Hz is not listed and is
		// refused.
		call(microphone, t(microphone).pSetCaptureDeviceCurrentFormat, formats[0].getHandle(), Host.PARAM);
		NAudioFormat other = formats[0].clone();
		other.setSampleRate(8000);
		assertThrows(UnsupportedOperationException.class, () -> call(microphone, t(microphone).pSetCaptureDeviceCurrentFormat, other.getHandle(), Host.PARAM));
	}

	@Test
	public void cameraCapturesFramesTurnedAsThePhoneIsHeld() {
		start(false);
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		call(rear, t(rear).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		assertEquals(1, host.notices.get());
		assertTrue(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Host.PARAM));
		// The capturing answer depends on the pParam: the Host.PARAM given at start gives true,
		// and NULL gives false.
		assertFalse(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Pointer.NULL));
		// The rear lens is mounted at 90 degrees: upright frames are turned by 90 degrees.
		NImage image = frame(rear);
		assertEquals(480, image.getWidth());
		assertEquals(640, image.getHeight());
		CameraStandIn.holdAt(90);
		// Reads up to five more frames until the width changes, so the test does not depend on
		// which frame first shows the new orientation.
		for (int i = 0; i < 5 && image.getWidth() == 480; i++) {
			image = frame(rear);
		}
		assertEquals(640, image.getWidth());
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		assertFalse(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Host.PARAM));
		// Stopping sends the second notice; starting sent the first.
		assertEquals(2, host.notices.get());
	}

	@Test
	public void stoppingTheCameraWakesAReaderWaitingForAFrame() throws InterruptedException {
		start(false);
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		call(rear, t(rear).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		// A one-element array lets the lambda set a flag, because captured locals must be
		// effectively final.
		final boolean[] ended = new boolean[1];
		Thread reader = new Thread(() -> {
			// frame returns null once capture stops, which ends the loop.
			while (frame(rear) != null) {
			}
			ended[0] = true;
		});
		// A daemon thread cannot keep the JVM alive if it never wakes.
		reader.setDaemon(true);
		reader.start();
		// Gives the reader time to block waiting for a frame before capture stops.
		Thread.sleep(300);
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		// The join waits at most 3 seconds; a reader still blocked leaves ended false and fails
		// the test.
		reader.join(3000);
		assertTrue(ended[0]);
	}

	@Test
	public void frontCameraHeldUprightTurnsFramesBy270Degrees() {
		start(false);
		NDevice front = manager.getDevices().get("Media Camera (Front) #1");
		call(front, t(front).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		// The front lens is mounted at 270 degrees: upright frames are turned by 270 degrees.
		NImage image = frame(front);
		assertEquals(480, image.getWidth());
		assertEquals(640, image.getHeight());
		// Pixel (x, 0) is the source's (639, x): along the first row the stripes brighten step by step.
		ByteBuffer pixels = image.getPixels();
		int steps = 0;
		for (int x = 0; x + 1 < image.getWidth(); x++) {
			// Pixels are 3 bytes each, and the first byte of neighbouring pixels is compared.
			int a = pixels.get(x * 3) & 0xff, b = pixels.get(x * 3 + 3) & 0xff;
			// Skips pairs at 0 or 255 and jumps of 16 or more (stripe edges). For example, 40 then
			// 44 counts and must rise, while 40 then 200 is skipped.
			if (a > 0 && b < 255 && Math.abs(b - a) < 16) {
				assertTrue(b > a);
				steps++;
			}
		}
		assertTrue(steps > 100);
	}

	@Test
	public void cameraFormatsFocusStillAndCancel() {
		start(false);
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		NVideoFormat[] formats = formats(rear, t(rear).pGetCaptureDeviceFormats, NVideoFormat.class);
		// Four formats are listed, and the check on the default rate follows.
		assertEquals(4, formats.length);
		// The default is 640x480 at the highest rate capped at 24 fps, rates being ranges' maxima.
		assertEquals(new NRational(24000, 1000), format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class).getFrameRate());
		call(rear, t(rear).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		// Changing the format while capturing takes effect: the next frame is 320 high.
		call(rear, t(rear).pSetCaptureDeviceCurrentFormat, formats[0].getHandle(), Host.PARAM);
		assertEquals(formats[0], format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class));
		assertEquals(320, frame(rear).getHeight());

		// With no pParam, only the result reference is passed.
		assertTrue(is(rear, t(rear).pIsCameraFocusSupported));
		assertTrue(is(rear, t(rear).pIsCameraFocusRegionSupported));
		NRectFData region = new NRectFData();
		region.setObject(new RectF(0.25f, 0.25f, 0.75f, 0.5f));
		call(rear, t(rear).pSetCameraFocusRegion, region, Host.PARAM);
		NRectFData read = new NRectFData();
		BooleanByReference hasRegion = new BooleanByReference();
		// The getter fills the rectangle and sets hasRegion; after a reset it clears hasRegion.
		call(rear, t(rear).pGetCameraFocusRegion, read, hasRegion);
		assertTrue(hasRegion.getValue());
		assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.5f), read.getObject());
		call(rear, t(rear).pResetCameraFocus, Host.PARAM);
		call(rear, t(rear).pGetCameraFocusRegion, read, hasRegion);
		assertFalse(hasRegion.getValue());
		assertEquals(NCameraStatus.OK, status(rear, t(rear).pFocusCamera));

		NVideoFormat[] stills = formats(rear, t(rear).pGetCameraStillFormats, NVideoFormat.class);
		assertEquals(2, stills.length);
		// The default still format is 1280 wide; setting the first listed still format replaces
		// it.
		assertEquals(1280, format(rear, t(rear).pGetCameraCurrentStillFormat, NVideoFormat.class).getWidth());
		call(rear, t(rear).pSetCameraCurrentStillFormat, stills[0].getHandle(), Host.PARAM);
		assertEquals(stills[0], format(rear, t(rear).pGetCameraCurrentStillFormat, NVideoFormat.class));
		assertEquals(NCameraStatus.OK, status(rear, t(rear).pCaptureCameraStill));
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the still reached the host as JPEG
		// bytes.
		assertEquals(0xFF, host.still[0] & 0xFF);
		assertEquals(0xD8, host.still[1] & 0xFF);
		assertEquals(1, host.transform);

		// After the cancel, the device no longer reports capturing and focusing gives
		// AUTO_FOCUS_FAILURE instead of OK.
		Host.cancel(rear);
		assertFalse(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Host.PARAM));
		assertEquals(NCameraStatus.AUTO_FOCUS_FAILURE, status(rear, t(rear).pFocusCamera));
	}

	@Test
	public void cameraTakesOnlyAFormatItLists() throws CloneNotSupportedException {
		start(false);
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		NVideoFormat[] formats = formats(rear, t(rear).pGetCaptureDeviceFormats, NVideoFormat.class);
		call(rear, t(rear).pSetCaptureDeviceCurrentFormat, formats[0].getHandle(), Host.PARAM);
		NVideoFormat other = formats[0].clone();
		other.setWidth(123);
		// The camera rejects an unlisted size with IllegalArgumentException (the microphone uses
		// UnsupportedOperationException), and the failed call leaves the current format unchanged.
		assertThrows(IllegalArgumentException.class, () -> call(rear, t(rear).pSetCaptureDeviceCurrentFormat, other.getHandle(), Host.PARAM));
		assertEquals(formats[0], format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class));
	}

	@Test
	public void camera2CapturesAndSendsItsOwnNotices() {
		start(true);
		NDevice front = manager.getDevices().get("Media Camera (Front) #1");
		NDevice rear = manager.getDevices().get("Media Camera (Rear) #0");
		NVideoFormat[] formats = formats(rear, t(rear).pGetCaptureDeviceFormats, NVideoFormat.class);
		assertEquals(4, formats.length);
		// On the Camera2 path the rate reads as 24/1, where the legacy path gives 24000/1000.
		assertEquals(new NRational(24, 1), format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class).getFrameRate());
		call(rear, t(rear).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		assertEquals(1, host.notices.get());
		assertTrue(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Host.PARAM));
		NImage image = frame(rear);
		assertEquals(640, image.getWidth());
		// Pixels 0 and 8 differ, so the Camera2 frame is not a flat fill.
		assertTrue(image.getPixels().get(0) != image.getPixels().get(3 * 8));
		call(rear, t(rear).pSetCaptureDeviceCurrentFormat, formats[0].getHandle(), Host.PARAM);
		assertEquals(formats[0], format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class));
		assertEquals(320, frame(rear).getWidth());
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		assertFalse(is(rear, t(rear).pIsCaptureDeviceCapturingProc, Host.PARAM));
		assertEquals(2, host.notices.get());
		assertEquals("Media Camera (Front)", front.getDisplayName());
	}

	@Test
	public void connectsToAWavAndAY4mFile() throws IOException {
		start(false);
		NMicrophone audio = connectAudio("FileName=" + wav(1000) + ";Flags=AllowDuplicateDevices");
		short[] samples = pcm(audio.getSoundSample());
		// One read gives 800 of the file's 1000 samples, that is 100 ms at 8000 Hz. Sample 799
		// matching the tone shows the skipped LIST chunk did not shift the data.
		assertEquals(800, samples.length);
		assertEquals(8000, audio.getSoundSample().getFormat().getSampleRate());
		assertEquals(MicrophoneStandIn.sample(799), samples[799]);

		File y4m = folder.newFile("clip.y4m");
		ByteBuffer b = ByteBuffer.allocate(200);
		// The header declares a 4x2 picture at 25 fps with 4:2:0 chroma, so each frame is 8 luma
		// bytes plus 2 Cb and 2 Cr bytes.
		b.put(ascii("YUV4MPEG2 W4 H2 F25:1 Ip A1:1 C420jpeg\n"));
		for (int frame = 0; frame < 2; frame++) {
			b.put(ascii("FRAME\n"));
			// Only the first luma byte differs between frames: 16 in frame 0 and 116 in frame 1.
			// Chroma is neutral at 128.
			b.put(new byte[] {(byte) (16 + frame * 100), 16, 16, 16, 16, 16, 16, 16, (byte) 128, (byte) 128, (byte) 128, (byte) 128});
		}
		// Writes only the bytes that were put, not the whole 200-byte buffer.
		Files.write(y4m.toPath(), java.util.Arrays.copyOf(b.array(), b.position()));
		NDevice video = manager.connectToDevice("Media", "MediaType=VIDEO;FileName=" + y4m + ";DisplayName=Clip");
		// DisplayName becomes the device id.
		assertEquals("Clip", video.getId());
		assertEquals(new NRational(25, 1), format(video, t(video).pGetCaptureDeviceCurrentFormat, NVideoFormat.class).getFrameRate());
		call(video, t(video).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
		assertEquals(0, frame(video).getPixels().get(0));
		NImage second = frame(video);
		assertEquals(4, second.getWidth());
		// Both reads match the scale (Y − 16) × 255 / 219: 16 gives 0 and 116 gives about 116.
		assertEquals((byte) 116, second.getPixels().get(0));
	}

	@Test
	public void connectsToAFileOrHttpUrl() throws IOException {
		start(false);
		File file = wav(100);
		// Url accepts a file: URI as well as http.
		assertEquals(MicrophoneStandIn.sample(99), pcm(connectAudio("Url=" + file.toURI() + ";Id=file").getSoundSample())[99]);
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			NMicrophone http = connectAudio("Url=http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav;Id=http");
			assertEquals(MicrophoneStandIn.sample(42), pcm(http.getSoundSample())[42]);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void connectNeedsASourceAndDisconnectsOnlyConnectedDevices() throws IOException {
		start(false);
		// With neither FileName nor Url the connect fails, and no device "none" is added.
		assertThrows(IllegalArgumentException.class, () -> connectAudio("Id=none"));
		assertNull(manager.getDevices().get("none"));
		NMicrophone tone = connectAudio("FileName=" + wav(10) + ";Id=tone");
		assertTrue(manager.getDevices().contains("tone"));
		manager.disconnectFromDevice(tone);
		assertFalse(manager.getDevices().contains("tone"));
		// Only connected devices can be disconnected: the built-in microphone is refused and stays
		// listed.
		assertThrows(IllegalArgumentException.class, () -> manager.disconnectFromDevice(manager.getDevices().get("Microphone")));
		assertTrue(manager.getDevices().contains("Microphone"));
	}
}
