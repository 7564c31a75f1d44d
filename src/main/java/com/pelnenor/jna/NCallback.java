package com.pelnenor.jna;

import com.sun.jna.Callback;

/**
 * A Java function that native code calls through a function pointer.
 */
public interface NCallback extends Callback {
}
