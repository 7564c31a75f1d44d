// Stand-in for the reader SDK's reader collection (com.digitalpersona.uareu): GetReaders lists the readers attached
// to the USB host (devices with the stand-in reader's vendor id).
package com.digitalpersona.uareu;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReaderCollection implements Iterable<Reader> {

	private final List<Reader> readers = new ArrayList<Reader>();

	ReaderCollection() {
	}

	public void GetReaders() throws UareUException {
		readers.clear();
		UsbManager usbManager = (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == Reader.VENDOR_ID) {
				readers.add(new Reader(device));
			}
		}
	}

	public int size() {
		return readers.size();
	}

	@Override
	public Iterator<Reader> iterator() {
		return readers.iterator();
	}
}
