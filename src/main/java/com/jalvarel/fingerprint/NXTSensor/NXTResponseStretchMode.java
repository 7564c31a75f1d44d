package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate the 'response' message to the sensor getStretchMode host
 * command. The fields tracked by this class are as follows:<br>
 * <br>
 * <pre>
 * uint8_t bType;
 * uint8_t bTypeCommand;
 * uint8_t bSequenceNo;
 * uint8_t Reserved;
 * uint32_t dLength;
 * uint32_t dErrors;
 * 
 * uint16_t stretchMode;
 * </pre>
 */
public class NXTResponseStretchMode {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  NXTSensorConstants.SensorStretchMode stretchMode;

  /**
   * Gets the bitfield with the errors. A non-zero value indicates a failure in the requested operation.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the stretch mode (can be either IMS_ORIG or IMS_ALT).
   *
   * @return the stretchMode
   */
  public NXTSensorConstants.SensorStretchMode getStretchMode() {
    return stretchMode;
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
      return "Stretch mode: " + stretchMode.getDescription();
  }

  /**
   * Constructor for NXTResponseStretchMode.
   *
   * @param rawResponse
   *          Byte array containing the response from the sensor.
   */
  public NXTResponseStretchMode(final byte[] rawResponse) {
    // Needs 14 bytes: the 12-byte header plus the 2-byte mode; fewer throws
    // BufferUnderflowException. A null input leaves stretchMode null.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte array buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      // One reserved byte keeps dLength at offset 4 and dErrors at offset 8, as in the other
      // responses.
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      // getShort reads the little-endian uint16 mode; 0 maps to IMS_ORIG and every other value,
      // including those read as negative when bit 15 is set, maps to IMS_ALT.
      stretchMode = responseBuf.getShort() == 0 ? NXTSensorConstants.SensorStretchMode.IMS_ORIG
          : NXTSensorConstants.SensorStretchMode.IMS_ALT;
    }
  }
}
