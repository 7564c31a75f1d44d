package com.pelnenor.devices.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelnenor.io.NBuffer;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.sound.NSoundBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records mono 16-bit PCM from the microphone through AudioRecord.
 */
final class NDMAndroidMicrophoneDevice extends NDMMediaDevice {

	private static final String TAG = NDMAndroidMicrophoneDevice.class.getSimpleName();
	private static final int SAMPLE_RATE_IN_HZ = 44100;
	private AudioRecord audioRecord = null;
	private int bufferSize; // Internal buffer size for AudioRecord instance.
	private ByteBuffer audioBuffer = null;
	private volatile NAudioFormat currentFormat = null;
	private List<NAudioFormat> supportedFormats = new ArrayList<NAudioFormat>();

	NDMAndroidMicrophoneDevice() {
		super(NMediaType.AUDIO);
		// Setting supported format and current format
		currentFormat = new NAudioFormat();
		currentFormat.setMediaSubtype(1);
		currentFormat.setBitsPerChannel(16);
		currentFormat.setChannelCount(1);
		currentFormat.setSampleRate(SAMPLE_RATE_IN_HZ);

		supportedFormats = new ArrayList<NAudioFormat>();
		supportedFormats.add(currentFormat);
	}

	@Override
	public void setFormat(NMediaFormat format) {
		if (!supportedFormats.contains(format)) {
			new UnsupportedOperationException("Format is not supported");
		}
		currentFormat = (NAudioFormat) format;
	}

	@Override
	public void startCapturing() {
		// Get minimal buffer size.
		int minBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
													  AudioFormat.CHANNEL_IN_MONO,
													  AudioFormat.ENCODING_PCM_16BIT);

		// create buffer of four times the minimal size in direct memory
		final int multiplier = 4;
		bufferSize = minBufSize * multiplier;
		audioBuffer = ByteBuffer.allocateDirect(bufferSize);

		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
									  currentFormat.getSampleRate(),
									  AudioFormat.CHANNEL_IN_MONO,
									  AudioFormat.ENCODING_PCM_16BIT,
									  bufferSize);
		audioRecord.startRecording();
		setCapturing(true);
	}

	@Override
	public void stopCapturing() {

		try {
			// Release happens only while capturing. The capturing flag is cleared even if stop
			// throws.
			if (isCapturing()) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		} catch (Exception e) {
			Log.i(TAG, "", e);
		} finally {
			setCapturing(false);
		}
	}

	@Override
	public NSoundBuffer getMicrophoneSoundSample() {
		NSoundBuffer nsb = null;
		// A zero or negative result, meaning nothing read or an error, yields null.
		int numRead = audioRecord.read(audioBuffer, bufferSize);
		if (numRead > 0) {
			nsb = NSoundBuffer.fromAudioSample(currentFormat, NBuffer.fromByteBuffer(audioBuffer));
		}
		return nsb;
	}

	@Override
	public NMediaFormat[] getFormats() {
		return supportedFormats.toArray(new NMediaFormat[supportedFormats.size()]);
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		NMediaFormat supportedFormat = null;
		// Returns a copy. A clone failure yields null.
		try {
			supportedFormat = (NMediaFormat) currentFormat.clone();
		} catch (CloneNotSupportedException ignore) {}
		return supportedFormat;
	}

	@Override
	public String getDisplayName() {
		return String.format("Microphone");
	}
}
