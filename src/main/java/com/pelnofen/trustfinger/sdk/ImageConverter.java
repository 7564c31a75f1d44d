/*
 * Converts fingerprint images between formats. It decodes WSQ through WSQlib into an RGB_565
 * bitmap, expands 8-bit gray raw data into an ARGB_8888 bitmap, and compresses a bitmap to JPEG in
 * memory. Each converter reports bad input through checkError, which turns a nonzero code into a
 * TrustFingerException. An unmapped code falls back to UNKNOW_TYPE and prints a message naming the
 * calling method, found through a stack depth computed once at class load.
 */
package com.pelnofen.trustfinger.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cognaxon.WSQlib;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** The ImageConverter class is used to handle image converting: WSQ to bitmap,
 * raw to bitmap and bitmap to JPEG.
 */
public class ImageConverter {

    /**
     * Index into getStackTrace() used by getCallerMethodName and checkError; both fall back to "?"
     * when the trace is shorter.
     */
    private static final int callerDepth;

    // Depth of this class's frame in the stack trace, used to name the caller in log messages.
    static {
        int depth = 0;
        // Counts frames up to and including the first frame of this class, so the index points one
        // frame past it; if no frame matches, depth ends at the trace length.
        for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
            ++depth;
            if (el.getClassName().equals(ImageConverter.class.getName())) break;
        }
        callerDepth = depth;
    }

    private static Bitmap wsqToBitmap(byte[] wsqData) throws TrustFingerException {
        if (wsqData == null || wsqData.length <= 0) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        // WSQ_decode_stream fills this array; only indices 0 and 1 are read, as width and height.
        int[] width_height = new int[3];
        byte[] grayRawData = WSQlib.WSQ_decode_stream(wsqData, width_height);
        int width = width_height[0];
        int height = width_height[1];       
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        if (bitmap != null) {
            int x = 0;
            int y = 0;
            // Fills pixels row by row: when x reaches width it wraps to 0 and y advances, so with
            // width 4 the fifth byte lands at (0,1); & 0xFF makes bytes unsigned, so -1 becomes
            // 255.
            for (int i = 0; i < grayRawData.length; i++) {
                bitmap.setPixel(x++, y, Color.rgb(grayRawData[i] & 0xFF, grayRawData[i] & 0xFF, grayRawData[i] & 0xFF));
                if (x == width) {
                    x = 0;
                    y++;
                }
            }
        }

        return bitmap;
    }

    private static Bitmap rawToBitmap(byte[] rawData, int width, int height) throws TrustFingerException {
        if (rawData == null || width <= 0 || height <= 0) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        // Expands each gray byte into an opaque four-byte pixel.
        byte[] argbBuf = new byte[rawData.length * 4];
        for (int i = 0; i < rawData.length; ++i) {
            argbBuf[i * 4 + 0] = rawData[i];
            argbBuf[i * 4 + 1] = rawData[i];
            argbBuf[i * 4 + 2] = rawData[i];
            argbBuf[i * 4 + 3] = (byte) 0xFF;
        }
        // copyPixelsFromBuffer needs a buffer covering the whole bitmap, so rawData must hold
        // width*height bytes, e.g. 4x2 needs 8 bytes, expanded to 32.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argbBuf));

        return bitmap;
    }

    private static byte[] bitmapToJpeg(Bitmap bitmap) throws TrustFingerException {
        if (bitmap == null) checkError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    private static String getCallerMethodName() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        return (elements.length > callerDepth) ? elements[callerDepth].getMethodName() : "?";
    }

    private static void log(String message) {
        System.out.println(message);
    }

    private static void checkError(TrustFingerError error) throws TrustFingerException {
        // A zero code returns normally.
        if (error.code != 0) {
            TrustFingerException.Type type = TrustFingerException.Type.fromCode(error.code);
            // fromCode gives null for codes with no mapped type.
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
}
