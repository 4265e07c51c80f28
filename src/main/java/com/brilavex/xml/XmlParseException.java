package com.brilavex.xml;

/**
 *
 * Exception signalling a problem encountered during XML parsing. The exception message
 * contains a description of the exact nature of the error.
 */

public final class XmlParseException extends XmlException {
	/** Creates an XML parse exception, with a given message. */
	public XmlParseException(String message, ParseContext context) {
		// The context argument is not kept; only the message is passed on.
		super(message);
	}
}
