/*
 * Pairs each finger position with its numeric code, maps codes back through NTypes.getEnum, and
 * splits a multi-finger position into the single fingers it covers. Code 0 is UNKNOWN, 1 to 10 are
 * single fingers, and the higher codes name sets of two to four fingers.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

/**
 * Finger positions: single fingers by their standard codes, then sets of fingers.
 */
public enum NFPosition implements NEnum {
	UNKNOWN(0),
	RIGHT_THUMB(1),
	RIGHT_INDEX_FINGER(2),
	RIGHT_MIDDLE_FINGER(3),
	RIGHT_RING_FINGER(4),
	RIGHT_LITTLE_FINGER(5),
	LEFT_THUMB(6),
	LEFT_INDEX_FINGER(7),
	LEFT_MIDDLE_FINGER(8),
	LEFT_RING_FINGER(9),
	LEFT_LITTLE_FINGER(10),
	/**
	 * Codes 13 to 50 name sets; getAvailableParts gives their single fingers.
	 */
	PLAIN_RIGHT_FOUR_FINGERS(13),
	PLAIN_LEFT_FOUR_FINGERS(14),
	PLAIN_THUMBS(15),
	UNKNOWN_TWO_FINGERS(20),
	UNKNOWN_THREE_FINGERS(21),
	UNKNOWN_FOUR_FINGERS(22),
	RIGHT_INDEX_MIDDLE_FINGERS(40),
	RIGHT_MIDDLE_RING_FINGERS(41),
	RIGHT_RING_LITTLE_FINGERS(42),
	LEFT_INDEX_MIDDLE_FINGERS(43),
	LEFT_MIDDLE_RING_FINGERS(44),
	LEFT_RING_LITTLE_FINGERS(45),
	RIGHT_INDEX_LEFT_INDEX_FINGERS(46),
	RIGHT_INDEX_MIDDLE_RING_FINGERS(47),
	RIGHT_MIDDLE_RING_LITTLE_FINGERS(48),
	LEFT_INDEX_MIDDLE_RING_FINGERS(49),
	LEFT_MIDDLE_RING_LITTLE_FINGERS(50);

	private final int value;

	NFPosition(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NFPosition get(int value) {
		return NTypes.getEnum(NFPosition.class, value);
	}

	/**
	 * The fingers this position is made of (one UNKNOWN per finger of an unknown set, the position
	 * itself for one finger), less those listed as missing (each entry removes one part).
	 */
	public NFPosition[] getAvailableParts(NFPosition[] missingPositions) {
		NFPosition[] parts;
		// Each set maps to its fingers in the order listed, which is the order of the returned
		// array.
		switch (this) {
		case PLAIN_RIGHT_FOUR_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case PLAIN_LEFT_FOUR_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER, LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		case PLAIN_THUMBS: parts = new NFPosition[] {RIGHT_THUMB, LEFT_THUMB}; break;
		// Unknown sets give one UNKNOWN per finger, so each UNKNOWN in missingPositions removes
		// just one of them: UNKNOWN_THREE_FINGERS less [UNKNOWN] leaves two UNKNOWN entries.
		case UNKNOWN_TWO_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN}; break;
		case UNKNOWN_THREE_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN, UNKNOWN}; break;
		case UNKNOWN_FOUR_FINGERS: parts = new NFPosition[] {UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN}; break;
		case RIGHT_INDEX_MIDDLE_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER}; break;
		case RIGHT_MIDDLE_RING_FINGERS: parts = new NFPosition[] {RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER}; break;
		case RIGHT_RING_LITTLE_FINGERS: parts = new NFPosition[] {RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case LEFT_INDEX_MIDDLE_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER}; break;
		case LEFT_MIDDLE_RING_FINGERS: parts = new NFPosition[] {LEFT_MIDDLE_FINGER, LEFT_RING_FINGER}; break;
		case LEFT_RING_LITTLE_FINGERS: parts = new NFPosition[] {LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		case RIGHT_INDEX_LEFT_INDEX_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, LEFT_INDEX_FINGER}; break;
		case RIGHT_INDEX_MIDDLE_RING_FINGERS: parts = new NFPosition[] {RIGHT_INDEX_FINGER, RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER}; break;
		case RIGHT_MIDDLE_RING_LITTLE_FINGERS: parts = new NFPosition[] {RIGHT_MIDDLE_FINGER, RIGHT_RING_FINGER, RIGHT_LITTLE_FINGER}; break;
		case LEFT_INDEX_MIDDLE_RING_FINGERS: parts = new NFPosition[] {LEFT_INDEX_FINGER, LEFT_MIDDLE_FINGER, LEFT_RING_FINGER}; break;
		case LEFT_MIDDLE_RING_LITTLE_FINGERS: parts = new NFPosition[] {LEFT_MIDDLE_FINGER, LEFT_RING_FINGER, LEFT_LITTLE_FINGER}; break;
		// Single fingers and UNKNOWN have themselves as their only part, so RIGHT_THUMB gives
		// [RIGHT_THUMB].
		default: parts = new NFPosition[] {this}; break;
		}
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and its
		// remove would throw UnsupportedOperationException.
		java.util.List<NFPosition> available = new java.util.ArrayList<NFPosition>(java.util.Arrays.asList(parts));
		// A null array removes nothing and returns every part.
		if (missingPositions != null) {
			for (NFPosition missing : missingPositions) {
				// remove(Object) drops only the first equal entry and ignores positions not in the
				// list: PLAIN_RIGHT_FOUR_FINGERS less [RIGHT_RING_FINGER, LEFT_THUMB] gives index,
				// middle and little.
				available.remove(missing);
			}
		}
		// Empty when every part is missing, e.g. PLAIN_THUMBS less both thumbs.
		return available.toArray(new NFPosition[available.size()]);
	}
}
