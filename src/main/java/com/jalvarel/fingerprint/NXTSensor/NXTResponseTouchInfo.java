package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class contains information returned by the sensor for the 'getScaledTouchInfo' command:<br>
 * <br>
 * <pre>
 * typedef struct Host_ScaledTouchInfo {     
 *   uint8_t bType;
 *   uint8_t bTypeCommand;  
 *   uint8_t bSequenceNo;
 *   uint8_t Reserved [5];
 *   uint32_t dErrors;
 *   uint16_t  bScaledTouchDelta;         
 * }  T_Host_ScaledTouchInfo;
 * </pre>
 */
public class NXTResponseTouchInfo {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  /**
   * Held in an int so the full 0..65535 range fits.
   */
  int scaledTouchDelta;

  /**
   * Gets the bitfield with the errors. A non-zero value indicates the request command failed.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the scaled touch delta.
   *
   * @return the scaledTouchDelta
   */
  public int getScaledTouchDelta() {
    return scaledTouchDelta;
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
      return "Scaled Touch Delta: " + scaledTouchDelta;

  }

  /**
   * Constructor for NXTResponseTouchInfo.
   *
   * @param rawResponse
   *          Byte array containing raw response from the sensor.
   */
  public NXTResponseTouchInfo(final byte[] rawResponse) {
    // Needs 14 bytes; fewer throws BufferUnderflowException.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte array to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      // The layout lists Reserved[5]; this byte plus the 4-byte length read below cover those five
      // bytes, so dErrors sits at offset 8.
      responseBuf.get(); // reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      // The mask keeps the uint16 unsigned in an int: 0xFFFF gives 65535, not -1.
      scaledTouchDelta = responseBuf.getShort() & 0xffff; // bScaledTouchDelta
    }
  }

}
