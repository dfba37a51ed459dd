/*
 * Checked exception for platform errors, optionally wrapping the exception that caused it.
 */
package com.im20.open;

public class OpenPlatformException extends Exception {
	private static final long serialVersionUID = 1216580782257513687L;
	
	public OpenPlatformException() {
		super();
	}
	
	public OpenPlatformException(Exception e) {
		super(e);
	}
}
