package com.pelnenor.devices.standin;

// Stand-in for the phone's microphone: 16-bit little-endian mono PCM, a 440 Hz tone computed from
// the sample time at the requested rate, fed to android.media.AudioRecord through Robolectric's
// ShadowAudioRecord source.

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MicrophoneStandIn implements ShadowAudioRecord.AudioRecordSource {

	public static final int SAMPLE_RATE = 44100;
	public static final double TONE_HZ = 440;

	private long sampleIndex;

	private MicrophoneStandIn() {
	}

	/** Attaches the microphone. */
	public static void attach() {
		ShadowAudioRecord.setSource(new MicrophoneStandIn());
	}

	/** The tone's sample at the given sample index. */
	public static short sample(long index) {
		return (short) Math.round(8000 * Math.sin(2 * Math.PI * TONE_HZ * index / SAMPLE_RATE));
	}

	@Override
	public synchronized int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
		ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		out.clear();
		int samples = Math.min(sizeInBytes, out.capacity()) / 2;
		for (int i = 0; i < samples; i++) {
			out.putShort(sample(sampleIndex++));
		}
		return samples * 2;
	}

	@Override
	public synchronized int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
		return readInDirectBuffer(ByteBuffer.wrap(data, offset, size).slice(), size, isBlocking);
	}
}
