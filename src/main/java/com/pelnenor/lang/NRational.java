/*
 * An immutable pair of ints that is compared field by field with no reduction, so 2/4 and 1/2 are
 * unequal; the denominator is stored as given.
 */
package com.pelnenor.lang;

/**
 * A fraction, such as a frame rate in frames per second.
 */
public final class NRational {

	public final int numerator;
	public final int denominator;

	public NRational(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NRational && ((NRational) obj).numerator == numerator && ((NRational) obj).denominator == denominator;
	}

	@Override
	public int hashCode() {
		// Equal fractions have equal fields, so they always hash alike.
		return numerator * 31 + denominator;
	}

	@Override
	public String toString() {
		return numerator + "/" + denominator;
	}

}
