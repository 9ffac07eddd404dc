// Stand-in for the maker's framework class com.brinofen.exception.HiException, which can't be had.
package com.brinofen.exception;

/**
 * A checked error made from an error code and the further strings that tell of it; the message
 * holds them all.
 */
public class HiException extends Exception {
	private static final long serialVersionUID = 1L;

	public HiException(String code, String... args) {
		super(code + (args.length == 0 ? "" : " " + String.join(" ", args)));
	}
}
