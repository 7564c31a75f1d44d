/*
 * A mutable audio format whose three int fields and the inherited media subtype make up its value.
 * clone copies all four into a new instance, which gets its own handle from the NObject
 * constructor. equals and hashCode use the same four fields.
 */
package com.pelnenor.media;

/**
 * An audio format: PCM sample size, channel count and sample rate.
 */
public class NAudioFormat extends NMediaFormat {

	private int bitsPerChannel;
	private int channelCount;
	private int sampleRate;

	public NAudioFormat() {
		super();
	}

	public int getBitsPerChannel() {
		return bitsPerChannel;
	}

	public void setBitsPerChannel(int value) {
		bitsPerChannel = value;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int value) {
		channelCount = value;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int value) {
		sampleRate = value;
	}

	@Override
	public NAudioFormat clone() throws CloneNotSupportedException {
		// A new instance is built so that the copy registers and owns its own handle, as
		// NMediaFormat.clone asks.
		NAudioFormat format = new NAudioFormat();
		format.setMediaSubtype(getMediaSubtype());
		format.bitsPerChannel = bitsPerChannel;
		format.channelCount = channelCount;
		format.sampleRate = sampleRate;
		return format;
	}

	/**
	 * Formats are equal when subtype, sample size, channel count and sample rate are.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NAudioFormat)) {
			return false;
		}
		NAudioFormat other = (NAudioFormat) obj;
		return other.getMediaSubtype() == getMediaSubtype() && other.bitsPerChannel == bitsPerChannel
				&& other.channelCount == channelCount && other.sampleRate == sampleRate;
	}

	@Override
	public int hashCode() {
		// Example: subtype 1, 16 bit, 2 channels, 44100 Hz gives ((1*31+16)*31+2)*31+44100 =
		// 89329.
		return ((getMediaSubtype() * 31 + bitsPerChannel) * 31 + channelCount) * 31 + sampleRate;
	}

	@Override
	public String toString() {
		// The subtype is left out, so two unequal formats can print alike.
		return sampleRate + " Hz, " + bitsPerChannel + " bit, " + channelCount + " channel(s)";
	}
}
