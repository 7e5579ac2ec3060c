package com.welrarel.utils;

/**
 * <p>
 * This exception is thrown when a property of a given name can't be found.
 */
public class NoSuchPropertyException extends RuntimeException {
	/**
	 * This exception is unchecked, so callers are not forced to declare or catch it.
	 */
	public NoSuchPropertyException(String detailMessage) {
		super(detailMessage);
	}
}
