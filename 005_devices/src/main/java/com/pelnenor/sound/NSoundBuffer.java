package com.pelnenor.sound;

import com.pelnenor.lang.NObject;

/**
 * A block of sound samples.
 */
public class NSoundBuffer extends NObject {

	protected NSoundBuffer() {
		super();
	}

}
