package com.pelnenor.lang;

/**
 * Result codes of native calls: non-negative for success, negative for an error whose Throwable
 * is the thread's last error.
 */
public final class NResult {

	private NResult() {
	}

	/**
	 * Returns a non-negative code as it is; throws the thread's last error for a negative one.
	 */
	public static int check(int result) {
		if (result >= 0) {
			return result;
		}
		Throwable th = NError.getLast();
		NError.clear();
		if (th == null) {
			th = new IllegalStateException("Native call failed with code " + result);
		}
		throw NResult.<RuntimeException>sneaky(th);
	}

	public static int setLastError(Throwable th) {
		return NError.setLast(th);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneaky(Throwable th) throws T {
		throw (T) th;
	}

}
