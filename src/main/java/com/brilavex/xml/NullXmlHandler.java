package com.brilavex.xml;

/**
 * An implementation of the XmlContentHandler interface that does nothing. This class is
 * useful as a placeholder when XML elements and their attributes are not known ahead of
 * time.
 */
public final class NullXmlHandler implements XmlContentHandler {

	/** Nothing is handled so this method is empty. */
	public final void startDocument() throws XmlException {}

	/** Nothing is handled so this method is empty. */ 
	public final void endDocument() throws XmlException {}
 
	/** Nothing is handled so this method is empty. */
	public final void startTag(String elemName, AttributeLookup attrs) throws XmlException {}
  
	/** Nothing is handled so this method is empty. */
	public final void endElement(String elemName) throws XmlException {}
  
	/** Nothing is handled so this method is empty. */
	public final void appendText(char[] charBuffer, int startIndex, int length) throws XmlException { }

}
