// Stand-in for the maker's library class, which can't be had: only what DbDescribe calls.
package com.telvito.lang;

/**
 * Thrown where a case is not handled.
 */
public class NotImplementedException extends RuntimeException {

	public NotImplementedException(final String message) {
		super(message);
	}
}
