package com.pelnenor.devices.media;

import com.pelnenor.images.NImage;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaType;
import com.pelnenor.sound.NSoundBuffer;

/**
 * A device that NDMMedia.connectToDevice creates for a media file or URL: it gives the frames or
 * sound samples read through its NMediaReader, in the one format of the source.
 */
final class NDMMediaUserDevice extends NDMMediaDevice {

	String id = null;
	String displayName = null;
	NMediaSource source = null;
	NMediaReader reader = null;

	NDMMediaUserDevice(NMediaType mediaType) {
		super(mediaType);
	}

	@Override
	protected void dispose(boolean disposing) {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		super.dispose(disposing);
	}

	/**
	 * The given id, else the display name.
	 */
	@Override
	public String getId() {
		return id != null && !id.isEmpty() ? id : super.getId();
	}

	/**
	 * The given display name, else the source's name.
	 */
	@Override
	public String getDisplayName() {
		return displayName != null && !displayName.isEmpty() ? displayName : source.getName();
	}

	@Override
	public void startCapturing() {
		reader.start();
		setCapturing(true);
	}

	@Override
	public void stopCapturing() {
		if (isCapturing()) {
			reader.stop();
			setCapturing(false);
		}
	}

	@Override
	public NMediaFormat[] getFormats() {
		return new NMediaFormat[] {getCurrentFormat()};
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		try {
			return (NMediaFormat) reader.getCurrentMediaFormat(getMediaType()).clone();
		} catch (CloneNotSupportedException e) {
			check(e);
			return null;
		}
	}

	/**
	 * A source has one format, so only that one is taken.
	 */
	@Override
	public void setFormat(NMediaFormat format) {
		if (!reader.getCurrentMediaFormat(getMediaType()).equals(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}
	}

	@Override
	public NImage getCameraFrame() {
		if (getMediaType() != NMediaType.VIDEO) {
			throw new UnsupportedOperationException();
		}
		return reader.readVideoSample();
	}

	@Override
	public NSoundBuffer getMicrophoneSoundSample() {
		if (getMediaType() != NMediaType.AUDIO) {
			throw new UnsupportedOperationException();
		}
		return reader.readAudioSample();
	}
}
