package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.CountDownTimer;
import android.os.Handler;

import com.cognaxon.WSQlib;

/**
 * The TrustFingerDevice represents the fingerprint capture device. The main function of
 * TrustFingerDevice is capture and template extraction. The operation is based on TrustFinger API.
 * TrustFinger API is consisted of native code which can only be called through JNI(Java Native
 * Interface).
 * 
 * <p>In addition, you also need to call the TrustFingerDevice.close() after use it.</p>
 */
public class TrustFingerDevice {

    static {
        // Both libraries load when the class is first initialized, before any native method here
        // can run. If either cannot be found, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("TrustFinger");
        System.loadLibrary("TrustFingerAlg");
    }

    private int lfdLevel;
    private boolean opened = false;
    private boolean scanning;
    private DeviceDriver driver;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private DeviceDescription deviceDescription;
    private ScannerImageInfo imageInfo;
    private LedStatus redLedStatus;
    private LedStatus greenLedStatus;
    private boolean debug = false;
    private CaptureListener captureListener;
    private int retryCount;
    private CaptureTimer captureTimer;

    /**
     * Returns the device description string of the TrustFingerDevice instance.
     * 
     * <p>Throws TrustFingerException.Type.DEVICE_NOT_INITIALIZED if the device has been closed.</p>
     * 
     * @return a string description
     */
    @Override
    public String toString() {
        // usbDevice is null only after close, so calling toString on a closed device throws
        // instead of returning a description.
        if (usbDevice == null) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_INITIALIZED.toCode()));
        return deviceDescription.toString();
    }

    /**
     * Creates a new TrustFingerDevice instance on the first interface of the given USB device.
     * 
     * @param usbDevice usb device
     * @param driver device driver
     * @param usbConnection connection
     * @throws TrustFingerException if the device has no usable interface or endpoints
     */
    protected TrustFingerDevice(UsbDevice usbDevice, DeviceDriver driver, UsbDeviceConnection usbConnection) throws TrustFingerException {
        // Each failed check throws through checkError, so construction stops at the first failure
        // and no partly built device is returned. Only interface 0 is examined, even when the
        // device has more.
        if (usbDevice.getInterfaceCount() <= 0) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        // Keeps the first OUT and the first IN endpoint of the interface; further endpoints in the
        // same direction are ignored.
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
            if (outEndpoint == null && usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) outEndpoint = usbInterface.getEndpoint(i);
            if (inEndpoint == null && usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) inEndpoint = usbInterface.getEndpoint(i);
        }
        if (inEndpoint == null || outEndpoint == null) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_ENDPOINT_FAIL.toCode()));
        this.usbDevice = usbDevice;
        this.driver = driver;
        this.usbConnection = usbConnection;
        // opened is set before the driver reads the description, so the device already counts as
        // open while the driver works with it. imageInfo is built last. It supplies the width,
        // height and resolution that every later capture, conversion and quality check uses.
        opened = true;
        deviceDescription = this.driver.readDeviceDescription(this);
        imageInfo = new ScannerImageInfo(deviceDescription.getImageWidth(), deviceDescription.getImageHeight(), deviceDescription.getResolution());
    }

    public final UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public final UsbDeviceConnection getUsbConnection() {
        return usbConnection;
    }

    private UsbInterface getUsbInterface() {
        return usbInterface;
    }
    
    public final UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public final UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }
    
    public final void setLfdLevelValue(int value) {
        lfdLevel = value;
    }

    public final int getLfdLevelValue() {
        return lfdLevel;
    }

    private static final int callerDepth;

    // Depth of this class's frame in the stack trace, used to name the caller in log messages.
    static {
        int depth = 0;
        // The loop counts frames up to and including the first frame of this class, so callerDepth
        // is the index just past it: a match at index 2 stops with depth 3. Later that index is
        // read from a different, deeper stack, and the bounds check there falls back to "?" when
        // the stack is too short.
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            ++depth;
            if (el.getClassName().equals(TrustFingerDevice.class.getName())) break;
        }
        callerDepth = depth;
    }

    private DeviceDescription fetchDeviceDescription() throws TrustFingerException {
        return driver.readDeviceDescription(this);
    }

    /** Returns the device description of the TrustFingerDevice instance.
     * 
     * <p>Dose not throw TrustFingerException normally</p>
     * 
     * @return a device description
     */
    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    /** Set on/off flag of spot lamp.
     * 
     * @param ledIndex LedIndex.RED or LedIndex.GREEN
     * @param ledStatus LedStatus.ON or LedStatus.OFF
     * @return 0 represents success
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public int setLedStatus(LedIndex ledIndex, LedStatus ledStatus) throws TrustFingerException {
        // The cached lamp state changes only when the driver returns 0, and any index other than
        // RED is treated as the green lamp. A nonzero code is returned, not thrown.
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        int errorCode = driver.setLedStatus(this, ledIndex, ledStatus);
        if (errorCode == 0) {
            if (ledIndex == LedIndex.RED) {
                redLedStatus = ledStatus;
            } else {
                greenLedStatus = ledStatus;
            }
        }
        return errorCode;
    }

    /** Get the last status set on the spot lamp.
     * 
     * @param ledIndex LedIndex.RED or LedIndex.GREEN
     * @return LedStatus.ON or LedStatus.OFF
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public LedStatus getLedStatus(LedIndex ledIndex) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        driver.refreshLedStatus();
        // The value returned comes from the cache filled by setLedStatus, so it is null for a lamp
        // that was never set successfully.
        if (ledIndex == LedIndex.RED) {
            return redLedStatus;
        }
        return greenLedStatus;
    }

    private boolean isFingerPresent() throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        return driver.isFingerPresent(this);
    }

    /**
     * The listener is stored before the timer starts so the timer's callbacks can read it. The
     * timer runs for timeout milliseconds with one-second ticks.
     */
    private void startCaptureTimer(CaptureListener listener, int timeout) {
        captureListener = listener;
        captureTimer = new CaptureTimer(timeout, 1000);
        captureTimer.start();
    }

    /**
     * Capture raw data from device until a capture of quality 50 or more arrives. If none
     * arrives in the limited time, this method will return whatever it captured at last.
     * 
     * @param timeout time in milliseconds to keep capturing
     * @return the raw data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureRawData(long timeout) throws TrustFingerException {
        // The deadline is fixed once. With timeout 3000 at time 10000, the loop stops after the
        // first failed attempt that ends at or past 13000. The clock is read only after a failed
        // attempt, so at least one capture always runs, even for a zero or negative timeout. A
        // very large timeout can overflow endtime to a past value, which gives the same
        // one-attempt result.
        long endtime = System.currentTimeMillis() + timeout;
        byte[] rawData = null;
        // A null capture is retried without calling rawDataQuality, which would throw
        // INVALID_PARAM_VALUE for null. On timeout the returned data can therefore still be null
        // or below quality 50.
        while ((rawData = captureRawDataLfd(null)) == null || rawDataQuality(rawData) < 50) {
            if (System.currentTimeMillis() >= endtime) 
                break;
        };
        
        return rawData;
    }

    /** Capture raw data from device.
     * 
     * @return the raw data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureRawData() throws TrustFingerException {
        return captureRawDataLfd(null);
    }

    /** Capture raw data from device.
     * 
     * @param lfdLevel lfd level array, may be null
     * @return the raw data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureRawDataLfd(int[] lfdLevel) throws TrustFingerException {
        // Every capture path ends here, so this check covers them all. A null lfdLevel array is
        // passed to the driver as is.
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        return driver.captureRawData(this, lfdLevel);
    }

    /**
     * Capture fingerprint data from device and convert it to bmp data.
     * 
     * @return the bmp data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureBmpData() throws TrustFingerException {
        return captureBmpDataLfd(null);
    }

    /** Capture fingerprint data from device and convert it to bmp data.
     * 
     * @param lfdLevel lfd level array, may be null
     * @return the bmp data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureBmpDataLfd(int[] lfdLevel) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        byte[] rawData = captureRawDataLfd(lfdLevel);
        // Conversion always uses the image size read from the device at construction, whatever
        // lfdLevel was given.
        return rawData == null ? null : raw2Bmp(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
    }
    
    /**
     * Converts a raw data to bitmap format data
     * @param rawData raw data
     * @param width raw data's width
     * @param height raw data's height
     * @param resolution raw data's resolution
     * @return bitmap format data
     */
    public byte[] rawToBmp(byte[] rawData, int width, int height, int resolution) {
        return raw2Bmp(rawData, width, height, resolution);
    }
    
    /**
     * Converts a bitmap format data to raw data
     * @param bmpData bitmap format data
     * @return raw data
     */
    public byte[] bmpToRaw(byte[] bmpData) {
        return bmp2Raw(bmpData);
    }
    
    /**
     * Converts a raw data to WSQ format data
     * @param rawData raw data
     * @param width raw data's width
     * @param height raw data's height
     * @param resolution raw data's resolution
     * @return WSQ format data
     */
    public byte[] rawToWsq(byte[] rawData, int width, int height, int resolution) {
        // Encodes through WSQlib without touching the device, so it also works after close.
        return WSQlib.WSQ_encode_stream(rawData,
                 width, height, 0.75, resolution, "WSQ");
    }
    
    /**
     * Converts a raw data to ANSI format data
     * @param rawData raw data
     * @param width raw data's width
     * @param height raw data's height
     * @param resolution raw data's resolution
     * @param position fingerposition
     * @param compressAlg compress algorithm
     * @return ANSI format data, null if the conversion fails
     */
    public byte[] rawToANSI(byte[] rawData, int width, int height, int resolution, FingerPosition position, ImgCompressAlg compressAlg) {
        byte[] data = null;
        Result result = raw2ANSI(rawData, width, height, position.getPosition(), resolution, compressAlg.getImgCompressAlg());
        // A nonzero native error gives null instead of an exception. position and compressAlg are
        // dereferenced before the call, so neither may be null.
        if (result.error == 0)
            data = (byte[])result.data;
        return data;
    }
    
    /**
     * Converts a raw data to ISO format data
     * @param rawData raw data
     * @param width raw data's width
     * @param height raw data's height
     * @param resolution raw data's resolution
     * @param position fingerposition
     * @param compressAlg compress algorithm
     * @return ISO format data, null if the conversion fails
     */
    public byte[] rawToISO(byte[] rawData, int width, int height, int resolution, FingerPosition position, ImgCompressAlg compressAlg) {
        byte[] data = null;
        Result result = raw2ISO(rawData, width, height, position.getPosition(), resolution, compressAlg.getImgCompressAlg());
        // Same rule as rawToANSI: a nonzero error gives null, and position and compressAlg must
        // not be null.
        if (result.error == 0)
            data = (byte[])result.data;
        return data;
    }
    
    /** Capture fingerprint data from device and convert it to ISO format data
     * 
     * @param position finger position
     * @param compressAlg compress algorithm
     * @return ISO format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureISOData(FingerPosition position, ImgCompressAlg compressAlg) throws TrustFingerException {
        return captureISODataLfd(position, compressAlg, null);
    }
    
    /** Capture fingerprint data from device and convert it to ISO format data
     * 
     * @param position finger position
     * @param compressAlg compress algorithm
     * @param lfdLevel lfd level array, may be null
     * @return ISO format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureISODataLfd(FingerPosition position, ImgCompressAlg compressAlg, int[] lfdLevel) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        byte[] rawData = captureRawDataLfd(lfdLevel);
        // The result is null when the ISO conversion reports an error; no exception signals that
        // failure, so callers must check the value.
        return rawData == null ? null : rawToISO(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution(), position, compressAlg);
    }
    
    /** Capture fingerprint data from device and convert it to ANSI format data
     * 
     * @param position finger position
     * @param compressAlg compress algorithm
     * @return ANSI format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureANSIData(FingerPosition position, ImgCompressAlg compressAlg) throws TrustFingerException {
        return captureANSIDataLfd(position, compressAlg, null);
    }
    
    /** Capture fingerprint data from device and convert it to ANSI format data.
     * 
     * @param position finger position
     * @param compressAlg compress algorithm
     * @param lfdLevel lfd level array, may be null
     * @return ANSI format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureANSIDataLfd(FingerPosition position, ImgCompressAlg compressAlg, int[] lfdLevel) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        byte[] rawData = captureRawDataLfd(lfdLevel);
        // As with ISO, a failed ANSI conversion shows up only as a null result.
        return rawData == null ? null : rawToANSI(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution(), position, compressAlg);
    }
    
    /** Capture fingerprint data from device and convert it to WSQ format data.
     * 
     * @return WSQ format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureWSQData() throws TrustFingerException {
        return captureWSQDataLfd(null);
    }

    /** Capture fingerprint data from device and convert it to WSQ format data.
     * 
     * @param lfdLevel lfd level array, may be null
     * @return WSQ format data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     */
    public byte[] captureWSQDataLfd(int[] lfdLevel) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        byte[] rawData = captureRawDataLfd(lfdLevel);
        return rawData == null ? null : rawToWsq(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
    }

    /** Get the current image info.
     *
     * <p>Dose not throw TrustFingerException normally</p>
     * 
     * @return image info
     */    
    public ScannerImageInfo getImageInfo() {
        return imageInfo;
    }

    /** Captures raw data and extracts feature from it.
     * 
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed. 
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the position is null.
     *                              TrustFingerException.Type.CAPTURE_FAIL if the capture gives no data.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractFeature(FingerPosition position) throws TrustFingerException {
        // The opened check comes first, so a closed device reports DEVICE_NOT_OPENED even when
        // position is also null. Only one capture is taken, with no quality loop, and a nonzero
        // native code is thrown as its matching type.
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        byte[] rawData = captureRawData();
        if (rawData == null) checkError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        Result result = extractFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }

    /** Extracts feature from the rawData.
     * 
     * @param rawData raw data
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed. 
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the raw data or position is null.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractFeature(byte[] rawData, FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (rawData == null || position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        // rawData is read with this device's width, height and resolution, so it is expected to
        // come from a device with the same image size.
        Result result = extractFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }

    /** Captures raw data and extracts China GA feature from it.
     * 
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed. 
     *                              TrustFingerException.Type.CAPTURE_FAIL if the capture gives no data.
     *                              The type matching the native error code if extraction fails.
     */
    private byte[] extractChinaGAFeature(FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        byte[] rawData = captureRawData();
        if (rawData == null) checkError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        Result result = extractChinaGAFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }
    
    /** Captures raw data and extracts ANSI feature template from it.
     * 
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the position is null.
     *                              TrustFingerException.Type.CAPTURE_FAIL if the capture gives no data.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractANSIFeature(FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        byte[] rawData = captureRawData();
        if (rawData == null) checkError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        Result result = extractANSIFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }
    
    /** Extracts ANSI feature template from the rawData.
     * 
     * @param rawData raw data
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the raw data or position is null.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractANSIFeature(byte[] rawData, FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (rawData == null || position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        Result result = extractANSIFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }


    /** Captures raw data and extracts ISO feature template from it.
     * 
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the position is null.
     *                              TrustFingerException.Type.CAPTURE_FAIL if the capture gives no data.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractISOFeature(FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        byte[] rawData = captureRawData();
        if (rawData == null) checkError(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        Result result = extractIsoFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }

    /** Extracts ISO feature template from the rawData.
     * 
     * @param rawData raw data
     * @param position finger position
     * @return template data
     * @throws TrustFingerException TrustFingerException.Type.DEVICE_NOT_OPENED if the device has been closed.
     *                              TrustFingerException.Type.INVALID_PARAM_VALUE if the raw data or position is null.
     *                              The type matching the native error code if extraction fails.
     */
    public byte[] extractISOFeature(byte[] rawData, FingerPosition position) throws TrustFingerException {
        if (!opened) checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        if (rawData == null || position == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        Result result = extractIsoFeatureNative(position.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }

    /** Generalizes one template from three templates.
     * 
     * @param template1 first template
     * @param template2 second template
     * @param template3 third template
     * @return generalized template
     * @throws TrustFingerException TrustFingerException.Type.INVALID_PARAM_VALUE if a template is null.
     *                              The type matching the native error code if generalizing fails.
     */
    public byte[] generalizeTemplate(byte[] template1, byte[] template2, byte[] template3) throws TrustFingerException {
        // There is no opened check here: generalizing, like verify, works only on the templates
        // and the native library, so it also runs after close.
        if (template1 == null || template2 == null || template3 == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        Result result = generalizeTemplateNative(template1, template2, template3);
        int errorCode = result.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return (byte[]) result.data;
    }

    /** Inspect the quality of raw data.
     * 
     * @param rawData raw data
     * @return quality of raw data
     * @throws TrustFingerException TrustFingerException.Type.INVALID_PARAM_VALUE if the raw data is null.
     */
    public int rawDataQuality(byte[] rawData) throws TrustFingerException {
        if (rawData == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        // Quality is measured with this device's image size, so rawData is expected to match it,
        // as data captured from this device does.
        return rawDataQualityNative(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
    }

    /** Inspect the quality of bmp data, converting it to raw data first.
     * 
     * @param bmpData bmp data
     * @return quality of the data, 0 if the conversion fails
     * @throws TrustFingerException TrustFingerException.Type.INVALID_PARAM_VALUE if the bmp data is null.
     */
    public int bmpDataQuality(byte[] bmpData) throws TrustFingerException {
        if (bmpData == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        int quality = 0;
        byte[] rawData = bmp2Raw(bmpData);
        // A null conversion result gives quality 0, not an exception.
        if (rawData != null) quality = rawDataQualityNative(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        return quality;
    }


    /**
     * Close the fingerprint device
     * @throws TrustFingerException if the device is not opened, already closed or has no connection
     */
    public void close() throws TrustFingerException {
        // Only close takes this lock, and the outcome depends on which fields are still set. After
        // one successful close usbDevice is null, so a second call throws DEVICE_NOT_OPENED rather
        // than DEVICE_ALREADY_CLOSED.
        synchronized (this) {
            if (usbDevice != null) {
                if (usbConnection != null) {
                    // Clearing opened makes every capture, LED and extract method throw
                    // DEVICE_NOT_OPENED from then on. The null usbDevice also makes toString throw
                    // DEVICE_NOT_INITIALIZED.
                    if (opened) {
                        usbConnection.close();
                        opened = false;
                    } else {
                        // checkError throws here, so usbConnection and usbDevice keep their values
                        // on this path, as they do on the missing-connection branch below.
                        checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                    }
                    usbConnection = null;
                } else {
                    checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                }
                usbDevice = null;
            } else {
                checkError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));                
            }
        }
    }

    /**
     * Verifies two templates according to the specified security level.
     * 
     * @param level scecurity level
     * @param template1 the first template
     * @param template2 the second template
     * @return the verify result
     * @throws TrustFingerException TrustFingerException.Type.INVALID_PARAM_VALUE if a template is null.
     *                              The type matching the native error code if verification fails.
     * @see SecurityLevel
     * @see VerifyResult
     */
    public VerifyResult verify(SecurityLevel level, byte[] template1, byte[] template2) throws TrustFingerException {
        // level is dereferenced without a check. A VerifyResult is returned only when its error
        // field is SUCCESS; any other code throws.
        if (template1 == null || template2 == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        VerifyResult verifyResult = verifyAllNative(level.getLevel(), template1, template2);
        int errorCode = verifyResult.error;
        if (errorCode != TrustFingerException.Type.SUCCESS.toCode()) {
            checkError(new TrustFingerError(errorCode));
        }
        return verifyResult;
    }

    /** Get the lfd level.
     * 
     * @return lfd level index
     * @throws TrustFingerException 
     */
    public int getLfdLevel() throws TrustFingerException {
        // Returns the field, which in this class only setLfdLevelValue writes; setLfdLevel hands
        // the level to the driver and does not write the field itself.
        return lfdLevel;
    }

    /** Set the lfd level.
     * 
     * @param level the level of lfd
     * @throws TrustFingerException 
     */
    public void setLfdLevel(int level) throws TrustFingerException {
        // No opened check is made before handing the level to the driver.
        driver.setLfdLevel(this, level);
    }

    /**
     * Inspect the fea format
     * @param template template data
     * @return the format code returned by native code
     * @throws TrustFingerException TrustFingerException.Type.INVALID_PARAM_VALUE if the template is null.
     */
    public int checkFeaFormat(byte[] template) throws TrustFingerException {
        // The native code is returned as is and never passed through checkError, so a failure
        // shows only in the return value.
        if (template == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        return checkFeaFormatNative(template);
    }
    
    /** Returns a boolean to show whether the device has been opened.
     * @return if the device is opened, returns true, else returns false
     */
    public boolean isOpened() {
        return opened;
    }

    private static String getCallerMethodName() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        return (elements.length > callerDepth) ? elements[callerDepth].getMethodName() : "?";
    }

    private static void log(String message) {
        System.out.println(message);
    }

    /**
     * Turns a status code into an exception. Code 0 returns normally and a known code throws its
     * matching type. A code that fromCode does not know is printed with the calling method's name
     * and thrown as UNKNOW_TYPE. TrustFingerException must be unchecked, because toString and the
     * timer callbacks call this without a throws clause.
     */
    private static void checkError(TrustFingerError error) throws TrustFingerException {
        if (error.code != 0) {
            TrustFingerException.Type type = TrustFingerException.Type.fromCode(error.code);
            if (type == null) {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                String methodName = (elements.length > callerDepth) ? elements[callerDepth].getMethodName() : "?";
                String logMsg = methodName + ": unrecognized error code("
                        + error.code + ") returned from native code";
                System.out.println(logMsg);
                type = TrustFingerException.Type.UNKNOW_TYPE;
            }
            throw new TrustFingerException(type);
        }
    }

    /**
     * Result-returning natives carry an error code and data together; callers cast data to byte[]
     * only after the error has been checked.
     */
    private native Result extractFeatureNative(int position, byte[] rawData, int width, int height, int resolution);
    
    private native Result extractChinaGAFeatureNative(int position, byte[] rawData, int width, int height, int resolution);

    private native Result extractANSIFeatureNative(int position, byte[] rawData, int width, int height, int resolution);

    private native Result extractIsoFeatureNative(int position, byte[] rawData, int width, int height, int resolution);

    private native int verifyNative(int level, byte[] template1, byte[] template2);

    private native int verifyChinaGAFeatureNative(int level, byte[] template1, byte[] template2);

    private native int verifyANSIFeatureNative(int level, byte[] template1, byte[] template2);

    private native int verifyISOFeatureNative(int level, byte[] template1, byte[] template2);

    private native Result generalizeTemplateNative(byte[] template1, byte[] template2, byte[] template3);

    private native int rawDataQualityNative(byte[] rawData, int width, int height, int resolution);

    private native byte[] bitmapToFeatureNative(byte[] bmpData, int position);
        
    private native VerifyResult verifyAllNative(int level, byte[] template1, byte[] template2);
        
    private native int checkFeaFormatNative(byte[] template);

    private native Result raw2ANSI(byte[] rawData, int width, int height, int position, int resolution, int compressAlg);

    private native Result raw2ISO(byte[] rawData, int width, int height, int position, int resolution, int compressAlg);
    
    public native Result rawCalibrate(byte[] rawData, int mean, int variance);
    
    public native Result rawCalibrateAuto(byte[] templateRaw, byte[] referenceRaw, int width, int height);
    
    public native Result rawCalibrateOpencvWH(byte[] templateRaw, int template_rows, int template_cols,
            byte[] referenceRaw, int reference_rows, int reference_cols);
        
    private native byte[] raw2Bmp(byte[] rawData, int width, int height, int resolution);
    
    private native byte[] bmp2Raw(byte[] bmpData);
        
    public native byte[] imgPadding(byte[] rawData, int width, int height, int newWidth, int newHeight);
    
    public native Result detectFakeFinger(byte[] rawData, int width, int height, int resolution);
    
    private interface CaptureListener {
        public void onCapture();
        public void onTimeout();
    }

    private final class CaptureTimer extends CountDownTimer {

        public CaptureTimer(long timeout, long interval) {
            super(timeout, 1000);
        }

        @Override
        public final void onTick(long timeout) {
            // Once the device is closed, isFingerPresent throws DEVICE_NOT_OPENED from inside this
            // callback.
            if (isFingerPresent()) {
                // Captures raw data.
                byte[] rawData = captureRawData();
                if (rawData != null) {
                    CaptureListener listener = captureListener;
                }
                // Cancels this timer asynchronously.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        captureTimer.cancel();
                    }
                });
            } else {
                CaptureListener listener = captureListener;
            }
        }

        @Override
        public final void onFinish() {
            CaptureListener listener = captureListener;
        }

    }

}
