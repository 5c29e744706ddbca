/*
 * Guards arguments by throwing IllegalArgumentException with the given message when the object is
 * null.
 */
package com.raldalia.platform;

public class Ensure {
	public static void notNull(Object object, String msg) {
		if (null == object) {
			throw new IllegalArgumentException(msg);
		}
	}
}
