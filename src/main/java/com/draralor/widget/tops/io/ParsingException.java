/*
 * Checked exception carrying the message of a failed response parse.
 */
package com.draralor.widget.tops.io;

public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParsingException(final String msg) {
		super(msg);
	}
}
