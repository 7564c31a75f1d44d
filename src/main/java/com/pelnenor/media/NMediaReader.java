/*
 * The constructor checks its arguments and calls open, which reads the four-byte magic and passes
 * control to the WAV or Y4M header parser. Each parser sets format and frameSize and leaves the
 * stream at the first sample byte. start must come before any read, and reads of the type not
 * chosen fail. Reads, start, stop and close share the instance lock, and restart rereads the
 * header through open.
 */
package com.pelnenor.media;

import com.pelnenor.images.NImage;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NRational;
import com.pelnenor.sound.NSoundBuffer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * Reads the samples of an uncompressed media source: WAV (PCM) audio, given in blocks of a tenth of
 * a second, or YUV4MPEG2 (.y4m, 4:2:0 or mono) video, given frame by frame as NV21 images. The
 * header is read when the reader is made, so a source that cannot be read fails there. A live
 * reader starts over at the start of the media when it reaches its end; otherwise a read past the
 * end gives null.
 */
public final class NMediaReader implements AutoCloseable {

	private static final int NV21_MEDIA_SUBTYPE = 0x3132564E;
	/**
	 * This is the WAV fmt chunk's encoding tag for PCM, and readWaveHeader compares the chunk's
	 * tag against it.
	 */
	private static final int PCM_MEDIA_SUBTYPE = 1;

	private final NMediaSource source;
	private final NMediaType mediaType;
	private final boolean isLive;
	private NMediaFormat format;
	private DataInputStream in;
	/**
	 * Counts the bytes of the data chunk not yet read, while dataSize keeps the whole chunk size
	 * so an empty chunk can be told from one read to its end.
	 */
	private long dataLeft;
	private long dataSize;
	/**
	 * For audio this is the fmt chunk's block align, the bytes of one sample across all channels;
	 * for video it is the bytes of one frame's planes.
	 */
	private int frameSize;
	private boolean isStarted;

	public NMediaReader(NMediaSource source, EnumSet<NMediaType> mediaTypes, boolean isLive) throws IOException {
		if (source == null) {
			throw new NullPointerException("source");
		}
		if (mediaTypes == null || mediaTypes.size() != 1) {
			throw new IllegalArgumentException("One media type is read: " + mediaTypes);
		}
		this.source = source;
		this.mediaType = mediaTypes.iterator().next();
		this.isLive = isLive;
		open();
	}

	private void open() throws IOException {
		in = new DataInputStream(new BufferedInputStream(source.openStream()));
		try {
			byte[] magic = new byte[4];
			in.readFully(magic);
			String kind = new String(magic, StandardCharsets.US_ASCII);
			if (kind.equals("RIFF") && mediaType == NMediaType.AUDIO) {
				readWaveHeader();
			} else if (kind.equals("YUV4") && mediaType == NMediaType.VIDEO) {
				readY4mHeader();
			} else {
				throw new IllegalArgumentException("Source " + source + " holds no " + mediaType + " media that can be read");
			}
		} catch (IOException | RuntimeException e) {
			// The stream is closed so a source whose header fails does not stay open; the
			// exception then goes on unchanged.
			in.close();
			throw e;
		}
	}

	private int readLE16() throws IOException {
		// The low byte comes first, e.g. bytes 0x44 0xAC give 0xAC44 = 44100.
		return in.readUnsignedByte() | in.readUnsignedByte() << 8;
	}

	private long readLE32() throws IOException {
		// The high half is widened to long before the shift, so a value with its top bit set stays
		// positive.
		return (readLE16() | (long) readLE16() << 16);
	}

	private String readTag() throws IOException {
		byte[] tag = new byte[4];
		in.readFully(tag);
		return new String(tag, StandardCharsets.US_ASCII);
	}

	private void readWaveHeader() throws IOException {
		// The RIFF size is skipped; the chunk walk below stops at the data chunk instead.
		readLE32();
		if (!readTag().equals("WAVE")) {
			throw new IllegalArgumentException("Source " + source + " is not a WAV file");
		}
		NAudioFormat audioFormat = null;
		// Each chunk is a tag, a 32-bit size and a body padded to an even length.
		while (true) {
			String tag = readTag();
			long size = readLE32();
			if (tag.equals("fmt ")) {
				int encoding = readLE16();
				if (encoding != PCM_MEDIA_SUBTYPE) {
					throw new UnsupportedOperationException("Only PCM WAV audio is read, not encoding " + encoding);
				}
				audioFormat = new NAudioFormat();
				audioFormat.setMediaSubtype(PCM_MEDIA_SUBTYPE);
				audioFormat.setChannelCount(readLE16());
				audioFormat.setSampleRate((int) readLE32());
				// Skips the byte rate, which the reader does not use.
				readLE32();
				frameSize = readLE16();
				audioFormat.setBitsPerChannel(readLE16());
				// Sixteen bytes of the body were read; the rest is skipped with its pad byte, e.g.
				// size 18 skips 2.
				in.skipNBytes(size - 16 + (size & 1));
			} else if (tag.equals("data")) {
				if (audioFormat == null) {
					throw new IllegalArgumentException("WAV data before its format in " + source);
				}
				format = audioFormat;
				dataSize = size;
				dataLeft = size;
				// The stream now sits at the first sample byte, and bytes after the data chunk are
				// never read.
				return;
			} else {
				// An unknown chunk is skipped with its pad byte, e.g. a 5-byte chunk skips 6.
				in.skipNBytes(size + (size & 1));
			}
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new EOFException();
			}
			line.write(b);
		}
		return line.toString(StandardCharsets.US_ASCII);
	}

	private void readY4mHeader() throws IOException {
		// The magic was already consumed, so it is put back in front to rebuild the first token.
		String header = "YUV4" + readLine();
		String[] tokens = header.split(" ");
		if (!tokens[0].equals("YUV4MPEG2")) {
			throw new IllegalArgumentException("Source " + source + " is not a YUV4MPEG2 file");
		}
		NVideoFormat videoFormat = new NVideoFormat();
		videoFormat.setMediaSubtype(NV21_MEDIA_SUBTYPE);
		String colorSpace = "420";
		for (int i = 1; i < tokens.length; i++) {
			// Each parameter is one letter then its value, e.g. W640 or F30000:1001.
			String value = tokens[i].substring(1);
			switch (tokens[i].charAt(0)) {
				case 'W': videoFormat.setWidth(Integer.parseInt(value)); break;
				case 'H': videoFormat.setHeight(Integer.parseInt(value)); break;
				case 'F': {
					String[] rate = value.split(":");
					videoFormat.setFrameRate(new NRational(Integer.parseInt(rate[0]), Integer.parseInt(rate[1])));
					break;
				}
				case 'C': colorSpace = value; break;
				default: break;
			}
		}
		// The prefix test accepts 4:2:0 variants such as C420jpeg or C420paldv.
		if (!colorSpace.startsWith("420") && !colorSpace.equals("mono")) {
			throw new UnsupportedOperationException("Only 4:2:0 and mono YUV4MPEG2 video is read, not C" + colorSpace);
		}
		int w = videoFormat.getWidth(), h = videoFormat.getHeight();
		// Chroma planes round up, e.g. 640x480 gives 307200 + 320*240*2 = 460800 and 5x3 gives 15
		// + 3*2*2 = 27.
		frameSize = colorSpace.equals("mono") ? w * h : w * h + ((w + 1) / 2) * ((h + 1) / 2) * 2;
		format = videoFormat;
	}

	/**
	 * The format of the given media type's samples; null for a type the reader does not read.
	 */
	public NMediaFormat getCurrentMediaFormat(NMediaType mediaType) {
		return mediaType == this.mediaType ? format : null;
	}

	public synchronized void start() {
		isStarted = true;
	}

	public synchronized void stop() {
		isStarted = false;
	}

	/**
	 * Back to the start of the media, for a live reader at the end.
	 */
	private void restart() throws IOException {
		in.close();
		open();
	}

	/**
	 * The next block of samples, a tenth of a second or what is left; null at the end unless live.
	 */
	public synchronized NSoundBuffer readAudioSample() {
		checkRead(NMediaType.AUDIO);
		try {
			// An empty data chunk is not restarted, because reopening would give no samples and
			// would repeat on every call.
			if (dataLeft == 0 && isLive && dataSize > 0) {
				restart();
			}
			NAudioFormat audioFormat = (NAudioFormat) format;
			// One block is a tenth of the rate in sample frames, capped by what is left, e.g.
			// 44100 Hz with frameSize 4 gives 4410*4 = 17640 bytes; rates below 10 still give one
			// frame.
			long size = Math.min(dataLeft, (long) Math.max(1, audioFormat.getSampleRate() / 10) * frameSize);
			if (size == 0) {
				return null;
			}
			byte[] samples = new byte[(int) size];
			in.readFully(samples);
			dataLeft -= size;
			return NSoundBuffer.fromAudioSample(audioFormat, new NBuffer(samples));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The next frame as an NV21 image of the format's size; null at the end unless live.
	 */
	public synchronized NImage readVideoSample() {
		checkRead(NMediaType.VIDEO);
		try {
			// Null comes only at a clean end, before any byte of a frame header.
			String frameHeader = nextFrameHeader();
			if (frameHeader == null && isLive) {
				restart();
				// Only one restart is tried, so a source with no frames gives null.
				frameHeader = nextFrameHeader();
			}
			if (frameHeader == null) {
				return null;
			}
			NVideoFormat videoFormat = (NVideoFormat) format;
			int w = videoFormat.getWidth(), h = videoFormat.getHeight();
			// Samples per chroma plane, with odd sizes rounded up.
			int chroma = ((w + 1) / 2) * ((h + 1) / 2);
			byte[] planes = new byte[frameSize];
			in.readFully(planes);
			byte[] nv21 = new byte[w * h + chroma * 2];
			System.arraycopy(planes, 0, nv21, 0, w * h);
			for (int i = 0; i < chroma; i++) {
				// A frame no bigger than its luma plane marks mono input.
				boolean mono = frameSize == w * h;
				// NV21 interleaves V then U after the Y plane, but Y4M stores Y, U, V, so V at
				// w*h+chroma+i goes first; mono gets 128, the neutral chroma.
				nv21[w * h + 2 * i] = mono ? (byte) 128 : planes[w * h + chroma + i];
				nv21[w * h + 2 * i + 1] = mono ? (byte) 128 : planes[w * h + i];
			}
			return NImage.fromVideoSample(videoFormat, nv21);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private String nextFrameHeader() throws IOException {
		// One byte is peeked and given back, so a clean end can be told apart from a frame header.
		in.mark(1);
		if (in.read() < 0) {
			return null;
		}
		in.reset();
		String line = readLine();
		// Any parameters after FRAME are read past and ignored.
		if (!line.startsWith("FRAME")) {
			throw new IllegalStateException("Bad YUV4MPEG2 frame header in " + source);
		}
		return line;
	}

	private void checkRead(NMediaType type) {
		if (type != mediaType) {
			throw new IllegalStateException("The reader reads " + mediaType + ", not " + type);
		}
		if (!isStarted) {
			throw new IllegalStateException("The reader is not started");
		}
	}

	@Override
	public synchronized void close() {
		// With isStarted cleared, later reads fail as not started instead of reading the closed
		// stream.
		isStarted = false;
		try {
			in.close();
		} catch (IOException ignored) {
		}
	}
}
