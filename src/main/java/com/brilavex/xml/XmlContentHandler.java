package com.brilavex.xml;

/**
 * XML contents are reported via the XmlContentHandler interface. Reporting of XML
 * contents is straightforward -- there is no 'back-talk' to the XML 
 * parser from the handler; a handler may only interrupt parsing by throwing
 * an XmlException.
 */

public interface XmlContentHandler {
	
	// Interface methods


	/**
	 * Called at start of parsing, before any other content is reported.
	 */
	
	public void startDocument() throws XmlException;
	
	/**
	 * Called on normal document end.
	 */  
	public void endDocument() throws XmlException;
 
	/**
	 * Called when a start tag is recognized. A pointer to its list of attributes
	 * is provided (which will eventually be reused, so copy them if you wish
	 * to save the values/names of the attributes).
	 *
	 * @param elementName the name of the element the tag represents
	 * @param attrs a pointer to the attribute values and names
	 */

	public void startTag(String elementName, AttributeLookup attrs) throws XmlException;
  
	/**
	 * Called when an end tag is recognized.
	 *
	 * @param elementName the name of element
	 */
	public void endElement(String elementName) throws XmlException;
  
	/**
	 * This function is called whenever text is encountered anywhere in the document.
	 * 
	 * @param charBuffer the text of the PCDATA region
	 * @param startIndex is the start index into charBuffer
	 * @param length is the number of qualifying chars in charBuffer
	 */
	public void appendText(char[] charBuffer, int startIndex, int length) throws XmlException; 

}
