package com.jalvarel.fingerprint.NXTSensor;

/**
 * This class is used to define all NXT custom constants.
 */
public final class NXTSensorConstants {
  /**
   * Supported modes for gaining access to the Sensor.
   */
  public enum UserMode {
    /**
     * Each mode carries only a display label; no protocol value is attached to either constant.
     */
    ADMIN("Administrator"),
    USER("User");

    /**
     * Enum constructors are implicitly private; the modifier only makes that explicit.
     */
    private UserMode(String desc) {
      description = desc;
    }

    /**
     * Returns the label, e.g. "Administrator" for ADMIN.
     */
    public String getDescription() {
      return description;
    }

    /**
     * Set only by the constructor.
     */
    private String description;
  };

  /**
   * Prevents instantiation of this class. All field accesses are static.
   */
  private NXTSensorConstants() {}

  /**
   * Used to hold the event filter for the 'touch' event.
   */
  public static final int EVENT_TOUCH = 0x08;

  /**
   * Threshold where it can be assumed that a finger is present.
   */
  public static final byte FINGER_PRESENT_THRESHOLD = 40;

  /**
   * User LED flash pattern.
   */
  public static final byte USER_BLNK_PATTERN = 0x06;

  /**
   * Diagnostic test identifier for the dead pixel test.
   */
  public static final byte DIAG_TYPE_DEAD_PIXEL = 0x02;

  /**
   * Diagnostic test identifier for the communication test.
   */
  public static final byte DIAG_TYPE_COMM = 0x03;

  /**
   * All zero byte.
   */
  public static final byte ZERO_BYTE = 0;

  /**
   * Sensor's USB VID.
   */
  public static final int SENSOR_VID = 0x298D;

  /**
   * Sensor's USB PID.
   */
  public static final int SENSOR_PID = 0x1010;

  /**
   * Alternative sensor USB PID.
   */
  public static final int SENSOR_PID_2020 = 0x2020;

  /**
   * Maximum number of rows in the sensor.
   */
  public static final int SENSOR_ROWS = 180;

  /**
   * Maximum number of columns in the sensor.
   */
  public static final int SENSOR_COLUMNS = 256;

  /**
   * The Host-Sensor mailbox interrupts with 0x80 set in the message type.
   */
  public static final byte MSG_TYPE_SENSOR = ((byte) 0x80);

  /**
   * Command '0x12' - start a capture command.
   */
  public static final byte CMD_START_CAPTURE = 0x12;

  /**
   * Command '0x13' to retrieve attributes of sensor.
   */
  public static final byte CMD_GET_ATTRIBUTES = 0x13;

  /**
   * Command '0x38' used to get scaled touch information.
   */
  public static final byte CMD_GET_SCALED_TOUCH_INFO = 0x38;

  /**
   * Command '0x07" used to run a sensor diagnostic.
   */
  public static final byte CMD_DIAGNOSTIC = 0x07;

  /**
   * Command '#53' to get application CRC.
   */
  public static final byte CMD_GET_APP_CRC = 0x35;

  /**
   * Command '#25' to authenticate the user.
   */
  public static final byte CMD_AUTHENTICATE_USER = 0x19;

  /**
   * Command '#23' to authenticate sensor.
   */
  public static final byte CMD_AUTHENTICATE_SENSOR = 0x17;

  /**
   * Command '22' to send a challenge to the sensor.
   */
  public static final byte CMD_SEND_CHALLENGE = 0x16;

  /**
   * Command '39' to set plain image.
   */
  public static final byte CMD_SET_PLAIN_IMAGE = 0x27;

  /**
   * Command '#4' to set/enable the stretch mode (IMS_ORIG or IMS_ALT).
   */
  public static final byte CMD_SET_STRETCH_MODE = 0x04;

  /**
   * Command #8 to get the current stretch mode (IMS_ORIG or IMS_ALT).
   */
  public static final byte CMD_GET_STRETCH_MODE = 0x08;

  /**
   * Command #13 to directly control the sensor's LED.
   */
  public static final byte CMD_SHOW_LED_STATE = 0x0D;

  /**
   * Command '#10' to force a software reset of the sensor.
   */
  public static final byte CMD_SOFT_RESET = 0x0A;

  /**
   * Command #5 to set the finger present flag.
   */
  public static final byte CMD_FINGER_PRESENT = 0x05;

  /**
   * With bReqType: request a device reset.
   */
  public static final int CTRL_DEVICE_RESET = 0x01;

  /**
   * Request type (0x41) for reset request.
   */
  public static final int CTRL_DEVICE_RESET_REQ_TYPE = 0x41;

  /**
   * Get status.
   */
  public static final int CTRL_GET_STATUS = 0x02;

  /**
   * Request type (0xC1) for get status.
   */
  public static final int CTRL_GET_STATUS_REQ_TYPE = 0xc1;

  /**
   * Response type value as return from the sensor. Data would contain the image capture data. This is 0x21.
   */
  public static final byte RESPONSE_DATA = (byte) 0x21;

  /**
   * Response type value as return from the sensor. Configuration data is stored here.
   */
  public static final byte RESPONSE_CFG_PARAMS = (byte) 0x25;

  /**
   * Response type value as return from the sensor. A general response for several host commands. Data would contain
   * the information about the current state of the sensor.
   */
  public static final byte RESPONSE_GENERAL_ACK = (byte) 0x22;

  /**
   * Response type value as return from the sensor. Current sensor state.
   */
  public static final byte RESPONSE_STATUS_MSG = (byte) 0x20;

  /**
   * Response type value as return from the sensor. The device information and the firmware version is returned by the
   * data in this structure.
   */
  public static final byte RESPONSE_DEVICE_INFO = (byte) 0x23;

  /**
   * Response type value as return from the sensor. Calibration Data Information Structure is stored here.
   */
  public static final byte RESPONSE_CAL_DATA = (byte) 0x24;

  /**
   * Response type value as return from the sensor. Returned by the sensor to a 'send challenge to sensor' command.
   */
  public static final byte RESPONSE_SENSOR_AUTH = (byte) 0x26;

  /**
   * Response type value as return from the sensor. ASIC data.
   */
  public static final byte RESPONSE_ASIC_DATA = (byte) 0x39;

  /**
   * Response type value as return from the sensor. Finger detection.
   */
  public static final byte RESPONSE_FINGER_DET = (byte) 0x28;

  /**
   * Response type value as return from the sensor. Touch information.
   */
  public static final byte RESPONSE_TOUCH_INFO = (byte) 0x30;

  /**
   * Response type value as return from the sensor. Dynamic PTT.
   */
  public static final byte RESPONSE_DYNAMIC_PTT = (byte) 0x32;

  /**
   * Response type value as return from the sensor. CRC information.
   */
  public static final byte RESPONSE_CRC_INFO = (byte) 0x36;

  /**
   * Response type value as return from the sensor. Scaled touch information.
   */
  public static final byte RESPONSE_TOUCH_INFO_SCALED = (byte) 0x37;

  /**
   * Response type that stores the stretch mode (Stretch mode 0 is IMS_ORIG, any other value is IMS_ALT).
   */
  public static final byte RESPONSE_STRETCH_MODE = (byte) 0x2A;

  /**
   * Response type for sensor diagnostic results.
   */
  public static final byte RESPONSE_SENSOR_DIAG = (byte) 0x29;

  /**
   * Error code returned by sensor to indicate an issue parsing parameters.
   */
  public static final byte ERROR_PARAM_FIELD = (byte) 0x10;

  /**
   * Error code returned by sensor to indicate a parsing error while parsing data. The data length might be mismatched.
   */
  public static final byte ERROR_DATA_LENGTH = (byte) 0x11;

  /**
   * Error code returned by sensor to indicate a parsing error while parsing data.
   */
  public static final byte ERROR_DATA_FIELD = (byte) 0x12;

  /**
   * Error code returned by sensor when an unexpected or unknown command is received.
   */
  public static final byte ERROR_CMD_UNKNOWN = (byte) 0x30;

  /**
   * Error code returned by sensor to indicate invalid operation mode.
   */
  public static final byte ERROR_OP_MODE = (byte) 0x31;

  /**
   * Error code returned by sensor to indicate communication failure.
   */
  public static final byte ERROR_COM = (byte) 0x32;

  /**
   * Error code returned by sensor to indicate a sensor ASIC failure.
   */
  public static final byte ERROR_SENSOR_FAIL = (byte) 0x33;

  /**
   * Error code returned by sensor to indicate DCA error.
   */
  public static final byte ERROR_DCA = (byte) 0x34;

  /**
   * Error code returned by sensor to indicate MCU failure.
   */
  public static final byte ERROR_MCU = (byte) 0x35;

  /**
   * Error code returned by sensor when there's an issue with accessing internal FLASH in the sensor.
   */
  public static final byte ERROR_FLASH = (byte) 0x36;

  /**
   * Error code returned by sensor to indicate an authentication failure.
   */
  public static final byte ERROR_AUTH_FAILURE = (byte) 0x37;

  /**
   * Error code returned by sensor when it fails to calibrate itself.
   */
  public static final byte ERROR_CALIB_FAIL = (byte) 0x38;

  /**
   * Error code indicating a success. Returned when there aren't any errors.
   */
  public static final byte ERROR_NONE = (byte) 0x00;

  /**
   * Sensor returns this status when it's in standby and idle.
   */
  public static final byte STATUS_IDLE = (byte) 0x00;

  /**
   * Sensor returns this status when it's ready to capture data.
   */
  public static final byte STATUS_CAPTURE_READY = (byte) 0x03;

  /**
   * Sensor returns this byte when it's busy, working on a previously issued command.
   */
  public static final byte STATUS_BUSY = (byte) 0x04;

  /**
   * Sensor status indicating that data is ready.
   */
  public static final byte STATUS_DATA_READY = (byte) 0x06;

  /**
   * Sensor sends this value when it's awaiting data.
   */
  public static final byte STATUS_AWAITING_DATA = (byte) 0x07;

  /**
   * Supported stretch modes.
   */
  public enum SensorStretchMode {
    /**
     * NXTResponseStretchMode maps wire value 0 to IMS_ORIG and any non-zero value to IMS_ALT; a
     * third mode would need that mapping changed too.
     */
    IMS_ORIG("Original IMS"),
    IMS_ALT("Alternative IMS");

    private SensorStretchMode(String desc) {
      description = desc;
    }

    /**
     * Used by NXTResponseStretchMode.toString for display.
     */
    public String getDescription() {
      return description;
    }

    private String description;
  };

  /**
   * Sensor readout mode - partial or full.
   */
  public enum SensorReadoutType {
    /**
     * A plain enum with no attached value or description.
     */
    FULL, PARTIAL
  }

  /**
   * The size of NXTResponseGeneralAck in number of bytes.
   */
  public static final int SIZE_GENERAL_ACK = 16;

  /**
   * The size of the general message header in number of bytes.
   */
  public static final int SIZE_GENERAL_STRUCT = 8;

  /**
   * Return the image (fingerprint data) row-by-row. Used with the 'capture' command.
   */
  public static final byte SCAN_DIR_ROW = (byte) 0x01;

  /**
   * Return the image (fingerprint data) column-by-column. Used with the 'capture' command.
   */
  public static final byte SCAN_DIR_COL = (byte) 0x00;
}
