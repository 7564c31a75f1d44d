package com.jalvarel.fingerprint.NXTSensor;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This is an internal immutable class used to encapsulate response for device information command sent to the sensor.<br>
 * <br>
 * 
 * <pre>
 *   typedef struct Host_DeviceInfoMsg {
 *   uint8_t bType;
 *   uint8_t bTypeCommand;  
 *   uint8_t bSequenceNo;
 *   uint8_t Reserved;
 *   uint32_t dLength;
 *   uint32_t dErrors;
 *   
 *   char manufacturerStr[20];      // up to 20 byte manufacturer name
 *   char modelStr[20];             // up to 20 byte model name
 *   uint32_t mcuSerialM0[3];     // M0 Device Signature serial number (12 bytes)
 *   uint32_t asicSerial;         // ASIC serial number
 *   uint8_t  firmwareMajVers;
 *   uint8_t  firmwareMinVers;
 *   uint8_t  firmwareBuild;
 *   char firmwareBuildStr[20];
 *  } T_Host_DeviceInfoMsg;
 * </pre>
 */
public class NXTResponseDeviceInfo {
  byte messageType;
  byte command;
  byte sequence;
  int length;
  int errors;
  String manufacturer;
  String model;
  BigInteger serialNoM0;
  int serialNoASIC;

  short fwMinorVer;
  short fwMajorVer;
  short fwBuildVer;
  String firmwareVer;

  /**
   * Gets the bit field with the errors. A non-zero value implies a failure for this operation.
   *
   * @return the errors
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Gets the manufacturer string.
   *
   * @return the manufacturer
   */
  public String getManufacturer() {
    return manufacturer;
  }

  /**
   * Gets the model string.
   *
   * @return the model
   */
  public String getModel() {
    return model;
  }

  /**
   * Gets the M0 unique serial number.
   *
   * @return the serialNoM0
   */
  public BigInteger getSerialNoM0() {
    return serialNoM0;
  }

  /**
   * Gets the ASIC unique serial number.
   *
   * @return the serialNoASIC
   */
  public long getSerialNoASIC() {
    // Unsigned, as toString shows it: 0x80000000 is returned as 2147483648.
    return serialNoASIC & 0xffffffffL;
  }

  /**
   * Gets the Major software release version number (e.g. '1' from "1.2.10")
   *
   * @return the fwMajorVer
   */
  public short getFwMajorVer() {
    return fwMajorVer;
  }

  /**
   * Gets the Minor software release version number (e.g. '2' from "1.2.10")
   *
   * @return the fwMinorVer
   */
  public short getFwMinorVer() {
    return fwMinorVer;
  }

  /**
   * Gets the Build veersion (e.g. '10' from "1.2.10")
   *
   * @return the fwBuildVer
   */
  public short getFwBuildVer() {
    return fwBuildVer;
  }

  /**
   * Gets the firmware version string, similar to major,minor and build versions.
   *
   * @return the firmwareVer
   */
  public String getFirmwareVer() {
    return firmwareVer;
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
    return "Manufacturer: " + manufacturer + "\nModel: " + model + "\nM0 Serial number: " + serialNoM0
        + "\nASIC Serial number: " + ((serialNoASIC & 0xffffffffL)) + "\nFW version: " + fwMajorVer + "." + fwMinorVer
        + "." + fwBuildVer + " (" + firmwareVer + ")";
  }

  /**
   * Constructor for NXTResponseDeviceInfo.
   *
   * @param deviceInfo
   *          Byte array containing the raw response from the sensor.
   */
  public NXTResponseDeviceInfo(final byte[] deviceInfo) {
    // Expects at least 91 bytes: a 12-byte header, two 20-byte names, 12 M0 serial bytes, 4 ASIC
    // bytes, 3 version bytes and a 20-byte build string. Shorter input throws
    // BufferUnderflowException.
    if (deviceInfo != null) {
      final ByteBuffer responseBuf = ByteBuffer.wrap(deviceInfo);
      // parsing the byte array buffer to extract individual fields
      responseBuf.order(ByteOrder.LITTLE_ENDIAN);
      messageType = responseBuf.get(); // bType
      command = responseBuf.get(); // bTypeCommand
      sequence = responseBuf.get(); // bSequenceNo
      responseBuf.get(); // Reserved
      length = responseBuf.getInt(); // dLength
      errors = responseBuf.getInt();

      // One scratch array is reused; each 20-byte read overwrites it fully before it is converted,
      // so the strings never share leftover bytes.
      final byte[] tmp = new byte[20];
      responseBuf.get(tmp, 0, 20); // Manufacturer String
      // Decoded with the platform default charset and not trimmed, so any NUL padding stays in the
      // string.
      manufacturer = new String(tmp); // convert to String
      responseBuf.get(tmp, 0, 20); // Model Name
      model = new String(tmp); // convert to String

      // Unique Device Serial Number
      final ByteBuffer snBuf = ByteBuffer.allocate(12); // 96bit serial number
      // Each word is read little-endian but written big-endian (the default for allocate), so
      // bytes within a word are reversed relative to the wire while word order is kept.
      snBuf.putInt(responseBuf.getInt());
      snBuf.putInt(responseBuf.getInt());
      snBuf.putInt(responseBuf.getInt());
      // BigInteger reads the 12 bytes as two's complement, so a serial whose top bit is set comes
      // out negative.
      serialNoM0 = new BigInteger(snBuf.array()); // Serial # as a big integer

      // asicSerialM0
      serialNoASIC = responseBuf.getInt(); // Unique ASIC Serial Number

      // Masking gives 0..255: a wire byte 0xC8 yields 200, not -56.
      fwMajorVer = (short) (responseBuf.get() & 0xff); // Firmware major version number
      fwMinorVer = (short) (responseBuf.get() & 0xff); // Firmware minor version number
      fwBuildVer = (short) (responseBuf.get() & 0xff); // Firmware build number

      responseBuf.get(tmp, 0, 20);
      firmwareVer = new String(tmp); // Firmware version as a string
    }
  }
}
