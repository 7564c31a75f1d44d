/*
 * Captures mono 16-bit PCM audio from the Android microphone as a media device. The constructor
 * builds one 44100 Hz format, and it is the only entry in the supported list, so setFormat accepts
 * only a format equal to it. startCapturing must run before getMicrophoneSoundSample, because it
 * creates both the AudioRecord and the direct buffer that each read fills. stopCapturing releases
 * the recorder and clears the capturing flag even when stopping fails.
 */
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

final class NDMAndroidMicrophoneDevice extends NDMMediaDevice {

	private static final String TAG = NDMAndroidMicrophoneDevice.class.getSimpleName();
	private static final int SAMPLE_RATE_IN_HZ = 44100;

    private AudioRecord audioRecord = null;
    private int bufferSize;
    private ByteBuffer audioBuffer = null;
    private volatile NAudioFormat currentFormat = null;
    private List<NAudioFormat> supportedFormats = new ArrayList<NAudioFormat>();


    NDMAndroidMicrophoneDevice() {
		super(NMediaType.AUDIO);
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
        if (!supportedFormats.contains(format))
            throw new UnsupportedOperationException("Format is not supported");
        currentFormat = (NAudioFormat) format;
	}

	@Override
	public void startCapturing() {
        int minimumBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder and the read buffer share this size, four times the platform minimum. For
        // example, a minimum of 3584 bytes gives 14336. The minimum is computed with the constant
        // rate, while the recorder uses currentFormat's rate; the two agree because only one
        // format can be set.
        bufferSize = minimumBufferSize * 4;
        audioBuffer = ByteBuffer.allocateDirect(bufferSize);
        // Only the sample rate comes from currentFormat; the channel mask and encoding are fixed
        // to match the format built in the constructor.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, currentFormat.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        setCapturing(true);
	}

	@Override
	public void stopCapturing() {
		try {
			// Only a capturing device holds a recorder, so stop and release are skipped otherwise.
			// The field is nulled once the recorder is released.
			if (isCapturing()) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
		} finally {
            setCapturing(false);
		}
	}

    @Override
	public NSoundBuffer getMicrophoneSoundSample() {
        NSoundBuffer soundBuffer = null;
        int bytesRead = audioRecord.read(audioBuffer, bufferSize);
        // A zero or negative result, which is an AudioRecord error code, yields null instead of a
        // buffer. Only the bytes read go into the sample.
        if (bytesRead > 0) {
            // The duplicate has its own position and limit, so trimming it to bytesRead leaves
            // audioBuffer's limit at full capacity for the next read.
            soundBuffer = NSoundBuffer.fromAudioSample(currentFormat, NBuffer.fromByteBuffer((ByteBuffer) audioBuffer.duplicate().limit(bytesRead)));
        }
		return soundBuffer;
	}


	@Override
	public NMediaFormat[] getFormats() {
		return supportedFormats.toArray(new NMediaFormat[supportedFormats.size()]);
	}

	@Override
	public NMediaFormat getCurrentFormat() {
        NMediaFormat format = null;
		try {
			// A clone failure is swallowed and null is returned. Callers get a copy, so editing it
			// does not change the device's format.
			format = (NMediaFormat) currentFormat.clone();
		} catch (CloneNotSupportedException e) {
		}
		return format;
	}

    @Override
	public String getDisplayName() {
		return String.format("Microphone");
	}

}
