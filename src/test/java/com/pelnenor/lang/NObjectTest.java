/*
 * Checks the object-model rules the runtime rests on. These cover reference counting and handle
 * lookup, the mapping of Java exceptions to native error codes, enum bit values and sets, and
 * parameter bags parsed from property strings. They also cover how object and enum arrays move
 * references and counts through a native buffer. Each test builds its own objects and shares no
 * state.
 */
package com.pelnenor.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.media.NMediaType;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import org.junit.Test;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The rules of the object model that the runtime and the tables rest on.
 */
public class NObjectTest {

	@Test
	public void referencesKeepAnObjectUntilTheLastIsReleased() {
		NPropertyBag bag = new NPropertyBag();
		HNObject handle = bag.getHandle();
		// Adds a reference beyond the object's own, so the object outlives the disposes that
		// follow until its count runs out.
		NObject.ref(handle);
		bag.dispose();
		bag.dispose();
		assertEquals(1, NObject.getRefCount(handle));
		// While the handle is alive, fromHandle returns the same Java object rather than a new
		// wrapper.
		assertSame(bag, NObject.fromHandle(handle, NPropertyBag.class));
		bag.dispose();
		assertFalse(NObject.isAlive(handle));
		try {
			// A handle that is no longer alive is refused with IllegalArgumentException, while a
			// null handle gives null.
			NObject.fromHandle(handle, NPropertyBag.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertNull(NObject.fromHandle(null, NPropertyBag.class));
	}

	@Test
	public void errorsCrossAsNegativeCodes() {
		// check passes non-negative codes through unchanged.
		assertEquals(5, NResult.check(5));
		assertEquals(NError.N_E_ARGUMENT_NULL, NError.setLast(new NullPointerException()));
		assertEquals(NError.N_E_NOT_SUPPORTED, NResult.setLastError(new UnsupportedOperationException()));
		// A negative vendor code is kept as is; a positive one is replaced by N_E_EXTERNAL_ERROR.
		assertEquals(-90, NError.setLast(new ExternalException(-90, 7, "vendor", null)));
		assertEquals(NError.N_E_EXTERNAL_ERROR, NError.setLast(new ExternalException(536870916, "positive vendor code")));
		IOException checked = new IOException("checked");
		try {
			// A checked exception is stored by setLast and rethrown as the same instance by check.
			NResult.check(NError.setLast(checked));
			fail();
		} catch (Exception e) {
			assertSame(checked, e);
		}
		try {
			// The code is shown in the message of the IllegalStateException.
			NResult.check(-1);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Native call failed with code -1", e.getMessage());
		}
	}

	@Test
	public void enumSetsAndValues() {
		// A set becomes the OR of its members' values, and getSet turns the bits back into the
		// set; an empty set gives 0.
		int value = NTypes.getValue(EnumSet.of(NDeviceType.CAMERA, NDeviceType.IRIS_SCANNER));
		assertEquals(NDeviceType.CAMERA.getValue() | NDeviceType.IRIS_SCANNER.getValue(), value);
		assertEquals(EnumSet.of(NDeviceType.CAMERA, NDeviceType.IRIS_SCANNER), NDeviceType.getSet(value));
		assertEquals(0, NTypes.getValue(EnumSet.noneOf(NDeviceType.class)));
		assertEquals(NMediaType.VIDEO, NTypes.getEnum(NMediaType.VIDEO.getValue(), NTypes.getEnumMap(NMediaType.class)));
		try {
			// A value with no matching constant is refused.
			NBiometricStatus.get(-5);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(NBiometricStatus.SPOOF_DETECTED.isFinal());
		assertFalse(NBiometricStatus.TOO_NORTH.isFinal());
		// 1230000 / 10000 = 123.
		assertEquals(123, NTypes.toDuration(1230000));
	}

	@Test
	public void parameterBagsConvertStringsAndFallBackToDefaults() {
		NValue defaultType = NValue.fromClass(NMediaType.class, NMediaType.AUDIO, EnumSet.noneOf(NAttribute.class));
		// MediaType is required with an AUDIO default; Flags is an optional Integer with no
		// default.
		NParameterDescriptor[] descriptors = {
			new NCustomParameterDescriptor("MediaType", NType.toNativeType(NMediaType.class, null, false), EnumSet.noneOf(NAttribute.class), null,
					defaultType, null, null, null, null),
			new NCustomParameterDescriptor("Flags", NType.toNativeType(Integer.class, null, false), EnumSet.of(NAttribute.OPTIONAL), null, null,
					null, null, null, null)};
		NParameterBag bag = new NParameterBag(descriptors);
		assertEquals(NMediaType.AUDIO, bag.get("MediaType"));
		// With true, names match case-insensitively, "0x10" parses as 16 and the unknown Other is
		// ignored. With false, it is refused.
		bag.apply(NPropertyBag.parse("mediatype=video; Flags=0x10; Other=1"), true);
		assertEquals(NMediaType.VIDEO, bag.get("MediaType"));
		assertEquals(16, bag.get("flags"));
		try {
			bag.apply(NPropertyBag.parse("Other=1"), false);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unknown parameter Other", e.getMessage());
		}
		try {
			// A value that names no constant is refused with the parameter name in the message.
			bag.apply(NPropertyBag.parse("MediaType=Smell"), true);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid MediaType value Smell", e.getMessage());
		}
		assertNull(NValue.fromClass(String.class, null, null));
	}

	@Test
	public void objectArraysHandTheirReferencesOn() {
		NPropertyBag a = new NPropertyBag();
		NPropertyBag b = new NPropertyBag();
		NObjectArray<NPropertyBag> array = new NObjectArray<NPropertyBag>(NPropertyBag.class, new NPropertyBag[] {a, b});
		// The array holds its own reference, raising each count to 2.
		assertEquals(2, NObject.getRefCount(a.getHandle()));
		PointerByReference rArray = new PointerByReference();
		IntByReference rCount = new IntByReference();
		// detach hands the buffer and count out, so disposing the array afterwards leaves the
		// counts at 2.
		array.detach(rArray, rCount);
		array.dispose();
		assertEquals(2, NObject.getRefCount(a.getHandle()));

		NObjectArray<NPropertyBag> taken = new NObjectArray<NPropertyBag>(NPropertyBag.class, rArray.getValue(), rCount.getValue());
		// The count stays 2 after taken is disposed, so the references now belong to the returned
		// objects. disposeArray and a.dispose then release the last two.
		NPropertyBag[] objects = taken.getObjectArray();
		taken.dispose();
		assertSame(a, objects[0]);
		assertSame(b, objects[1]);
		assertEquals(2, NObject.getRefCount(b.getHandle()));
		NObject.disposeArray(objects);
		a.dispose();
		assertFalse(NObject.isAlive(a.getHandle()));

		Pointer slots = NTypes.alloc(2L * com.sun.jna.Native.POINTER_SIZE);
		NObjectArray<NPropertyBag> borrowed = new NObjectArray<NPropertyBag>(NPropertyBag.class, slots, 2, false, false, false);
		// Writes b's handle into slot 0 of the caller's buffer; after dispose the slot still holds
		// it while b keeps a count of 1.
		borrowed.setObjectArray(new NPropertyBag[] {b});
		borrowed.dispose();
		assertEquals(b.getHandle().getPointer(), slots.getPointer(0));
		assertEquals(1, NObject.getRefCount(b.getHandle()));
		NTypes.free(slots);
	}

	@Test
	public void enumArraysTellTheCountAndFillWhatFits() {
		NEnumArray<NEPosition> none = new NEnumArray<NEPosition>(NEPosition.class, null, 0);
		// With no buffer nothing is written, but the needed count 2 is returned.
		assertEquals(2, none.setObjectArray(new NEPosition[] {NEPosition.RIGHT, NEPosition.LEFT}));
		NEnumArray<NEPosition> one = new NEnumArray<NEPosition>(NEPosition.class, 1);
		// Only the first value fits in a capacity of 1, and the full count 2 is still returned.
		assertEquals(2, one.setObjectArray(new NEPosition[] {NEPosition.RIGHT, NEPosition.LEFT}));
		assertArrayEquals(new NEPosition[] {NEPosition.RIGHT}, one.getObjectArray());
		try {
			// Asking for more than the capacity throws IndexOutOfBoundsException.
			one.getObjectArray(2);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		one.dispose();
	}

}
