package com.jalvarel.fingerprint.NXTSensor;

/**
 * Thrown when the response from the sensor is invalid/unexpected
 */
public class NXTResponseException extends NXTException {

  /**
	 * A generated serial version UID added to satisfy the Java compiler.
	 */
	private static final long serialVersionUID = -3755484616053167338L;

  /**
   * Default constructor for NXTResponseException.
   */
  public NXTResponseException() {
    // No message is set; getMessage() returns null.
    super();
  }

  /**
   * NXTResponseException constructor accepting a string parameter.
   *
   * @param msg
   *          Message describing this exception.
   */
  public NXTResponseException(final String msg) {
    // Extends NXTException, so a handler catching NXTException also receives response errors.
    super(msg);
  }
}
