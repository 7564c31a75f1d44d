package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate the 'response' message to the sensor getCRC host command. The
 * fields tracked by this class are as follows:<br>
 * <br>
 * <pre>
 * uint8_t bType;
 * uint8_t bTypeCommand;
 * uint8_t bSequenceNo;
 * uint8_t Reserved [5];
 * uint32_t dErrors;
 * uint32_t dCRCComputed;
 * uint32_t dCRCEncoded;
 * </pre>
 */
public class NXTResponseCRCInfo {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  long crcComputed;
  long crcEncoded;

  /**
   * Gets the bit field containing the errors. A non-zero value indicates failure for the request command.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the computed crc value.
   *
   * @return the crcComputed
   */
  public long getCrcComputed() {
    return crcComputed;
  }

  /**
   * Gets the stored crc value.
   *
   * @return the crcEncoded
   */
  public long getCrcEncoded() {
    return crcEncoded;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    if (errors != 0)
      return "Error: " + NXTSensorManager.getErrorDescription(errors);
    else
      return "CRC Computed: " + Long.toHexString(crcComputed) + "\nCRC Encoded: " + Long.toHexString(crcEncoded);
  }

  /**
   * Constructor for NXTResponseCRCInfo.
   *
   * @param rawResponse
   *          Byte array that contains the raw response from the sensor.
   */
  public NXTResponseCRCInfo(final byte[] rawResponse) {
    // Needs at least 20 bytes: the 8-byte header, dErrors, then the two CRC words; fewer throws
    // BufferUnderflowException.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte array buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get();
      command = responseBuf.get();
      sequence = responseBuf.get();
      // The layout shows Reserved[5]; this single byte plus the 4-byte length read below consume
      // the same five bytes, so dErrors starts at offset 8.
      responseBuf.get();
      length = responseBuf.getInt();
      errors = responseBuf.getInt(); // Errors
      // The mask keeps the 32-bit CRC unsigned: a raw int of -1 (0xFFFFFFFF) becomes 4294967295
      // rather than a negative long.
      crcComputed = responseBuf.getInt() & 0xffffffffL; // computed CRC
      crcEncoded = responseBuf.getInt() & 0xffffffffL; // stored CRC
    }
  }
}
