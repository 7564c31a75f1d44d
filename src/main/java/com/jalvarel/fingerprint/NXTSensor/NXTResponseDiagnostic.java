package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate the 'response' message to the sensor diagnostic host command.
 * The fields tracked by this class are as follows:<br>
 * <br>
 * 
 * <pre>
 *   uint8_t   bType;
 *   uint8_t   bTypeCommand;
 *   uint8_t   bSequenceNo;
 *   uint8_t   bResrved;
 *   uint32_t  dLength;
 *   uint32_t  dErrors;
 *   uint8_t   bParam1;
 *   uint8_t   bParam2;
 * </pre>
 */
public class NXTResponseDiagnostic {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  byte param1;
  byte param2;

  /**
   * Gets the bit field containing the errors.
   *
   * @return the errors
   */
  public int getErrors() {
    // Only 0 means success; toString switches to the error description for any other value.
    return errors;
  }

  /**
   * Gets the param1 value.
   *
   * @return the param1
   */
  public byte getParam1() {
    return param1;
  }

  /**
   * Gets the param2 value.
   *
   * @return the param2
   */
  public byte getParam2() {
    return param2;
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
      return "Parameter 1: " + param1 + "\nParameter 2: " + param2;
  }

  /**
   * Constructor for NXTResponseDiagnostic.
   *
   * @param rawResponse
   *          Byte array that contains the raw response from the sensor.
   */
  public NXTResponseDiagnostic(final byte[] rawResponse) {
    // Reads 14 bytes: the 12-byte header, then bParam1 and bParam2; a shorter array throws
    // BufferUnderflowException. A null input leaves errors and both params at 0.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte array buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      // Params stay signed Java bytes, so a wire value 0xFF is returned and printed as -1; mask
      // with 0xFF for 0..255.
      param1 = responseBuf.get();
      param2 = responseBuf.get();
    }
  }
}
