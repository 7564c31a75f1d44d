package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * This is an internal immutable class used to encapsulate the 'response' message to the sensor authenticate host
 * command. <br>
 * <br>
 * 
 * <pre>
 *  uint8_t     bType;
 *  uint8_t     bTypeCommand;
 *  uint8_t     bSequenceNo;
 *  uint8_t     bResrved;
 *  uint32_t    dLength;
 *  uint32_t    dErrors;
 *  uint8_t     bData[8];
 * </pre>
 */
public class NXTResponseAuth {
  /**
   * Header fields are kept only for parsing; no getter exposes them.
   */
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  byte[] authResponse;

  /**
   * Gets the bitfield containing the errors. A non-zero value implies a failure in the operation.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the 8 bytes containing the authenticate response.
   *
   * @return the authResponse
   */
  public byte[] getAuthResponse() {
    return authResponse;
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
      return "Auth response: " + Arrays.toString(authResponse);
  }

  /**
   * Constructor for NXTResponseAuth.
   *
   * @param rawResponse
   *          Byte array that contains the raw response from the sensor.
   */
  public NXTResponseAuth(final byte[] rawResponse) {
    // A null input leaves every field at its default: errors 0 and authResponse null, so toString
    // reports success and prints "null".
    if (rawResponse != null) {
      // Input must hold at least 20 bytes (12 header bytes plus 8 response bytes); a shorter array
      // makes ByteBuffer throw BufferUnderflowException.
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parsing the byte array buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      authResponse = new byte[8];
      // The same array is returned by getAuthResponse, without copying.
      responseBuf.get(authResponse, 0, 8);
    }
  }
}
