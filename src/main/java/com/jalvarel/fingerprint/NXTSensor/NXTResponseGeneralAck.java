package com.jalvarel.fingerprint.NXTSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate the 'general acknowledgment' response for a variety of
 * commands sent to the sensor.<br>
 * <br>
 * 
 * <pre>
 *   uint8_t bType;
 *   uint8_t bTypeCommand;
 *   uint8_t bSequenceNo;
 *   uint8_t bResrved;
 *   uint32_t dLength;
 *   uint32_t dErrors;
 *   uint32_t dData;
 * </pre>
 */
public class NXTResponseGeneralAck {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  int sensorStatus;

  /**
   * Gets the bitfield containing errors. A non-zero value implies a failure in the operation.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the current status of the sensor, which is one of 'NXTSensorConstants.STATUS_*'.
   *
   * @return the sensorStatus
   */
  public int getSensorStatus() {
    // Compare against the STATUS_* byte constants; all are below 0x80, so they match this int
    // directly when its upper bytes are zero.
    return sensorStatus;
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
      return "Command succeeded" + "\nSensor status: " + NXTSensorManager.getSensorStatusDescription((byte) sensorStatus);
  }

  /**
   * Constructor for NXTResponseGeneralAck.
   *
   * @param rawResponse
   *          Byte array that contains the raw response from the sensor.
   */
  public NXTResponseGeneralAck(final byte[] rawResponse) {
    // Needs 16 bytes (SIZE_GENERAL_ACK): the 12-byte header plus the 4-byte dData; fewer throws
    // BufferUnderflowException.
    if (rawResponse != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(rawResponse);
      // parse the byte buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt(); // dErrors
      // Kept as a full int; toString casts it to byte, so only the low 8 bits are described, e.g.
      // 0x103 shows as status 0x03.
      sensorStatus = responseBuf.getInt(); // dData - sensor's current status
    }
  }
}
