package com.pelnenor.sound;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;
import com.pelnenor.media.NAudioFormat;

/**
 * A block of sound samples.
 */
public class NSoundBuffer extends NObject {

	private NAudioFormat format;
	private NBuffer buffer;

	protected NSoundBuffer() {
		super();
	}

	/**
	 * A sound buffer over the sample's bytes (shared, not copied) in the format (copied).
	 */
	public static NSoundBuffer fromAudioSample(NAudioFormat format, NBuffer sample) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		if (sample == null) {
			throw new NullPointerException("sample");
		}
		NSoundBuffer soundBuffer = new NSoundBuffer();
		try {
			soundBuffer.format = format.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		soundBuffer.buffer = sample;
		return soundBuffer;
	}

	public NAudioFormat getFormat() {
		return format;
	}

	/**
	 * The samples: interleaved channels, little-endian PCM of the format's sample size.
	 */
	public NBuffer getBuffer() {
		return buffer;
	}

}
