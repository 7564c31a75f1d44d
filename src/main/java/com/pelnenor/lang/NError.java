package com.pelnenor.lang;

/**
 * The last error of the current thread, as it crosses native calls: a Throwable stored for the
 * thread and the negative code that stands for it.
 */
public final class NError {

	public static final int N_E_FAILED = -1;
	public static final int N_E_ARGUMENT = -10;
	public static final int N_E_ARGUMENT_NULL = -11;
	public static final int N_E_ARGUMENT_OUT_OF_RANGE = -12;
	public static final int N_E_INVALID_OPERATION = -7;
	public static final int N_E_NOT_SUPPORTED = -9;
	public static final int N_E_IO = -13;
	public static final int N_E_OUT_OF_MEMORY = -3;
	public static final int N_E_SECURITY = -25;
	public static final int N_E_INTERRUPTED = -24;
	public static final int N_E_EXTERNAL_ERROR = -90;

	private static final ThreadLocal<Throwable> LAST = new ThreadLocal<Throwable>();

	private NError() {
	}

	/**
	 * Stores the error for this thread and returns its negative code.
	 */
	public static int setLast(Throwable th) {
		LAST.set(th);
		return codeOf(th);
	}

	public static Throwable getLast() {
		return LAST.get();
	}

	public static void clear() {
		LAST.remove();
	}

	static int codeOf(Throwable th) {
		if (th instanceof ExternalException) {
			int code = ((ExternalException) th).getCode();
			return code < 0 ? code : N_E_EXTERNAL_ERROR;
		} else if (th instanceof NullPointerException) {
			return N_E_ARGUMENT_NULL;
		} else if (th instanceof IndexOutOfBoundsException) {
			return N_E_ARGUMENT_OUT_OF_RANGE;
		} else if (th instanceof IllegalArgumentException) {
			return N_E_ARGUMENT;
		} else if (th instanceof IllegalStateException) {
			return N_E_INVALID_OPERATION;
		} else if (th instanceof UnsupportedOperationException) {
			return N_E_NOT_SUPPORTED;
		} else if (th instanceof SecurityException) {
			return N_E_SECURITY;
		} else if (th instanceof InterruptedException) {
			return N_E_INTERRUPTED;
		} else if (th instanceof java.io.IOException) {
			return N_E_IO;
		} else if (th instanceof OutOfMemoryError) {
			return N_E_OUT_OF_MEMORY;
		}
		return N_E_FAILED;
	}

}
