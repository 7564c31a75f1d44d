/*
 * Exposes a native capture-device library to Java as static methods: the static initializer loads
 * the library, an init call returns a long handle that the per-device calls then take, and capture
 * results come back through caller-supplied arrays. Auto-capture progress and results reach at
 * most one listener, the one registered with SetContext, through two static relay methods.
 * CheckError turns numeric return codes into text by storing a message in a shared static field,
 * which GetErrorMsg reads back. MIS100SignData signs bytes with a key from the Android keystore
 * and logs each step to a file on external storage.
 */
package com.rentevan.mis100;

import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * All members are static, so callers use it through the class name and never need an instance.
 */
public final class mis100api {

    static {
        // Runs once, when the class is initialized, and must succeed before any native method here
        // can be called. If the library cannot be found, the UnsatisfiedLinkError escapes class
        // initialization, and any later use of the class then fails with NoClassDefFoundError.
        System.loadLibrary("MIS100R0V2");
    }

    /**
     * The single listener shared by all callers. SetContext replaces it, and null means events are
     * dropped.
     */
    static MIS100NativeEvent mfs100Event=null;

    /**
     * Both methods get the error code and quality. Only the callback also receives the data bytes
     * and the x, y and r values.
     */
    public interface MIS100NativeEvent
    {
        public abstract void onMIS100AutoCaptureFeedback(int ErrCode, int FingerQuality );
        public abstract void OnMIS100AutoCaptureCallback(byte[] data, int ErrCode, int FingerQuality, int x, int y, int r );
    }

    /**
     * The returned long is the handle that Uninit, GetWidth, GetHeight, RotateImage,
     * ConvertRawToBmp and the auto-capture calls expect. Its last argument is an int fd, the same
     * kind of value DeviceConnected, GetMake and GetModel take in place of a handle.
     */
    public static native long MIS100Init(byte[] SerialNo, int width, int height, int fd);

    /**
     * Arrays are passed by reference, so the ErrorCode and SerialNoRet arrays let native code hand
     * values back alongside the returned handle.
     */
    public static native long MIS100R0Init(byte[] SerialNo,int[] ErrorCode, byte[] SerialNoRet, int width, int height, int type);

    /**
     * Takes a handle obtained from MIS100Init or MIS100R0Init. Using that handle after this call
     * is outside what the Java side tracks.
     */
    public static native int MIS100Uninit(long hDevice);

    public static native int MIS100LastErrorCode();

    public static native int MIS100GetSDKVersion();

    public static native int MIS100GetWidth(long hDevice);

    public static native int MIS100GetHeight(long hDevice);

    public static native int MIS100DeviceConnected(int fd);

    public static native int MIS100RotateImage(long hDevice, int direction);

    /**
     * Overwrites any earlier listener rather than adding to it, so only the most recent
     * registration receives events. Passing null stops forwarding.
     */
    public static final void SetContext(MIS100NativeEvent event) {
        mfs100Event = event;
    }

    public static void MIS100AutoCaptureFeedback(int errCode, int fingerQuality) {
        // Reading the field once into a local means a SetContext(null) from another thread between
        // the null check and the call cannot cause a NullPointerException.
        MIS100NativeEvent event = mfs100Event;
        if (event != null)
            event.onMIS100AutoCaptureFeedback(errCode, fingerQuality);
    }

    /**
     * Uses the same single-read pattern as the feedback relay. The data array reference is handed
     * on as is, so the listener sees the very array object the caller passed.
     */
    public static void MIS100AutoCaptureCallback(byte[] data, int errCode, int fingerQuality, int x, int y, int r) {
        MIS100NativeEvent event = mfs100Event;
        if (event != null)
            event.OnMIS100AutoCaptureCallback(data, errCode, fingerQuality, x, y, r);
    }

    /**
     * Images, templates and details come back through the passed arrays. Most buffers are paired
     * with a size or a length array, as in isoImage with isoImage_size and IsoDetails with
     * IsoDetailsLen, and the Demo_Pv_Data instance is handed to native code whole.
     */
    public static native int MIS100L0AutoCapture(long hDevice, int timeOut, int detectFinger, byte[][] rawImage, int rawOnly,
                                                 byte[][] BitmapImage, int[] bitmap,
                                                 byte[] ISOTemplate, int imgQuality, byte[] ANSITemplate, int imgQuality1,
                                                 byte[] IsoDetails, int[] IsoDetailsLen, byte[] AnsiDetails, int[] AnsiDetailsLen,
                                                 byte[] fingerDirection, int[] fingerDirLen, byte[] wsqImage, byte[] isoImage, int isoImage_size,
                                                 byte[] ansiImage, int ansiImageSize, byte[] ansiminImage, int ansiminImageSize,
                                                 byte[] XMLRawData, int XMLRawDataSize, byte[] XMLImgData, int XMLImgDataSize,
                                                 byte[] XMLTemplateData, int XMLTemplateDataSize, int disableXMLRawData,
                                                 int AutoCapMode, int StopON, Demo_Pv_Data DemoPvData, byte[] CbeffArr, int CbeffSize, byte[] ArrCustomMWISO,
                                                 int CustomMWISOSize);

    /**
     * A shorter capture call. The int[] length, width and height arrays can carry the sizes of
     * what native code writes into the byte buffers.
     */
    public static native int MIS100AutoCapture(long hDevice, int timeOut, int minQuality, byte[] rawImage, byte[] isoTemplate,
                                               int[] isoTemplateLength, byte[] k7Image, int[] k7Width, int[] k7Height);

    public static native String MIS100GetMake(int fd);

    public static native String MIS100GetModel(int fd);

    /**
     * Takes height before width, the reverse of the width, height order used by MIS100Init and
     * MIS100R0Init, so callers must not swap them.
     */
    public static native int MIS100ConvertRawToBmp(long device_handle, byte[] rawData, byte[] bmpData, int height, int width);

    public static native int MIS100R0SetRegParam(byte[] isoData, int regNo, int value);

    /**
     * Takes no handle, unlike the other capture calls.
     */
    public static native void MIS100StopAutoCapture();

    public static native int MIS100ReadBit();

    public static native int MIS100WriteBit(int bit);

    public static native int MIS100ChangeKey(byte[] prevKey, int newKeyLen);

    /**
     * The file is opened in append mode and closed on every call, so each line is flushed before
     * the method returns. A log that can not be written is skipped, so it never stops the caller.
     */
    public static void WriteLogFile(String data) {

        FileWriter f;
        try {
            // The true argument opens the file for append. A missing directory makes the
            // constructor throw FileNotFoundException, an IOException, so the catch below absorbs
            // it.
            f = new FileWriter("/sdcard/MIS100/MIS100SignDataLogs.txt", true);
            f.write(data+"\n");
            f.flush();
            f.close();
        } catch (IOException e) {
        }
    }

    /**
     * This signs the given bytes with the private key stored in AndroidKeyStore under a fixed
     * alias, using SHA256withRSA. The Signature object applies SHA-256 to its input itself, so
     * whatever is passed in is digested again before RSA signing. It returns null when the alias
     * is absent or when any exception is thrown; a log write failure is not one.
     */
    public static byte[] MIS100SignData(byte[] hashdata) {

        // Stays null unless signing completes.
        byte[] signeddata = null;
        try {
            WriteLogFile("MIS100SignData Called");
            // The only key alias looked up. A key stored under any other alias is never used.
            String strAN = "Orwin";

            KeyStore ANDROID_KEY_STORE = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before containsAlias or
            // getEntry. Without this, those calls throw KeyStoreException, and the method would
            // return null.
            ANDROID_KEY_STORE.load(null);

            if (ANDROID_KEY_STORE.containsAlias(strAN)) {
                WriteLogFile("MIS100SignData Aliasname Orwin found");
                // A null protection parameter is passed, since entries in AndroidKeyStore are not
                // password protected.
                KeyStore.Entry DpkEntery = ANDROID_KEY_STORE.getEntry(strAN, null);
                // If the alias holds something other than a private key entry, the cast throws
                // ClassCastException, which the outer catch turns into a null return.
                PrivateKey pk = ((KeyStore.PrivateKeyEntry) DpkEntery).getPrivateKey();
                Signature dsa = Signature.getInstance("SHA256withRSA");
                // initSign must come before update, and update before sign. Calling them out of
                // order throws SignatureException, which also ends in null.
                dsa.initSign(pk);
                dsa.update(hashdata);
                signeddata = dsa.sign();
                // For RSA, this length equals the key's modulus size in bytes, for example 256 for
                // a 2048-bit key.
                WriteLogFile("MIS100SignData signeddata length = " + signeddata.length);
                String x = signeddata.toString();
                WriteLogFile("MIS100SignData signeddata String = " + x);
                return signeddata;

            } else {
                WriteLogFile("Keystore Orwin not found in MIS100SignData Function");
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The only code CheckError maps to 0.
     */
    public static final int MIS100_E_SUCCESS = 0;

    /**
     * The device, parameter and memory failure codes. Each has its own message in CheckError.
     */
    public static final int MIS100_E_NO_DEVICE = -1307;
    public static final int MIS100_E_INVALIDPARAM = -1101;
    public static final int MIS100_E_NULLPARAM = -1121;
    public static final int MIS100_E_MEMORY = -1120;

    /**
     * Of this group, the three EEPROM codes have no case in CheckError, so they report Unknown
     * Error.
     */
    public static final int MIS100_E_CORRUPT_SERIAL = -1314;
    public static final int MIS100_E_EEPROM_DECRYPT_FAILED = -1313;
    public static final int MIS100_E_EEPROM_READ_FAILED = -1315;
    public static final int MIS100_E_EEPROM_DATA_FAILED = -1316;
    public static final int MIS100_E_UNKNOWN_SENSOR = -1142;
    public static final int MIS100_E_LOAD_FIRMWARE_FAILED = -1317;
    public static final int MIS100_E_NOT_INITIALIZED = -1309;
    public static final int MIS100_E_SYNC_PROBLEM = -1139;
    public static final int MIS100_E_OTHER = -1122;
    public static final int MIS100_E_TIMEOUT = -1140;

    public static final int MIS100_E_NOT_GOOD_IMAGE = -1115;
    public static final int MIS100_E_BLANKIMAGE = -1114;
    public static final int MIS100_E_EXTRACTOR_INIT_FAILED = -1116;
    public static final int MIS100_E_FILE_IO = -1117;
    public static final int MIS100_E_BAD_LICENSE = -1129;
    public static final int MIS100_E_BAD_FORMAT = -1132;
    public static final int MIS100_E_BAD_VALUE = -1133;
    public static final int MIS100_E_BAD_TEMPLATE = -1135;
    public static final int MIS100_E_READ_ONLY = -1136;
    public static final int MIS100_E_NOT_DEFINED = -1137;
    public static final int MIS100_E_NULL_TEMPLATE = -1138;
    public static final int MIS100_E_NOT_IMPLEMENTED = -1134;

    public static final int MIS100_E_BAD_QUALITY = -1318;
    public static final int MIS100_E_CAPTURING_STOPPED = -1319;
    public static final int MIS100_E_LATENT_IRIS = -1320;
    public static final int MIS100_E_INVALID_KEY = -1322;
    public static final int MIS100_E_CAPTURING_IN_PROCESS = -1323;
    public static final int MIS100_E_IMPROPER_OR_NO_FINGER_PLACEMENT = -1324;

    /**
     * None of the codes from here to -1333 has a case in CheckError, so each one reports Unknown
     * Error.
     */
    public static final int MIS100_CANNOT_READ_PRIVATE_KEY = -1327;
    public static final int MIS100_E_SHA256_FAILED = -1328;
    public static final int MIS100_E_PRIVATE_KEY_SIGN_FAILED = -1329;
    public static final int MIS100_E_B64_ENCODE_FAILED = -1330;
    public static final int MIS100_PID_XML_FAILED = -1331;
    public static final int MIS100_E_AES_GCM_ENCRYPTION_FAILED = -1332;
    public static final int MIS100_E_RSA_ENCRYPTION_FAILED = -1333;

    /**
     * MIS100_E_USB_ERROR_IO equals -1, the same value CheckError returns for every failure.
     * Passing -1 back into CheckError therefore yields the USB I/O message rather than a generic
     * one.
     */
    public static final int MIS100_E_USB_ERROR_IO = -1;
    public static final int MIS100_E_USB_ERROR_INVALID_PARAM = -2;
    public static final int MIS100_E_USB_ERROR_ACCESS = -3;
    public static final int MIS100_E_USB_ERROR_NO_DEVICE = -4;
    public static final int MIS100_E_USB_ERROR_NOT_FOUND = -5;
    public static final int MIS100_E_USB_ERROR_BUSY = -6;
    public static final int MIS100_E_USB_ERROR_TIMEOUT = -7;
    public static final int MIS100_E_USB_ERROR_OVERFLOW = -8;
    public static final int MIS100_E_USB_ERROR_PIPE = -9;
    public static final int MIS100_E_USB_ERROR_INTERRUPTED = -10;
    public static final int MIS100_E_USB_ERROR_NO_MEM = -11;
    public static final int MIS100_E_USB_ERROR_NOT_SUPPORTED = -12;
    public static final int MIS100_E_USB_OPEN_FAILED = -13;
    public static final int MIS100_E_USB_CLAIM_INTERFACE_FAILED = -14;
    public static final int MIS100_E_USB_LOAD_RAM_FAILED = -15;
    public static final int MIS100_E_USB_ERROR_OTHER = -99;
    /**
     * Package-private, unlike the public codes above, yet CheckError still maps both to messages.
     */
    static final int MIS100_E_UNHANDLEDEXCEPTION = -1000;
    static final int MIS100_E_NOPERMISSION = -1001;

    /**
     * Public and mutable, and rewritten on every CheckError call, so it always holds the message
     * of the most recent call from any thread.
     */
    public static String ErrorString;

    /**
     * Returns 0 only for MIS100_E_SUCCESS and -1 for everything else, leaving the detail in
     * ErrorString. For example, -1140 sets Timeout and returns -1, while 0 leaves None and returns
     * 0.
     */
    public static int CheckError(int retval) {

        // Reset first so a success call does not leave the previous failure's message behind.
        ErrorString = "None";
        switch (retval) {

            case MIS100_E_USB_ERROR_IO:
                ErrorString = "MIS100_E_USB_ERROR_IO";
                return -1;
            case MIS100_E_USB_ERROR_INVALID_PARAM:
                ErrorString = "MIS100_E_USB_ERROR_INVALID_PARAM";
                return -1;
            case MIS100_E_USB_ERROR_ACCESS:
                ErrorString = "MIS100_E_USB_ERROR_ACCESS";
                return -1;
            case MIS100_E_USB_ERROR_NO_DEVICE:
                ErrorString = "MIS100_E_USB_ERROR_NO_DEVICE";
                return -1;
            case MIS100_E_USB_ERROR_NOT_FOUND:
                ErrorString = "MIS100_E_USB_ERROR_NOT_FOUND";
                return -1;
            case MIS100_E_USB_ERROR_BUSY:
                ErrorString = "MIS100_E_USB_ERROR_BUSY";
                return -1;
            case MIS100_E_USB_ERROR_TIMEOUT:
                ErrorString = "MIS100_E_USB_ERROR_TIMEOUT";
                return -1;
            case MIS100_E_USB_ERROR_OVERFLOW:
                ErrorString = "MIS100_E_USB_ERROR_OVERFLOW";
                return -1;
            case MIS100_E_USB_ERROR_PIPE:
                ErrorString = "MIS100_E_USB_ERROR_PIPE";
                return -1;
            case MIS100_E_USB_ERROR_INTERRUPTED:
                ErrorString = "MIS100_E_USB_ERROR_INTERRUPTED";
                return -1;
            case MIS100_E_USB_ERROR_NO_MEM:
                ErrorString = "MIS100_E_USB_ERROR_NO_MEM";
                return -1;
            case MIS100_E_USB_ERROR_NOT_SUPPORTED:
                ErrorString = "MIS100_E_USB_ERROR_NOT_SUPPORTED";
                return -1;
            case MIS100_E_USB_OPEN_FAILED:
                ErrorString = "MIS100_E_USB_OPEN_FAILED";
                return -1;
            case MIS100_E_USB_CLAIM_INTERFACE_FAILED:
                ErrorString = "MIS100_E_USB_CLAIM_INTERFACE_FAILED";
                return -1;
            case MIS100_E_USB_LOAD_RAM_FAILED:
                ErrorString = "MIS100_E_USB_LOAD_RAM_FAILED";
                return -1;
            case MIS100_E_USB_ERROR_OTHER:
                ErrorString = "MIS100_E_USB_ERROR_OTHER";
                return -1;
            // The only case that returns 0. It keeps the None set above.
            case MIS100_E_SUCCESS:
                return 0;
            case MIS100_E_NO_DEVICE:
                ErrorString = "No Device Connected";
                return -1;
            case MIS100_E_INVALIDPARAM:
                ErrorString = "Invalid Parameters";
                return -1;
            case MIS100_E_NULLPARAM:
                ErrorString = "Null Parameters";
                return -1;
            case MIS100_E_MEMORY:
                ErrorString = "Memory allocation failed";
                return -1;
            case MIS100_E_CORRUPT_SERIAL:
                ErrorString = "Serial no currupted";
                return -1;
            case MIS100_E_UNKNOWN_SENSOR:
                ErrorString = "Unknown Sensor";
                return -1;
            case MIS100_E_LOAD_FIRMWARE_FAILED:
                ErrorString = "Firmware failed to load";
                return -1;
            case MIS100_E_NOT_INITIALIZED:
                ErrorString = "Device Not Initialized";
                return -1;
            case MIS100_E_TIMEOUT:
                ErrorString = "Timeout";
                return -1;
            case MIS100_E_OTHER:
                ErrorString = "Other Error";
                return -1;
            case MIS100_E_NOT_GOOD_IMAGE:
                ErrorString = "Input image is not good";
                return -1;
            case MIS100_E_BLANKIMAGE:
                ErrorString = "Image is blank or contains non-recognizable iris";
                return -1;
            case MIS100_E_EXTRACTOR_INIT_FAILED:
                ErrorString = "Extractor Library cannot Initialize";
                return -1;
            case MIS100_E_FILE_IO:
                ErrorString = "Error occured while opening/reading file";
                return -1;
            case MIS100_E_BAD_LICENSE:
                ErrorString = "Provided license is not valid, or no license was found";
                return -1;
            case MIS100_E_BAD_FORMAT:
                ErrorString = "Unsupported Format";
                return -1;
            case MIS100_E_BAD_VALUE:
                ErrorString = "Invalid Value Provided";
                return -1;
            case MIS100_E_BAD_TEMPLATE:
                ErrorString = "Invalide template or unsupported template format";
                return -1;
            case MIS100_E_SYNC_PROBLEM:
                ErrorString = "Sync Problem";
                return -1;
            case MIS100_E_READ_ONLY:
                ErrorString = "Value cannot be modified";
                return -1;
            case MIS100_E_NOT_DEFINED:
                ErrorString = "Value is not defined";
                return -1;
            case MIS100_E_NULL_TEMPLATE:
                ErrorString = "Template is NULL (contains no iris)";
                return -1;
            case MIS100_E_NOT_IMPLEMENTED:
                ErrorString = "Function not implemented";
                return -1;
            case MIS100_E_BAD_QUALITY:
                ErrorString = "Bad Quality iris";
                return -1;
            case MIS100_E_CAPTURING_STOPPED:
                ErrorString = "Capturing stopped";
                return -1;
            case MIS100_E_LATENT_IRIS:
                ErrorString = "latent iris on device";
                return -1;
            case MIS100_E_INVALID_KEY:
                ErrorString = "Invalid Key";
                return -1;
            case MIS100_E_CAPTURING_IN_PROCESS:
                ErrorString = "Capturing in Process";
                return -1;
            case MIS100_E_IMPROPER_OR_NO_FINGER_PLACEMENT:
                ErrorString = "Improper Finger Placement";
                return -1;
            case MIS100_E_UNHANDLEDEXCEPTION:
                ErrorString = "Unhandled exception";
                return -1;
            case MIS100_E_NOPERMISSION:
                ErrorString = "Permission denied";
                return -1;
            // Catches every code without a case, including the unmatched declared codes, such as
            // -1313. Any such code sets Unknown Error and returns -1.
            default:
                ErrorString = "Unknown Error";
                return -1;

        }

    }

    /**
     * The return value of CheckError is discarded. The text travels through the static ErrorString
     * that this call has just set.
     */
    public static String GetErrorMsg(int retval) {
        CheckError(retval);
        return ErrorString;
    }

    /**
     * Every field is package-private and no accessors are shown, so only code in com.rentevan.mis100
     * or native code can set them. An instance is passed to MIS100L0AutoCapture.
     */
    public static class Demo_Pv_Data {
        String demo_lang;
        String pi_ms;
        int pi_mv;
        String pi_name;

        String pi_lname;
        int pi_lmv;

        String pi_gender;
        String pi_dob;
        /**
         * Until some code assigns them, these int fields stay 0 and the String fields stay null.
         */
        int pi_dob_date;
        int pi_dob_month;
        int pi_dob_year;

        String pi_dobt;
        int pi_age;

        String pi_phone;
        String pi_email;

        String pa_ms;
        String pa_co;
        String pa_house;
        String pa_street;
        String pa_lm;
        String pa_loc;
        String pa_vtc;
        String pa_subdist;
        String pa_dist;
        String pa_state;
        String pa_country;
        String pa_pc;
        String pa_po;

        String pfa_ms;
        int pfa_mv;
        String pfa_av;

        String pfa_lav;
        int pfa_lmv;

        String pv_otp;
        String pv_pin;
    }

    /**
     * Has no constructor logic, so a new instance holds null arrays and a zero length until its
     * public fields are assigned.
     */
    public static class AutoCaptureData {
        public byte[] finger_index;
        public int finger_index_len;
        public byte[] data_type;
    }
}
