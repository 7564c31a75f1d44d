package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate the 'response' message to the sensor data host command:<br>
 * <br>
 * <pre>
 *  typedef struct Host_SensorData {
 *  uint8_t     bType;
 *  uint8_t     bTypeCommand;  
 *  uint8_t     bSequenceNo;
 *  uint8_t     bResrved1;
 *  uint32_t    dLength;
 *  uint32_t    dErrors;
 *  uint8_t     bMoreToCome;   
 *  uint8_t     bHiPrecision;    
 *  uint8_t     bGrayscale;      
 *  uint8_t     bReserved;
 *  uint32_t    dRow;
 *  uint32_t    dColumn;
 *  uint8_t     bScanDir;
 *  uint8_t     bVlidRows;
 *  uint8_t     bFormat;
 *  uint8_t     bEncoding;
 *  uint8_t     bData[512];
 * }  T_Host_SensorData;
 * </pre>
 */
public class NXTResponseSensorData {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  byte moreData;
  int row;
  int column;
  byte scanDir;
  byte[] data;

  /**
   * Gets the bit field containing the errors from the request command. A non-zero value indicates failure.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Indicates whether additional data packets are coming from the sensor.
   *
   * @return true, if more data is coming from the sensor
   */
  public boolean getMoreData() {
    // Only the exact value 1 means more packets; any other non-zero byte reads as false.
    if (moreData == 1)
      return true;
    else
      return false;
  }

  /**
   * Gets the row number.
   *
   * @return the row
   */
  public int getRow() {
    return row;
  }

  /**
   * Gets the column number.
   *
   * @return the column
   */
  public int getColumn() {
    return column;
  }

  /**
   * Gets the direction of the scan - row or column scan.
   *
   * @return the scanDir
   */
  public byte getScanDir() {
    return scanDir;
  }

  /**
   * Gets the sensor data.
   *
   * @return the sensor data
   */
  public byte[] getData() {
    // Returned without copying.
    return data;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Any scanDir other than 0x01 prints as COLUMN.
    if (errors != 0)
      return "Error: " + NXTSensorManager.getErrorDescription(errors);
    else
      return "More data coming: " + (moreData == 1 ? "YES" : "NO") + "\nRow: " + row + "\nColumn: " + column
          + "\nScan Direction: " + (scanDir == NXTSensorConstants.SCAN_DIR_ROW ? "ROW" : "COLUMN");
  }

  /**
   * Constructor for NXTResponseSensorData.
   *
   * @param rawResponse
   *          Byte array containing the raw data packet from the sensor.
   */
  public NXTResponseSensorData(final byte[] rawResponse) {
    // The fixed fields end after bEncoding at offset 28; dLength must be at least 28, or the array
    // size computed below is negative and Java throws NegativeArraySizeException.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      moreData = responseBuf.get(); // bMoreToCome
      responseBuf.get(); // bHiprecisionReq
      responseBuf.get(); // bGrayScale
      responseBuf.get(); // reserved
      row = responseBuf.getInt(); // dRow
      column = responseBuf.getInt(); // dColumn
      // bData starts at 28, after bVlidRows, bFormat and bEncoding; the copy takes dLength - 28
      // bytes, e.g. dLength 540 gives 512 bytes, so the input must hold at least dLength bytes.
      scanDir = responseBuf.get(); // bScanDir
      responseBuf.position(responseBuf.position() + 3); // bVlidRows, bFormat, bEncoding

      // extract the sensor data from the buffer
      data = new byte[length - responseBuf.position()]; // byte
      // array
      responseBuf.get(data, 0, length - responseBuf.position());
    }
  }
}
