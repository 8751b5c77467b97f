/*
 * Unchecked exception type offering no-arg, message and cause constructors.
 */
package com.branora.brisdroid.classes;

public class BrisDroidException extends RuntimeException {
	public BrisDroidException() {
		super();
	}

	public BrisDroidException(String message) {
		super(message);
	}

	public BrisDroidException(Throwable cause) {
		super(cause);
	}

}
