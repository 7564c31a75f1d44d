/*
 * Wraps a native microphone capture device and returns recorded audio as sound buffers, optionally
 * with a timestamp and duration. Loading the class binds its native functions and registers a
 * factory with NTypeMap; the constructor is private, so instances come from wrapping existing
 * handles. Both capture methods check the native status, wrap the returned buffer handle, and
 * release it only if wrapping fails.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;

public final class NMicrophone extends NCaptureDevice {

	static {
		Native.register(NMicrophone.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NMicrophoneTypeOf(rhValue);
			}
		}, NMicrophone.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NMicrophone(hObject, false);
			}
		}, new Class<?>[] {NSoundBuffer.class});
	}

	/**
	 * Immutable result of getSoundSampleWithTimeStamp: its fields are set only by the private
	 * constructor and have no setters.
	 */
	public static final class CaptureResult {

		private NSoundBuffer soundBuffer;
		private long timeStamp;
		private long duration;

		private CaptureResult(NSoundBuffer soundBuffer, long timeStamp, long duration) {
			this.soundBuffer = soundBuffer;
			this.timeStamp = timeStamp;
			this.duration = duration;
		}

		public NSoundBuffer getSoundBuffer() {
			return soundBuffer;
		}

		public long getTimeStamp() {
			return timeStamp;
		}

		public long getDuration() {
			return duration;
		}

	}

	private static native int NMicrophoneTypeOf(HNObjectByReference rhValue);
	private static native int NMicrophoneGetSoundSample(HNObject handle, HNObjectByReference rhSoundBuffer);
	private static native int NMicrophoneGetSoundSampleEx(HNObject handle, LongByReference rTimeStamp, LongByReference rDuration, HNObjectByReference rhSoundBuffer);

	public static NType nativeTypeOf() {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NMicrophoneTypeOf(rhType));
		HNObject hType = rhType.getValue();
		try {
			NType value = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return value;
		} finally {
			unref(hType);
		}
	}

	private NMicrophone(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}

	/**
	 * Uses the two-argument fromHandle, unlike the type lookups in this file, which pass two extra
	 * flags.
	 */
	public final NSoundBuffer getSoundSample() {
		HNObjectByReference rhSoundBuffer = new HNObjectByReference();
		NResult.check(NMicrophoneGetSoundSample(getHandle(), rhSoundBuffer));
		HNObject hSoundBuffer = rhSoundBuffer.getValue();
		try {
			NSoundBuffer soundBuffer = NObject.fromHandle(hSoundBuffer, NSoundBuffer.class);
			hSoundBuffer = null;
			return soundBuffer;
		} finally {
			unref(hSoundBuffer);
		}
	}

	public final CaptureResult getSoundSampleWithTimeStamp() {
		HNObjectByReference rhSoundBuffer = new HNObjectByReference();
		LongByReference rTimeStamp = new LongByReference();
		LongByReference rDuration = new LongByReference();
		// The native call fills the timestamp, duration and buffer handle in a single step.
		NResult.check(NMicrophoneGetSoundSampleEx(getHandle(), rTimeStamp, rDuration, rhSoundBuffer));
		HNObject hSoundBuffer = rhSoundBuffer.getValue();
		try {
			NSoundBuffer soundBuffer = NObject.fromHandle(hSoundBuffer, NSoundBuffer.class);
			hSoundBuffer = null;
			// Both raw native values pass through NTypes.toDuration before being stored; the
			// buffer handle has already been handed to its wrapper, so the finally no longer
			// releases it.
			return new CaptureResult(soundBuffer, NTypes.toDuration(rTimeStamp.getValue()), NTypes.toDuration(rDuration.getValue()));
		} finally {
			unref(hSoundBuffer);
		}
	}
}
