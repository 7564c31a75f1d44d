package com.pelnenor.lang;

/**
 * An enum whose constants carry the integer value that crosses native calls.
 */
public interface NEnum {

	int getValue();

}
