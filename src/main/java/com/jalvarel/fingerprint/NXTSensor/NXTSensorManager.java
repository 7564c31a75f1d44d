package com.jalvarel.fingerprint.NXTSensor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Drives the sensor over USB: it finds the device, asks for permission, claims interface 0, and
 * exchanges fixed-layout command frames on the bulk endpoints.
 */
public final class NXTSensorManager
{
    private static final String TAG = NXTSensorManager.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.jalvarel.fingerprint.USB_PERMISSION";
    /**
     * Timeout in milliseconds for each bulk transfer; the capture data reads use twice this.
     */
    public static final int REQUEST_TIMEOUT = 1000; /* Default FP sensor response timeout */
    public static final int FINGER_AWAIT_DEFAULT_TIMEOUT = 1000; /* Default timeout while waiting for a finger */
    public static final int FINGER_PRESENT_POLL_RATE = 500;

    private Context mContext;
    private boolean mConnected; /* Connection status flag */
    private UsbManager mUsbManager;
    private UsbDevice mSensor;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mBulkInEndpoint;
    private UsbEndpoint mBulkOutEndpoint;
    private SensorConnectionCallback mConnCallback; /* Callback for sensor connect/disconnect */
    private PendingIntent mPermissionIntent; /* Intent for broadcasting USB events */
    /* Fixed 8-byte command messages */
    private static final byte[] SCALED_TOUCH_INFO_MSG = new byte[]
            {NXTSensorConstants.MSG_TYPE_SENSOR, NXTSensorConstants.CMD_GET_SCALED_TOUCH_INFO, 0x01, 0x00, 0x08, 0x00, 0x00, 0x00};
    private static final byte[] SENSOR_RESET_MSG = new byte[]
            {NXTSensorConstants.MSG_TYPE_SENSOR, NXTSensorConstants.CMD_SOFT_RESET, 0x02, 0x00, 0x08, 0x00, 0x00, 0x00};
    /**
     * Kept at 0 or 1 by registerReceiver and unregReceiver, so calling connect() repeatedly
     * registers the receiver only once.
     */
    private byte mReceiversCount = 0; /* Since there should be only one broadcast receiver */

    public NXTSensorManager(Context context)
    {
        mContext = context;
        mUsbManager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

        // The callback is taken from the context only when the context implements
        // SensorConnectionCallback; otherwise connection changes go unreported.
        if (mContext instanceof SensorConnectionCallback) /* If the context implements the callback */
        {
            mConnCallback = (SensorConnectionCallback)mContext;
        }
        else
        {
            mConnCallback = null; /* No callback implemented */
        }
    }

    /**
     * Maps the error byte of a sensor response to text. Unknown codes are printed in decimal, so
     * 0x39 gives "Unknown error code: 57".
     */
    public static String getErrorDescription(int errorCode)
    {
        switch (errorCode)
        {
            case NXTSensorConstants.ERROR_NONE:
                return "NO ERRORS OCCURED";

            case NXTSensorConstants.ERROR_CMD_UNKNOWN:
                return "Unknown command";

            case NXTSensorConstants.ERROR_COM:
                return "Communications error";

            case NXTSensorConstants.ERROR_SENSOR_FAIL:
                return "Sensor H/W failure";

            case NXTSensorConstants.ERROR_OP_MODE:
                return "Conditions of use are not satisfied";

            case NXTSensorConstants.ERROR_AUTH_FAILURE:
                return "User authentication error";

            case NXTSensorConstants.ERROR_CALIB_FAIL:
                return "Device is not calibrated or has failed";

            case NXTSensorConstants.ERROR_PARAM_FIELD:
                return "Error in parameter fields";

            case NXTSensorConstants.ERROR_DATA_LENGTH:
                return "Data length error";

            case NXTSensorConstants.ERROR_DATA_FIELD:
                return "Error in data field";

            case NXTSensorConstants.ERROR_DCA:
                return "DCA internal error";

            case NXTSensorConstants.ERROR_MCU:
                return "MCU internal error";

            case NXTSensorConstants.ERROR_FLASH:
                return "MCU/FLASH internal error";

            default:
                return "Unknown error code: "+errorCode;
        }
    }

    /**
     * These status codes match the ones startCapture expects: 0 before capture, 3 after
     * FP_CAPTURE, and 6 before each data packet.
     */
    public static String getSensorStatusDescription(byte statusCode)
    {
        switch (statusCode)
        {
            case NXTSensorConstants.STATUS_IDLE:
                return "IDLE";
            case NXTSensorConstants.STATUS_CAPTURE_READY:
                return "CAPTURE READY";
            case NXTSensorConstants.STATUS_BUSY:
                return "BUSY";
            case NXTSensorConstants.STATUS_DATA_READY:
                return "FP DATA READY";
            case NXTSensorConstants.STATUS_AWAITING_DATA:
                return "AWAITING DATA";
            default:
                return "UNKNOWN";
        }
    }

    public synchronized void connect()
    {
        // The permission result arrives as a broadcast, so the receiver has to be registered
        // before requestPermission is called. Otherwise the grant would be missed.
        registerReceiver(); /* Intent needs to be registered before requesting permission */

        mSensor = findFPSensorDevice();
        if (mSensor != null) /* If sensor is found */
        {
            mUsbManager.requestPermission(mSensor, mPermissionIntent);
        }
        else /* No device found */
        {
            // When no sensor is found the callback reports false, and the receiver stays
            // registered until unregReceiver or terminateConnection runs.
            if (mConnCallback != null) /* If connection callback implemented */
            {
                mConnCallback.onConnectionStatusChanged(false); /* Notify disconnected by default */
            }
        }
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public synchronized void unregReceiver()
    {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded by the count.
        if (mReceiversCount >= 1) /* Only un-register if at least one was registered */
        {
            mContext.unregisterReceiver(mUsbReceiver); /* Un-register the receiver */
            Log.i(TAG, "unregistered USB permission receiver");
            mReceiversCount--;
        }
    }

    public synchronized void registerReceiver()
    {
        /* Chose to register a new BroadcastReceiver here rather than
         * doing it in the constructor for better manageability */
        if (mReceiversCount == 0)
        {
            /* Create the permission intent, but don't do any USB permission work
             * here; mutable, so that the system can add the device and the answer,
             * with an explicit package, as Android 14 requires of a mutable one */
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            /* Create an intent filter to only catch USB permission intents,
             * then register filter with the actual receiver */
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
            // an app targeting Android 14 must say.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, filter);
            }
            Log.i(TAG, "Registered USB permission receiver");
            mReceiversCount++;
        }
    }

    public NXTResponseTouchInfo getScaledTouchInfo()
            throws NXTException, NXTResponseException
    {
        /* First send the TOUCH_INFO command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, SCALED_TOUCH_INFO_MSG, SCALED_TOUCH_INFO_MSG.length, REQUEST_TIMEOUT)
                < 0) /* Theoretically negative values should never be returned */
        {
            throw new NXTException("Failed sending TOUCH_INFO command");
        }

        /* If command was successful, then read in the sensor response */
        byte[] inBytes = new byte[32];   /* TOUCH_INFO responses are 32bytes long */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        // A short read is not detected. Any bytes the sensor did not send remain zero, and only
        // byte 1, the response type, is checked.
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT)
                < 0)
        {
            throw new NXTResponseException("No response to GET_SCALED_TOUCH_INFO command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_TOUCH_INFO_SCALED) /* (0x37 = NXT_TOUCH_INFO) */
        {
            throw new NXTResponseException("TOUCH_INFO response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseTouchInfo(inBytes); /* 32b FP sensor data response loaded, return object */
    }

    public NXTResponseDeviceInfo getAttributes()
            throws NXTException, NXTResponseException
    {
        // Every command frame starts with the same 8-byte header: 0x80, command, step index,
        // sequence, then the frame size as a little-endian int. Here that gives 80 13 03 00 08 00
        // 00 00.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_GET_ATTRIBUTES); /* (NXT_GET_ATTRIBUTES) */
        buf.put((byte)0x03); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(8); /* Frame bytes size */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT)
                < 0) /* Theoretically negative values should never be returned */
        {
            throw new NXTException("Failed sending GET_ATTRIBUTES command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[92];   /* DEVICE_ATTRIBUTES array is 92 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT)
                < 0)
        {
            throw new NXTResponseException("No response to GET_ATTRIBUTES command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_DEVICE_INFO) /* (0x23 = NXT_DEVICE_ATTRIBUTES) */
        {
            throw new NXTResponseException("DEVICE_INFO response expected, instead got "+
                                         Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseDeviceInfo(inBytes);
    }

    private NXTResponseDiagnostic runDeadPixelDiagnostic(byte deadThreshold, boolean includeFFPixels, byte numberOfScans)
            throws NXTException, NXTResponseException
    {
        // 12-byte frame: the 8-byte header plus four parameter bytes (test id, threshold, FF flag,
        // scan count).
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_DIAGNOSTIC); /* (NXT_DIAGNOSTICS) */
        buf.put((byte)0x04); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(12); /* Frame bytes size */
        buf.put(NXTSensorConstants.DIAG_TYPE_DEAD_PIXEL); /* Test ID (dead pixel) */
        buf.put(deadThreshold);
        buf.put((byte)(includeFFPixels ? 1 : 0)); /* True/False */
        buf.put(numberOfScans);

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending DEAD PIXEL DIAGNOSTIC command");
        }

        try
        {
            // The sensor gets 7 seconds to run the scans before the response is read. If the sleep
            // is interrupted, the read goes ahead early.
            TimeUnit.SECONDS.sleep(7l);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        /* If command was successful, then read in the sensor response */
        byte[] inBytes = new byte[16];   /* Dead pixel test response is 16bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        {
            throw new NXTResponseException("No response to DEAD PIXEL DIAGNOSTIC command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_SENSOR_DIAG) /* (0x29 = NXT_DIAGNOSTICS_RESPONSE) */
        {
            throw new NXTResponseException("DIAGNOSTIC response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseDiagnostic(inBytes); /* Return diagnostic response */
    }

    private NXTResponseDiagnostic runCommunicationDiagnostic(byte sourceId, byte frameSeq)
            throws NXTException, NXTResponseException
    {
        // Same 12-byte diagnostic frame as the dead-pixel test, but with test id 0x03 and the
        // caller's source id and frame sequence.
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_DIAGNOSTIC); /* (NXT_DIAGNOSTICS) */
        buf.put((byte)0x05); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(12); /* Frame bytes size */
        buf.put(NXTSensorConstants.DIAG_TYPE_COMM); /* Test ID (communications) */
        buf.put(sourceId);
        buf.put(frameSeq);
        buf.put((byte)0x00); /* Always 0x00 */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending DIAGNOSTIC command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[16];   /* DIAGNOSTIC response is 16bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        {
            throw new NXTResponseException("No response to DIAGNOSTIC command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_SENSOR_DIAG) /* (0x29 = NXT_DIAGNOSTICS_RESPONSE) */
        {
            throw new NXTResponseException("DIAGNOSTIC response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseDiagnostic(inBytes); /* Return diagnostic response */
    }

    public void softResetSensor()
            throws NXTException
    {
        if (mConnection.bulkTransfer(mBulkOutEndpoint, SENSOR_RESET_MSG, SENSOR_RESET_MSG.length, REQUEST_TIMEOUT)
                < 0) /* Theoretically negative values should never be returned */
        {
            throw new NXTException("Failed sending SOFT_RESET command");
        }
    }

    public boolean isFingerPresent()
            throws NXTException, NXTResponseException
    {
        NXTResponseTouchInfo response = getScaledTouchInfo();

        // The threshold is inclusive: a delta of exactly 40 counts as a finger.
        if (response.scaledTouchDelta >= NXTSensorConstants.FINGER_PRESENT_THRESHOLD) /* Finger present */
        {
            return true;
        }
        return false;
    }

    public byte getSensorStatus()
            throws NXTException
    {
        byte[] status = new byte[8];
        Arrays.fill(status, (byte)0);
        // The request type is 0xC1: device-to-host, vendor request, interface recipient. It reads
        // 8 bytes with request 0x02, and only the first byte, the status code, is used.
        if (mConnection.controlTransfer(NXTSensorConstants.CTRL_GET_STATUS_REQ_TYPE,
                                    NXTSensorConstants.CTRL_GET_STATUS, 0x0, 0x0000, status, status.length, REQUEST_TIMEOUT) < 0)
        {
            throw new NXTException("Failed sending GET_STATUS command");
        }
        return status[0];
    }

    /**
     * Sends FP_CAPTURE at once, without waiting for a finger. It requires a connected, idle sensor
     * and a SENSOR_STATUS ack with no errors and status 3.
     */
    public NXTResponseFingerPrint startCapture(NXTSensorConstants.SensorReadoutType format)
            throws NXTException, NXTResponseException
    {
        if (!mConnected)
        {
            throw new NXTException("Sensor is not connected");
        }
        int sensorStatus = getSensorStatus();
        if (sensorStatus != NXTSensorConstants.STATUS_IDLE)
        {
            throw new NXTException("Sensor is not idle; Status code="+sensorStatus);
        }
        /* Build 32b FP_CAPTURE command message */
        ByteBuffer outBuffer = ByteBuffer.allocate(32);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);
        outBuffer.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        outBuffer.put(NXTSensorConstants.CMD_START_CAPTURE); /* (NXT_FP_CAPTURE) */
        outBuffer.put((byte)0x06); /* Increasing processing steps index */
        outBuffer.put((byte)0x00); /* NXT frame sequence */
        outBuffer.putInt(32); /* Frame bytes size */
        outBuffer.put((byte)0x04); /* Readout format */
        byte[] readoutFormat = new byte[16];
        Arrays.fill(readoutFormat, (byte)0);
        // The enum ordinal is sent as the wire value, so reordering SensorReadoutType constants
        // changes what the sensor receives.
        readoutFormat[0] = (byte) format.ordinal();
        outBuffer.put(readoutFormat);
        outBuffer.put(new byte[]{0x00, 0x00, 0x00}); /* Reserved bytes */
        outBuffer.putInt(0);
        byte[] outBytes = outBuffer.array();

        int bytesSent = mConnection.bulkTransfer(mBulkOutEndpoint, outBytes, outBytes.length, REQUEST_TIMEOUT);
        if (bytesSent < 0) /* Theoretically negative values should never be returned */
        {
            throw new NXTException("FP_CAPTURE: Failed sending START_CAPTURE command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[32];   /* SENSOR_STATUS response is 32bytes */
        int bytesReceived = mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT);
        if (bytesReceived < 0)
        {
            throw new NXTResponseException("FP_CAPTURE: No response to START_CAPTURE command");
        }
        // This ack is 32 bytes; the other SENSOR_STATUS acks in this class are read into 16-byte
        // buffers.
        if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) /* (0x20 = NXT_SENSOR_STATUS) */
        {
            throw new NXTResponseException("FP_CAPTURE: SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }

        NXTResponseGeneralAck statusMsg = new NXTResponseGeneralAck(inBytes);
        if (statusMsg.errors != 0)
        {
            throw new NXTException("FP_CAPTURE: SENSOR_STATUS error:\n"+getErrorDescription(statusMsg.errors));
        }
        else if (statusMsg.sensorStatus != NXTSensorConstants.STATUS_CAPTURE_READY) /* CAPTURE READY = 3 */
        {
            throw new NXTException("FP_CAPTURE: CAPTURE_READY status expected, got:"+
                                    statusMsg.sensorStatus);
        }
        byte[] sensorDataBuffer = new byte[4096];
        // The capacity of 46080 bytes caps the whole image: if the packets' data add up to more,
        // put() throws BufferOverflowException. The full backing array is returned, so any bytes
        // past the received data stay zero.
        ByteBuffer fingerData = ByteBuffer.allocate(46080); /* Allocate buffer * max packets */
        NXTResponseSensorData resp;

        // Every packet needs status 6 (FP DATA READY) before it is read, and the loop ends only
        // when a packet reports moreData == 0. Each read may wait REQUEST_TIMEOUT*2, i.e. 2000 ms.
        do
        {
            sensorStatus = getSensorStatus(); /* Assume finger present, ready to receive data */
            if (sensorStatus != NXTSensorConstants.STATUS_DATA_READY) /* Not FP data ready */
            {
                throw new NXTException("FP_CAPTURE: Not ready to receive data, status="+sensorStatus);
            }
            Arrays.fill(sensorDataBuffer, (byte)0x0); /* Fill the input buffer with zeros */
            bytesReceived = mConnection.bulkTransfer(mBulkInEndpoint, sensorDataBuffer,
                    sensorDataBuffer.length, REQUEST_TIMEOUT*2);
            if (bytesReceived < 0)
            {
                throw new NXTResponseException("FP_CAPTURE: Received no FP data");
            }
            if (sensorDataBuffer[1] != NXTSensorConstants.RESPONSE_DATA)
            {
                throw new NXTResponseException("FP_CAPTURE: SENSOR_DATA response expected, instead got "+
                        Integer.toHexString(sensorDataBuffer[1]&0xff));
            }
            resp = new NXTResponseSensorData(sensorDataBuffer);
            fingerData.put(resp.data);
        }
        while (resp.moreData != 0);

        return new NXTResponseFingerPrint(fingerData.array(), resp.getScanDir());
    }

    /**
     * timeoutMS == 0 captures at once, a negative value polls until a finger appears, and a
     * positive value polls for at least one second before resetting and failing.
     */
    public NXTResponseFingerPrint startCapture(int timeoutMS, NXTSensorConstants.SensorReadoutType format)
            throws NXTException, NXTResponseException
    {
        if (!mConnected)
        {
            throw new NXTException("Sensor is not connected");
        }
        int sensorStatus = getSensorStatus();
        if (sensorStatus != NXTSensorConstants.STATUS_IDLE)
        {
            throw new NXTException("Sensor is not idle; Status code="+sensorStatus);
        }
        if (timeoutMS == 0)
        {
            return startCapture(format);
        }

        // A positive timeout below one second is raised to 1000 ms. Zero was handled above, and
        // negative values are left alone because they mean wait forever.
        if (timeoutMS < 1000 && timeoutMS > 0)
        {
            timeoutMS = 1000; /* Too low a value */
        }
        int timeAwaiting = 0;
        boolean fingerPresent = false;

        /* If timeoutMS < 0 then await finger indefinitely */
        /* If timeoutMS > 0 then await finger for timeoutMS ms */
        if (timeoutMS < 0)
        {
            while (!isFingerPresent()) { try { TimeUnit.MILLISECONDS.sleep(FINGER_PRESENT_POLL_RATE); } catch (InterruptedException ex) { ex.printStackTrace(); } }
        }
        else if (timeoutMS > 0)
        {
            // timeAwaiting counts only sleep time, not the touch-info transfers. With a 1000 ms
            // timeout and a 500 ms poll the sensor is queried three times: at 0, 500 and 1000
            // counted ms.
            while (!(fingerPresent = isFingerPresent()) && (timeAwaiting < timeoutMS))
            {
                try
                { // Wait FINGER_PRESENT_POLL_RATE milliseconds, add the wait time to the timer
                    TimeUnit.MILLISECONDS.sleep(FINGER_PRESENT_POLL_RATE); timeAwaiting += FINGER_PRESENT_POLL_RATE;
                }
                catch (InterruptedException ex) { ex.printStackTrace(); }
            }
        }
        // On timeout the sensor gets a soft reset before the exception. A negative timeout never
        // reaches this branch, and neither does the zero case, which returned earlier.
        if (timeoutMS > 0 && !fingerPresent)
        {
            softResetSensor(); /* If waiting was interrupted after timeoutMS, then reset the sensor */
            throw new NXTException("Finger await timeout");
        }
        // startCapture(format) checks the connection and the idle status again before it sends
        // FP_CAPTURE.
        return startCapture(format); /* If finger is present, or timeout condition was never satisfied */
    }

    public NXTResponseGeneralAck showLEDState(boolean blinkEnable)
            throws NXTException, NXTResponseException
    {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_SHOW_LED_STATE); /* (NXT_SHOW_LED_STATE) */
        buf.put((byte)0x07); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(12); /* Frame bytes size */

        byte blinkState = (byte)(blinkEnable ? 1 : 0);

        // The first byte turns blinking on (1) or off (0); the remaining three bytes are sent as
        // given.
        byte[] ledStates = new byte[] {blinkState, NXTSensorConstants.USER_BLNK_PATTERN, 0x00, 0x0};
        buf.put(ledStates);

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending SHOW_LED_STATE command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[32];   /* SHOW_LED_STATE response is 32 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        {
            throw new NXTResponseException("No response to SHOW_LED_STATE command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) /* (0x20 = NXT_SENSOR_STATUS) */
        {
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseGeneralAck(inBytes);
    }

    public NXTResponseCRCInfo getAppCRC()
            throws NXTException, NXTResponseException
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_GET_APP_CRC); /* (NXT_GET_APP_CRC) */
        buf.put((byte)0x08); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(8); /* Frame bytes size */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending GET_APP_CRC command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[20];   /* CRC info response is 20 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to GET_APP_CRC command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_CRC_INFO) //(0x36 = NXT_CRC_INFO)
        { throw new NXTResponseException("CRC_INFO response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseCRCInfo(inBytes); /* Return CRC info object received from sensor */
    }

    public NXTResponseGeneralAck sendChallenge(byte[] challenge)
            throws NXTException, NXTResponseException
    {
        // The challenge must be exactly 8 bytes; null or any other length is rejected before
        // anything is sent.
        if (challenge == null || challenge.length != 8)
        {
            throw new NXTException("SEND_CHALLENGE: incorrect challenge parameter size");
        }
        // An 8-byte header plus the 8-byte challenge makes the 16 bytes written into the size
        // field.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_SEND_CHALLENGE); /* (NXT_SEND_CHALLENGE) */
        buf.put((byte)0x09); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(16); /* Frame bytes size */
        buf.put(challenge);

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending SEND_CHALLENGE command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[16];   /* SEND CHALLENGE response is 16 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to SEND_CHALLENGE command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) // (0x20 = NXT_SENSOR_STATUS)
        { throw new NXTResponseException("SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseGeneralAck(inBytes); /* Return general ack object received from sensor */
    }

    public NXTResponseGeneralAck setPlainImage()
            throws NXTException, NXTResponseException
    {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_SET_PLAIN_IMAGE); /* (NXT_SET_PLAIN_IMAGE) */
        buf.put((byte)0x0A); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(12); /* Frame bytes size */
        // 12-byte frame: the 8-byte header, the enable flag, and three reserved zero bytes.
        buf.put((byte)0x01); /* Plain-image enabled setting */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        {
            throw new NXTException("Failed sending SET_PLAIN_IMAGE command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[16];   /* SET_PLAIN_IMAGE response is 16 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT)
                < 0)
        {
            throw new NXTResponseException("No response to SET_PLAIN_IMAGE command");
        }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) /* (0x20 = NXT_SENSOR_STATUS) */
        {
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseGeneralAck(inBytes); /* Return general ack object received from sensor */
    }

    public NXTResponseGeneralAck setStretchMode(NXTSensorConstants.SensorStretchMode mode)
            throws NXTException, NXTResponseException
    {
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_SET_STRETCH_MODE); /* (SET_STRETCH_MODE) */
        buf.put((byte)0x0B); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(12); /* Frame bytes size */
        // The stretch mode goes out as its enum ordinal, so the order of SensorStretchMode
        // constants is part of the protocol.
        buf.put((byte)mode.ordinal()); /* Stretch mode */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending SET_STRETCH_MODE command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[16];   /* SET_STRETCH response is 16 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to SET_STRETCH_MODE command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) // (0x20 = NXT_SENSOR_STATUS)
        {
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseGeneralAck(inBytes); /* Return general ack object received from sensor */
    }

    public NXTResponseStretchMode getStretchMode()
            throws NXTException, NXTResponseException
    {
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_GET_STRETCH_MODE); /* (NXT_GET_STRETCH_MODE) */
        buf.put((byte)0x0C); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(8); /* Frame bytes size */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending GET_STRETCH_MODE command");
        } /* If command was successful, then read in the sensor response */
        byte[] inBytes = new byte[16];   /* STRETCH MODE response is 16 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to GET_STRETCH_MODE command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STRETCH_MODE) // (0x2A = NXT_STRETCH_MODE)
        {
            throw new NXTResponseException("STRETCH_MODE response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseStretchMode(inBytes); /* Return STRETCH MODE object */
    }

    private NXTResponseGeneralAck authenticateUser(NXTSensorConstants.UserMode userMode, byte[] authCode)
            throws NXTException, NXTResponseException
    {
        // The auth code must be exactly 8 bytes; null or any other length is rejected before
        // anything is sent.
        if (authCode == null || authCode.length != 8)
        {
            throw new NXTException("AUTH_USER: incorrect authCode parameter size");
        }
        ByteBuffer buf = ByteBuffer.allocate(20);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_AUTHENTICATE_USER); /* (NXT_AUTH_USER) */
        buf.put((byte)0x0D); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(20); /* Frame bytes size */
        // The user mode goes out as its enum ordinal, so the order of UserMode constants matters
        // here.
        buf.put((byte) userMode.ordinal()); /* User auth mode */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put((byte)0x00); /* Reserved byte */
        buf.put(authCode); /* Authentication code to be verified on sensor */

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending AUTH_USER command");
        } /* If command was successful, then read in the sensor response */

        byte[] inBytes = new byte[16];   /* AUTH USER response is 16 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to AUTH_USER command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_STATUS_MSG) // (0x20 = NXT_SENSOR_STATUS)
        {
            throw new NXTResponseException("SENSOR_STATUS response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseGeneralAck(inBytes); /* Return general ack object received from sensor */
    }

    private NXTResponseAuth authenticateSensor(byte[] challenge)
            throws NXTException, NXTResponseException
    {
        if (challenge == null || challenge.length != 8)
        {
            throw new NXTException("AUTH_SENSOR: incorrect challenge parameter size");
        }
        // An 8-byte header plus the 8-byte challenge gives 16 bytes.
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(NXTSensorConstants.MSG_TYPE_SENSOR); /* Add header start byte */
        buf.put(NXTSensorConstants.CMD_AUTHENTICATE_SENSOR); /* (NXT_AUTH_SENSOR) */
        buf.put((byte)0x0E); /* Increasing processing steps index */
        buf.put((byte)0x00); /* NXT frame sequence */
        buf.putInt(16); /* Frame bytes size */
        buf.put(challenge);

        /* Send the NXTransfer command */
        if (mConnection.bulkTransfer(mBulkOutEndpoint, buf.array(), buf.array().length, REQUEST_TIMEOUT) < 0)
        { /* Theoretically negative values should never be returned */
            throw new NXTException("Failed sending AUTH_SENSOR command");
        } /* If command was successful, then read in the sensor response */

        /* NOTE: AUTH SENSOR RESPONSE DOES NOT HAVE THE SIMILAR FORMAT OF OTHER NEXT ECP ECHO RESPONSES,
         * INSTEAD IT IS OF THE FORM
         * [2b REQUEST TYPE][2b OPERATION SEQUENCE #]
         * [4b TOTAL BYTES SIZE OF RETURN]
         * [4b AUTHENTICATION RESULT]
         * [8b AUTHENTICATION RESPONSE] */

        byte[] inBytes = new byte[20];   /* AUTH SENSOR response is 20 bytes */
        Arrays.fill(inBytes, (byte)0x0); /* Fill the input buffer with zeros */
        if (mConnection.bulkTransfer(mBulkInEndpoint, inBytes, inBytes.length, REQUEST_TIMEOUT) < 0)
        { throw new NXTResponseException("No response to AUTH_SENSOR command"); }
        else if (inBytes[1] != NXTSensorConstants.RESPONSE_SENSOR_AUTH) // (0x26 = NXT_SENSOR_AUTHENTICATION)
        {
            throw new NXTResponseException("SENSOR_AUTH response expected, instead got "+
                                    Integer.toHexString(inBytes[1]&0xff));
        }
        return new NXTResponseAuth(inBytes); /* Return sensor auth object received from sensor */
    }

    /**
     * Returns an empty string when no sensor has been found.
     */
    public String getDeviceUSBInfo()
    {
        StringBuilder info = new StringBuilder();
        if (mSensor != null)
        {
            int interfaceCount = mSensor.getInterfaceCount();
            info.append("NEXT Biometrics sensor\nInterface count: " + interfaceCount);
            UsbInterface intf = null;
            UsbEndpoint endp = null;
            for (int i = 0; i < interfaceCount; i++)
            {
                intf = mSensor.getInterface(i);
                int endpointCount = intf.getEndpointCount();
                info.append("\n\n\tINTERFACE #"+i);
                for (int j = 0; j < endpointCount; j++)
                {
                    endp = intf.getEndpoint(j);
                    info.append("\n\t\tENDPOINT #"+j);
                    switch (endp.getType())
                    {
                        case UsbConstants.USB_ENDPOINT_XFER_BULK:
                            info.append("\n\t\t\tTYPE = BULK");
                            break;
                        case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                            info.append("\n\t\t\tTYPE = CONTROL");
                            break;
                        case UsbConstants.USB_ENDPOINT_XFER_INT:
                            info.append("\n\t\t\tTYPE = INTERRUPT");
                            break;
                        default:
                            info.append("\n\t\t\tTYPE = UNKNOWN");
                            break;
                    }
                    switch (endp.getDirection())
                    {
                        case UsbConstants.USB_DIR_IN:
                            info.append("\n\t\t\tDIR = INBOUND");
                            break;
                        case UsbConstants.USB_DIR_OUT:
                            info.append("\n\t\t\tDIR = OUTBOUND");
                            break;
                        default:
                            info.append("\n\t\t\tDIR = UNKNOWN");
                            break;
                    }
                }
            }
        }
        return info.toString();
    }

    private boolean connectToSensor()
    {
        UsbEndpoint endp;
        /* The Sensor has one interface */
        mInterface = mSensor.getInterface(0);
        if (mInterface != null)
        {
            int epCount = mInterface.getEndpointCount(); /* There are 2 endpoints for this interface */
            endp = null; /* Temp variable for endpoint */
            for (int i = 0; i < epCount; i++)
            {
                endp = mInterface.getEndpoint(i);

                // Any bulk endpoint that is not IN is taken as OUT. If there are several of one
                // direction, the last one found is used.
                if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) /* Only BULK endpoints used */
                {
                    if (endp.getDirection() == UsbConstants.USB_DIR_IN)
                    {
                        mBulkInEndpoint = endp;
                    }
                    else
                    {
                        mBulkOutEndpoint = endp;
                    }
                }
            }

            /* Open a connection to this device */
            mConnection = mUsbManager.openDevice(mSensor);
            // If openDevice fails, this returns false without showing a toast.
            if (mConnection == null)
            {
                return false;
            }

            /* Claim exclusive access to the interface, forcing off any
             * active kernel driver */
            boolean connected = mConnection.claimInterface(mInterface,
                    true);
            if (!connected)
            {
                Toast.makeText(mContext, "Failed to establish FP Sensor "+
                                "connection", Toast.LENGTH_SHORT).show();
                mConnection.close();
            }
            return connected;
        }
        return false;
    }

    private UsbDevice findFPSensorDevice()
    {
        /* Get a HashMap of all of the currently connected USB devices on device interface */
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values())
        {
            // The device is matched on vendor id 10637 with either product id, and the first match
            // in the map wins.
            if (((device.getProductId() == NXTSensorConstants.SENSOR_PID) || (device.getProductId() == NXTSensorConstants.SENSOR_PID_2020)) &&
                    device.getVendorId() == NXTSensorConstants.SENSOR_VID)
            { /* Once Vendor and Product are found the method will stop looking and return the device */
                return device;
            }
        }
        return null;
    }

    public void terminateConnection()
    {
        // The receiver is unregistered first. The USB teardown then runs only while mConnected is
        // true, and it clears the fields so a later connect() starts from scratch.
        unregReceiver();
        if (mSensor != null && mConnection != null)
        {
            if (mConnected)
            {
                mConnection.releaseInterface(mInterface);
                mConnection.close();
                mConnected = false;
                mSensor = null;
                mConnection = null;
                mBulkInEndpoint = null;
                mBulkOutEndpoint = null;
                Log.i(TAG, "FP Sensor connection terminated, interface released");
            }
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action))
            {
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing EXTRA_PERMISSION_GRANTED counts as denied. If permission is
                    // granted but no device extra is present, nothing happens and the callback is
                    // not called.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null)
                        {
                            // mConnected is true only after the interface is claimed. startCapture
                            // refuses to run until then.
                            mConnected = connectToSensor();
                            if (mConnCallback != null) /* If connection callback implemented */
                            {
                                mConnCallback.onConnectionStatusChanged(mConnected);
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Permission denied for device "+device);
                        Toast.makeText(mContext, "Device access permisison denied",
                                Toast.LENGTH_SHORT).show();
                        if (mConnCallback != null) /* If connection callback implemented */
                        {
                            mConnCallback.onConnectionStatusChanged(false);
                        }
                    }
                }
            }
        }
    };

    public interface SensorConnectionCallback
    {
        void onConnectionStatusChanged(boolean connected);
    }
}
