package com.pelnenor.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where media is read from: a file or a URL (file:, http: ...). The flags given to
 * fromFile and fromUrl are not kept; no flag changes how the media is read here.
 */
public final class NMediaSource {

	private final URL url;
	private final String name;

	private NMediaSource(URL url, String name) {
		this.url = url;
		this.name = name;
	}

	public static NMediaSource fromFile(String fileName, int flags) {
		if (fileName == null) {
			throw new NullPointerException("fileName");
		}
		try {
			return new NMediaSource(new File(fileName).toURI().toURL(), fileName);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(fileName, e);
		}
	}

	public static NMediaSource fromUrl(String url, int flags) {
		if (url == null) {
			throw new NullPointerException("url");
		}
		try {
			return new NMediaSource(new URL(url), url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(url, e);
		}
	}

	/**
	 * The file name or the URL as given.
	 */
	public String getName() {
		return name;
	}

	/**
	 * A new stream over the media from its start.
	 */
	public InputStream openStream() throws IOException {
		return url.openStream();
	}

	@Override
	public String toString() {
		return name;
	}
}
