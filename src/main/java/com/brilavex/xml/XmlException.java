package com.brilavex.xml;

/**
 * This class is used to provide a control flow mechanism during XML 
 * parse exceptions. If an XmlContentHandler encounters an exception, it
 * may throw an XmlException to interrupt document parsing.
 */

public class XmlException extends Exception {
	
	private String message; 
	
	private Exception cause;
	
	/**
	 * Create an exception with a given String message.
	 */
	 
	public XmlException(String message) {
		this.message = message;
		this.cause = null;
	}
	
	public String getMessage() {
		if (message == null && cause != null)
			return cause.getMessage();
		else
			return message;
	}
	
	/**
	 * Unlike Throwable.toString, no class name is prefixed, so this returns null whenever
	 * getMessage does.
	 */
	public String toString() {
		return getMessage();
	}
	
}
