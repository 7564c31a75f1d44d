/*
 * Stand-in for the fingerprint SDK's exception (written from its callers in this project): an
 * unchecked exception that carries a Type, each Type with its status code. SUCCESS is 0.
 */
package com.pelnofen.trustfinger.sdk;

public class TrustFingerException extends RuntimeException {

	public enum Type {
		SUCCESS(0),
		FAIL(-1),
		INVALID_PARAM_VALUE(-2),
		INVALID_DEVICE_INDEX(-3),
		NOT_ENOUGH_MEMORY(-4),
		API_NOT_SUPPORTED(-5),
		DEVICE_NO_USB_HOST_FEATURE(-10),
		DEVICE_NOT_FOUND(-11),
		DEVICE_NOT_ACCESSIBLE(-12),
		DEVICE_NOT_AUTHORILIZED(-13),
		DEVICE_NOT_CONNECTED(-14),
		DEVICE_NOT_INITIALIZED(-15),
		DEVICE_NOT_OPENED(-16),
		DEVICE_ALREADY_OPENED(-17),
		DEVICE_ALREADY_CLOSED(-18),
		DEVICE_GET_INTERFACE_FAIL(-19),
		DEVICE_GET_ENDPOINT_FAIL(-20),
		DEVICE_GET_CONNECTION_FAIL(-21),
		TRANSFER_CONTROL_ERROR(-30),
		TRANSFER_READ_ERROR(-31),
		TRANSFER_WRITE_ERROR(-32),
		TRANSFER_PACKET_ERROR(-33),
		CAPTURE_FAIL(-40),
		CAPTURE_ERROR(-41),
		FAKE_FINGER(-42),
		INIT_ALGORITHM_ERROR(-50),
		FP_FEATURE_CONVERT_ERROR(-51),
		FP_BAD_IMAGE(-52),
		FP_INVALID_DATA(-53),
		GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER(-54),
		UNKNOW_TYPE(-99);

		private final int code;

		Type(int code) {
			this.code = code;
		}

		public int toCode() {
			return code;
		}

		/** The type of a status code, or null for a code that no type has. */
		public static Type fromCode(int code) {
			for (Type type : values()) {
				if (type.code == code) return type;
			}
			return null;
		}
	}

	private final Type type;

	public TrustFingerException(Type type) {
		super(type + " (" + type.toCode() + ")");
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
