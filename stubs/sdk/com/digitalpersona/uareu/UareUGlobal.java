// Stand-in for the reader SDK's entry point (com.digitalpersona.uareu): hands out the collection of attached readers.
package com.digitalpersona.uareu;

public class UareUGlobal {

	private UareUGlobal() {
	}

	public static ReaderCollection GetReaderCollection() throws UareUException {
		return new ReaderCollection();
	}
}
