// Stand-in for the platform's HiException (the transaction platform is not in this repository).
package com.brinofen.exception;

public class HiException extends Exception {

	public HiException(String code, String arg) {
		super(code + ": " + arg);
	}
}
