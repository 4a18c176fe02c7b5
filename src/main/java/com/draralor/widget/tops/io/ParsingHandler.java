/*
 * Serializable contract for objects that process a raw response string.
 */
package com.draralor.widget.tops.io;

import java.io.IOException;
import java.io.Serializable;

public interface ParsingHandler extends Serializable {

	public abstract void process(final String s) throws IOException, ParsingException;

}
