package com.jalvarel.fingerprint.NXTSensor;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * This is an internal immutable class used to hold the raw sensor data.
 */
public final class NXTResponseFingerPrint {
  /**
   * Allocated up front, so a null input or an unknown scan direction leaves a 180x256 image of
   * zeros.
   */
  private byte[][] fingerPrint = new byte[NXTSensorConstants.SENSOR_ROWS][NXTSensorConstants.SENSOR_COLUMNS];

  /**
   * The raw fingerprint data returned by the sensor.
   *
   * @return a 2D representation of the fingerprint.
   */
  public byte[][] getFingerprintData() {
    // Returns the internal array, not a copy.
    return fingerPrint;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "RAW Fingerpring data (" + NXTSensorConstants.SENSOR_ROWS + "x" + NXTSensorConstants.SENSOR_COLUMNS +
        ")\n" + Arrays.deepToString(fingerPrint);
  }

  /**
   * Constructor for NXTResponseFingerPrint.
   *
   * @param rawResponse
   *          Byte array containing the raw response from the sensor. The size of this array needs to be
   *          'NXTSensorConstants.SENSOR_ROWS * NXTSensorConstants.SENSOR_COLUMNS'
   * @param scanDirection
   *          Scan direction - row / column scan. Refer to NXTSensorConstants.SCAN_DIR_* for possible values.
   */
  public NXTResponseFingerPrint(final byte[] rawResponse, final byte scanDirection) {
    // Needs 46080 (180*256) bytes; fewer throws BufferUnderflowException, extra bytes are ignored.
    if (rawResponse != null) {
      // depending on the 'scanDirection', populate the two-dimensional array 'fingerPrint' with the image data
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      if (scanDirection == NXTSensorConstants.SCAN_DIR_ROW) {
        for (int i = 0; i < NXTSensorConstants.SENSOR_ROWS; i++)
          responseBuf.get(fingerPrint[i], 0, NXTSensorConstants.SENSOR_COLUMNS);
      } else if (scanDirection == NXTSensorConstants.SCAN_DIR_COL) {
        // Column scan: each run of 180 bytes fills one column from row 0 down.
        for (int col = 0; col < NXTSensorConstants.SENSOR_COLUMNS; col++) {
          for (int row = 0; row < NXTSensorConstants.SENSOR_ROWS; row++)
            fingerPrint[row][col] = responseBuf.get();
        }
      }
    }
  }

  /**
   * Return an integer array with the image data, where the grayscale values are converted to RGB values.
   *
   * @return an integer array with RGB values
   */
  public int[] getFingerPrintInRGB() {
    final IntBuffer buf = IntBuffer.allocate(NXTSensorConstants.SENSOR_ROWS * NXTSensorConstants.SENSOR_COLUMNS);
    int grey = 0;

    // Columns are walked from last to first with rows inside, so the output is rotated:
    // fingerPrint[row][col] lands at index (255 - col) * 180 + row, e.g. [0][255] at 0 and
    // [0][254] at 180.
    for (int col = NXTSensorConstants.SENSOR_COLUMNS - 1; col >= 0; col--) {
      for (int row = 0; row < NXTSensorConstants.SENSOR_ROWS; row++) {
        // treat the byte as unsigned to get a 0-255 grey value
        grey = fingerPrint[row][col] & 0xFF;
        // Color.rgb sets alpha to 255, so every pixel is opaque grey.
        buf.put(Color.rgb(grey, grey, grey));

      }
    }
    return buf.array();

  }
}
