package com.brilavex.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * An XML parser that scans an XML document. Setting up the call
 * to an XML parse typically looks like this: XmlParser parser = new XmlParser();
 * parser.setHandler(handler); parser.parse(myFileReader);
 * <p>
 * Classes implementing the XmlContentHandler interface receive the results of XML parsing.
 */

public final class XmlParser {
    /**
     * May be null; parse then returns without reading input or calling any handler method.
     */
    private XmlContentHandler handler;
	private ErrorReporter errorReporter;
	
	/**
	 * Input of the parse in progress, read by readChar. Because this and the buffers are fields,
	 * one parser runs only one parse at a time.
	 */
	private Reader reader;
	
	/**
	 * Holds text between tags, and is also scratch space for PI data, comments, declarations and
	 * attribute values. It is created on the first parse and kept for later ones.
	 */
	private StringBuffer textBuffer;
	
	/**
	 * Stays true until readUntil appends a character outside whitespaceChars, into any buffer.
	 * flushText and several states set it back to true.
	 */
	boolean whitespaceOnly;
	
	String whitespaceChars = new String(" \t\n\r");
	// Buffer used when passing text to the handler
	private char charBuf[];
	
	// Error reporting
	private int line = 0, column = 0;
	/**
	 * The same empty context is attached to every parse exception.
	 */
	private ParseContext context = new ParseContext() {};
	
	// Set this to ignore XML entity references
	public boolean entitiesDisabled = false;
	
	/**
	 * The constructor. Creates a parser with no content handler and no error reporter.
	 */
	
	public XmlParser() {
		handler = null;
		errorReporter = null;
	}
	
	
	/**
	 * Sets the current content handler for the parser.
	 */
	public final void setHandler(XmlContentHandler newHandler) {
		handler = newHandler;
	}
		

	/**
	 * Parses an XML document, sending events to the current content handler.
	 * Nothing is parsed if no content handler is set.
	 *
	 * @param r reader used to read XML contents from
	 * @exception IOException if there was an I/O exception during reading
	 * @exception XmlException if there was an XML parse exception
	 */

	public final void parse(final Reader r) throws XmlException, IOException {
		// A null reader is an error even when no handler is set.
		if (r == null) {
			throw new XmlException("Null input reader");
		}
		// With no handler, return before startDocument and without reading from the reader.
		if (handler == null) {
			return;
		}
		
		this.reader = r;
		
		// Set up the attribute lookup handler 
		final Vector names = new Vector();
		// names and values are parallel, so values.elementAt(i) belongs to names.elementAt(i). A
		// name is added before its value is read, so names can be one longer than values.
		final Vector values = new Vector();
        // One lookup object serves every start tag of this parse. Both vectors are emptied when
        // the next start tag begins.
        AttributeLookup attrs = new AttributeLookup() {
	    	public final String lookup(String name) {
	    		int idx;
	    		// With duplicate attribute names, indexOf finds the first, so the first value
	    		// wins.
	    		if ( (idx = names.indexOf(name)) == -1) return null;
	    		return (String) values.elementAt(idx);
	    	}
	    	/** Debugging method used to dump all the attributes. */
	    	public final String toString() {
	    		StringBuffer b = new StringBuffer();
	    		b.append("{");
	    		for (int i = 0; i < names.size(); i++) {
	    			b.append(names.elementAt(i));
	    			b.append("='");
	    			// A name whose closing quote has not yet been read has no value yet, hence the
	    			// marker.
	    			if (i < values.size())
	    				b.append(values.elementAt(i));
	    			else
	    				b.append("!!ERROR!!");
	    			b.append("'");
	    			if (i < names.size() - 1) b.append(", ");
	    		}
	    		b.append("}");
	    		return b.toString();
	    	}
		};
		
		// Each loop pass runs one state, which sets endState for the next. Only the distinctness
		// of these values matters.
		final int LOOK_FOR_TAG			 = 0x0;   // Reading character data up to the next '<'
		final int LOOK_FOR_PITARGET		 = 0x1;   // Reading a processing instruction target
		final int LOOK_FOR_END_PI		 = 0x2;   // Reading processing instruction data up to '?>'
		final int LOOK_FOR_TAG_NAME		 = 0x3;   // Reading the name of a start tag
		final int LOOK_FOR_ATTR_NAME 	         = 0x4;   // Looking for the next attribute or the end of a start tag
		final int LOOK_FOR_ATTR_NAME_2 	         = 0x5;   // Reading an attribute name and the opening quote of its value
		final int LOOK_FOR_ATTR_END_1 	         = 0x6;   // Reading an attribute value up to its closing quote
		final int LOOK_FOR_END_TAG               = 0x8;   // Reading the name of an end tag
		final int LOOK_FOR_BANG		 	 = 0x9;   // Identifying a comment, CDATA section or declaration after '<!'
		final int LOOK_FOR_COMMENT_1 	         = 0xa;   // Reading a comment up to '-->'
		final int LOOK_FOR_CDATA_1 	         = 0xb;   // Reading a CDATA section up to ']]>'
		final int LOOK_FOR_DECL_END  	         = 0xc;   // Reading a declaration up to '[' or '>'
		final int LOOK_FOR_DECL_1 	         = 0xd;   // Discarding a declaration
		final int LOOK_FOR_DECL_2 	         = 0xe;   // Skipping a bracketed section of a declaration
		// No case handles this state. It reaches the switch's default branch, which fails while an
		// element is still open, else flushes text, calls endDocument and moves to END.
		final int LOOK_FOR_END_2                 = 665;   // End of input: flush text and notify the handler
		
		final int END                            = 666;   // All done, close down the parser
		
		// Stop-character sets for readUntil. The stop character is consumed but never appended to
		// the buffer.
		String targets = new String("<");
		// A PI target ends at whitespace or '?'. Tag and end-tag names end at whitespace, '/' or
		// '>', and attribute names end at whitespace or '='.
		String piTargetEndChars = new String(" \t\n\r?");
		String piDataEndChar = new String("?");
		String tagNameEndChars = new String(" \t\n\r/>");
		String attrNameEndChars = new String(" \t\n\r=");
		String cdataEndChar = new String("]");
		String commentEnd1Char = new String("-");
		String declEnd1Char = new String("[>");
		String declEnd2Char = new String("]");
		String attrEqualsChar = new String("=");
		String quoteChars = new String("'\"");
		if (textBuffer == null) textBuffer = new StringBuffer(100);
        whitespaceOnly = true;
        StringBuffer tagName = new StringBuffer(20);
        // flushText replaces this only with a longer array, so it grows to the longest text
        // flushed so far.
        charBuf = new char[0];
        // Overwritten with the opening quote before any attribute value is read.
        char sep = '\"';
        // Keeps the current element name across the attribute states, so startTag at the final '>'
        // still gets it.
        String elementName = "";
        
    	// Reset position tracking
    	line = 1; column = 1;
        
        // Let content handler initialize before start of parse
        handler.startDocument();
        
        int endState = LOOK_FOR_TAG;
        
        // Stack of open element names. A name is pushed on a start tag ending in '>' and popped by
        // the matching end tag. Self-closing tags are never pushed.
        Vector openTags = new Vector();
        
        while (endState != END) {
        	switch (endState) {
        		
        		case LOOK_FOR_TAG: {
        			// LOOK_FOR_TAG scans element contents, looking for tags. Contents other than tags 
        			// are treated as parsed character (PCDATA) data and accumulated in the text buffer.
        			
	               	// Read tag contents
	               	char c = readUntil(targets, textBuffer);
            		
            		// Report character data, if present
            		flushText(true);
            		
            		if (c == '\uffff') {
            			endState = LOOK_FOR_END_2; break;
            		}
            		
            		// Read the next character
                   	char c2 = readChar();
            		
            		// Prepare to store the tag name
                  	tagName.setLength(0);
            		
                   	switch (c2) {
            			case '?':  // Processing instruction
	                   		endState = LOOK_FOR_PITARGET;
	                   		break;
            			case '!':  // Comment, CDATA section or declaration
	                		endState = LOOK_FOR_BANG;
	                		break;
            			case '/':  // End tag
	                		// '</' with no open element fails before the name is read.
	                		if (openTags.size() == 0)
	                			throwError("End tag with no start tag");
	                		endState = LOOK_FOR_END_TAG;
	                		break;
            			case '\uffff': 	
	                		throwError("Premature end of tag ec=" + (int) c + " c=" + (int) c2);
	                		endState = LOOK_FOR_END_2;
	                		break;
	                		
	                	// Otherwise the character is the first one of a start tag name
	                	default:
	                		// readChar has already consumed the first name character, so it is
	                		// added here.
	                		tagName.append(c2);
	                		
	                		// Delete any attribute names and values that might exist.
	                		names.removeAllElements(); values.removeAllElements();

	                		endState = LOOK_FOR_TAG_NAME;
	                		break; 
            		}
            		break;
        		}
            		
        		case LOOK_FOR_PITARGET: {
	               		char c1;
	        			// Example: '<?xml version="1.0"?>' gives target 'xml', stops at the space,
	        			// and 'v' begins the data.
	        			if ( (c1 = readUntil(piTargetEndChars, tagName)) == -1) {
	               			throwError("Premature end of processing instruction name");
	               			endState = LOOK_FOR_END_2; break; 
	               		}
	               		
	               		char c2;
	               		if ( (c2 = readChar()) == -1) {
	               			throwError("Premature end of processing instruction name");
	               			continue;
	               		} else if (c1 == '?' && c2 == '>') {
	               			// Processing instruction without data
	               			endState = LOOK_FOR_TAG;
	               			break;
	               		} else {
	               			// The character following the target starts the pi data
	               			textBuffer.append(c2);
	               			
	               			// Scan for end of pi data
	               			endState = LOOK_FOR_END_PI;
	               			break; 
	               		}
        		} 
        		
        		case LOOK_FOR_END_PI: {
	               		// Read rest of PI line
    					char c1, c2;
	                   	// piDataEndChar holds only '?', so c1 is '?' unless input has ended.
	                   	if ( (c1 = readUntil(piDataEndChar, textBuffer)) == '\uffff') {
	            			throwError("Premature end of processing instruction data");
	            			endState = LOOK_FOR_END_2; break; 
	            		} else if ( (c2 = readChar()) == -1) {
	            			throwError("Premature end of processing instruction data closing mark");
	            			continue;
	               		}
	                   	
	               		if (c2 == '>') {
	                    	// Processing instructions are not passed to the handler
	                    	String pi = tagName.toString();
	                    	if (!pi.equalsIgnoreCase("xml")) {
	                    		tagName.toString(); textBuffer.toString();
	                    	}
	                    	// PI data is discarded rather than reported as text.
	                    	textBuffer.setLength(0);
	                    	// PI data passed through readUntil and may have cleared the flag.
	                    	whitespaceOnly = true;
	                    	endState = LOOK_FOR_TAG;
	                    	break;
	                   	} else {
	                   		// A lone '?' was found, this isn't an end '?>' so continue parsing
	                		textBuffer.append(c1);
	                		textBuffer.append(c2);
	                		endState = LOOK_FOR_END_PI;
	                		break;
	               		} 
        		}
				                  
        	    // LOOK_FOR_TAG_NAME reads the tag name. If the tag is complete ('>' or '/>'),
        	    // it is reported to the handler; otherwise attributes follow.

        		case LOOK_FOR_TAG_NAME: {

	               		// Read right to whitespace
        				char c1 = readUntil(tagNameEndChars, tagName);
        				// The name is copied out before tagName is reused for the first attribute
        				// name.
        				elementName = tagName.toString();
        				tagName.setLength(0);
        				// Whitespace after the name is skipped, so c1 is then '>', '/', '=' or the
        				// first character of an attribute name.
        				if (whitespaceChars.indexOf(c1) != -1) c1 = skipWhitespace();
	
		               	if (c1 == -1) {
		               		throwError("Premature end of tag name");
		               		endState = LOOK_FOR_END_2; break;
		               	} else if (c1 == '>') {
		               		openTags.addElement(elementName);
		               		handler.startTag(elementName, attrs);
		               		textBuffer.setLength(0);
		               		// The tag name went through readUntil and may have cleared the flag.
		               		whitespaceOnly = true;
		               		endState = LOOK_FOR_TAG;
		               		break;
		               	}
	               		
		               	// After '/', grab 2nd char, which should be > in the '/>' form. Otherwise c1
		               	// already starts the attributes.
	               		char c2 = (c1 == '/') ? readChar() : c1;
	               		
	               		// The '<br/>' form is reported as start and end together, without touching
	               		// openTags.
	               		if (c1 == '/' && c2 == '>') {
	               			handler.startTag(elementName, attrs);
	               			handler.endElement(elementName);
	               			textBuffer.setLength(0);
	               			whitespaceOnly = true;
	               			endState = LOOK_FOR_TAG;
	               			break;
	               		}
	               		
	               		// Destroy any previous attributes
	               		names.removeAllElements(); values.removeAllElements();
	               		
	                	// An '=' right after the separator records an attribute whose name is the
	                	// empty string, which lookup("") finds.
	                	if (c2 == '=') {
	                		// An attribute without a name
	                    	names.addElement("");
	                    	char c3;
	                    	if ( (c3 = readUntil(quoteChars, textBuffer)) == -1) {
	                    		throwError("Attribute value did not start with an single or double quote");
	                    	}
	                    	sep = c3;
	                    	// Drops any text read between '=' and the opening quote.
	                    	textBuffer.setLength(0);
	                		endState = LOOK_FOR_ATTR_END_1;
	                		break;
	                	}  else {
	                		// Example: for '<a id="1">' the name stops at the space, c2 is 'i',
	                		// and LOOK_FOR_ATTR_NAME_2 reads 'd' up to '='.
	                		tagName.append(c2);
	                   		endState = LOOK_FOR_ATTR_NAME_2;
	                   		break;
	                	}
               	}
               
               	case LOOK_FOR_ATTR_NAME: {
               		char c2;
	               	// Runs after each attribute value: skips whitespace, then expects '>', '/>' or
	               	// the next attribute name.
	               	if ( (c2 = skipWhitespace()) == '\uffff') {
	               		throwError("Premature end of start tag");
	               		endState = LOOK_FOR_END_2; break;
	               	} else if (c2 == '>') {
	               		handler.startTag(elementName, attrs);
	               		openTags.addElement(elementName);
	               		textBuffer.setLength(0);
	               		// Attribute values went through readUntil and may have cleared the flag.
	               		whitespaceOnly = true;
	               		endState = LOOK_FOR_TAG;
	               		break; 
	               	}
	               	
	               	// If the character isn't > then the first nonwhitespace is the
	               	// beginning of an attribute name, or the end of the tag.
	               	
	               	if (c2 == -1) {
	               		throwError("Premature end of start tag");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	
	               	// Check to see whether the tag is closed
	                if (c2 == '/' && readChar() == '>') {
               			handler.startTag(elementName, attrs);
               			handler.endElement(elementName);
               			textBuffer.setLength(0);
               			endState = LOOK_FOR_TAG;
	               		whitespaceOnly = true;
               			break;
	                }
	            
		            // Since we already have the first char of the attribute name, store it.
		            // LOOK_FOR_ATTR_NAME_2 reads the rest, so a one-char name stops at its '='.
	           		tagName.setLength(0);
	           		tagName.append(c2);

		        	endState = LOOK_FOR_ATTR_NAME_2;
	                break;
	            }
 
		        // Read right to whitespace or =
		        case LOOK_FOR_ATTR_NAME_2: {
		        	// The name is recorded now. Its value is added only when the closing quote is
		        	// seen.
		        	char c1 = readUntil(attrNameEndChars, tagName);
		        	names.addElement(tagName.toString());

		        	if (c1 == -1) {
		        		throwError("Premature end of tag attribute name");
		        		endState = LOOK_FOR_END_2; break;
        			}
        			
	               	// If we didn't stop on an equals sign, scan ahead to find it
	               	if (c1 != '=' && readUntil(attrEqualsChar, textBuffer) == -1) {
	               		throwError("Attribute did not have an equals sign following it");
	               	}

	               	// Look for the opening mark of the attribute value
	               	char c3;
	               	if ( (c3 = readUntil(quoteChars, textBuffer)) == -1) {
	               		throwError("Attribute value did not start with an single or double quote");
	               	}
	               	// sep is the quote character that closes this value
	               	sep = c3;

	               	// Delete the text up to and including the separator
	               	textBuffer.setLength(0);

	               	endState = LOOK_FOR_ATTR_END_1;
	               	break;
		        }
	            		
        		// LOOK_FOR_ATTR_END_1 accumulates the attribute value until the matching quote
        		// character is encountered; the other quote character is kept in the value.
                case LOOK_FOR_ATTR_END_1: {
                	char c1;
	               	// A value may take several passes. Each stop on the other quote character
	               	// loops back here while textBuffer keeps accumulating.
	               	if ( (c1 = readUntil(quoteChars, textBuffer)) == '\uffff') {
		        		throwError("Premature end of tag attribute value");
		        		endState = LOOK_FOR_END_2; break;
                	} else if (c1 == sep) {
                		// After accumulating the attribute value, record it
                		values.addElement(textBuffer.toString());
		        		endState = LOOK_FOR_ATTR_NAME;
		        	} else {
		        		textBuffer.append(c1);
		        		endState = LOOK_FOR_ATTR_END_1;
		        	}
		        
		        	break;
	            }
			
				case LOOK_FOR_BANG: {
					// Read the next two characters to see what type of tag we've got
	               	char c2, c3;
	               	// Examples: '<!--' gives '-' and '-'. '<![CDATA[' gives '[' and 'C', and the
	               	// five reads below consume 'DATA['. '<!DOCTYPE' gives 'D' and 'O'.
	               	if ( (c2 = readChar()) == -1) {
	               		throwError("Premature end of declaration");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	if ( (c3 = readChar()) == -1) {
	               		throwError("Premature end of declaration");
	               		continue;
	               	}
	               	
	               	if (c2 == '[' || c3 == 'C') {
	               		// Eat up the rest of the CDATA prefix
	               		readChar(); readChar(); readChar(); readChar(); readChar();
	               		textBuffer.setLength(0);
	               		endState = LOOK_FOR_CDATA_1;
	               	} else if (c2 == '-' && c3 == '-')
	               		endState = LOOK_FOR_COMMENT_1;
	               	else
	               		endState = LOOK_FOR_DECL_END;
	               	break;
	            }
	            
				// Look for the '-->' that ends the comment. Lone '-' and '--' not followed
				// by '>' are kept as comment text.
			    case LOOK_FOR_COMMENT_1: {
					char c2, c3;
	               	if ( (c2 = readUntil(commentEnd1Char, textBuffer)) == '\uffff') {
	               		throwError("Premature end of comment tag");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	if ( (c3 = readChar()) == -1) {
	               		throwError("Premature end of comment tag");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	
	               	if (c3 == '-') {
	               		char c4;
		               	if ( (c4 = readChar()) == -1) {
		               		throwError("Premature end of comment tag");
		               		endState = LOOK_FOR_END_2; break;
		               	}
	               		if (c4 == '>') {
		               		textBuffer.setLength(0);
		               		// Comment text passed through readUntil and may have cleared the flag.
		               		whitespaceOnly = true;
	               			endState = LOOK_FOR_TAG;
	               			break;
	               		} else {
	               			endState = LOOK_FOR_COMMENT_1;
	               			textBuffer.append("--");
	               			break;
	               		}
	               	} else {
	               		endState = LOOK_FOR_COMMENT_1;
	               		textBuffer.append("-");
	               		break;
	               	}
	            }
			
	            // When reading in a <![CDATA[ section, scan for the closing ]]>.
			    case LOOK_FOR_CDATA_1: {
					char c2, c3;
					if ( (c2 = readUntil(cdataEndChar, textBuffer)) == '\uffff') {
	               		throwError("Premature end of CDATA section");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	if ( (c3 = readChar()) == -1) {
	               		throwError("Premature end of CDATA section");
	               		endState = LOOK_FOR_END_2; break;
	               	}
	               	
	               	if (c3 == ']') {
	               		char c4;
	               		// Read one more character, expecting '>'. Each further ']' is text, and the
	               		// last two brackets may still start the end marker.
	               		while ( (c4 = readChar()) == ']') textBuffer.append(']');
	               		if (c4 == -1) {
	               			throwError("Premature end of CDATA section");
	               			endState = LOOK_FOR_END_2; break;
	               		}
	               		
	               		if (c4 == '>') {
	               			// Write the CDATA text block without entity processing
	               			flushText(false);
	               			endState = LOOK_FOR_TAG;
	               			break;
	               		} else {
		               		endState = LOOK_FOR_CDATA_1;
		               		textBuffer.append("]]");
		               		textBuffer.append(c4);
		               		break;
	               		}
	               	} else {
	               		endState = LOOK_FOR_CDATA_1;
	               		textBuffer.append("]");
	               		textBuffer.append(c3);
	               		break;
	               	}
	            }
                
                case LOOK_FOR_END_TAG: {
                	// The end-tag name stops at whitespace, '/' or '>'.
                	char c1 = readUntil(tagNameEndChars, tagName);
                	elementName = tagName.toString();
                	tagName.setLength(0);
            		if (c1 == '\uffff') {
                    	throwError("Premature end of end tag name");
                   		endState = LOOK_FOR_END_2; break;
                	}

                   	// Allows whitespace before '>', as in '</a >'.
                   	if (c1 != '>') {
                   		c1 = skipWhitespace();
                	}
	
                   	if (c1 == '\uffff') {
                		throwError("Invalid end tag ending");
                   		endState = LOOK_FOR_END_2; break;
                   	}

                   	if (openTags.size() == 0) {
                   		throwError("End tag with no start tag");
                   		endState = LOOK_FOR_END_2; break;
                   	}
                   	
                   	String open;
                   	// Only the innermost open element may be closed, so '<a><b></a>' fails here.
                   	if (! (open = ((String) openTags.elementAt(openTags.size() - 1))).equals(elementName)) {
                   		throwError("End tag '" + elementName + "' does not match current start tag '" + open + "'");
                   		endState = LOOK_FOR_END_2; break;
                   	}
                   		
                	flushText(true);
                	handler.endElement(elementName);
                	openTags.removeElementAt(openTags.size() - 1);
                    endState = LOOK_FOR_TAG;
                    break;
                }
                
        		case LOOK_FOR_DECL_END: {
        			// Declarations are discarded; a '[' starts a bracketed section to skip
        			char c1;
	               	// Example: '<!DOCTYPE r [<!ENTITY e "v">]>' reads to '[' and skips to ']' in
	               	// LOOK_FOR_DECL_2. It then returns here and reads to the final '>'.
	               	if ( (c1 = readUntil(declEnd1Char, textBuffer)) == '\uffff') {
                   		throwError("Premature end of comment tag");
	               		endState = LOOK_FOR_END_2; break;
		    		} else if (c1 == '[') {
		    			endState = LOOK_FOR_DECL_2;
		    		} else {
		    			endState = LOOK_FOR_DECL_1;
		    		}
		    		break;
	            }
			
				case LOOK_FOR_DECL_2: {
					char c1;
					if ( (c1 = readUntil(declEnd2Char, textBuffer)) == '\uffff') {
						throwError("Premature end of declaration tag");
						endState = LOOK_FOR_END_2; break;
					} else {
						endState = LOOK_FOR_DECL_END;
					}
					break;
				}
				
	            // Reports the discarded declaration
				case LOOK_FOR_DECL_1: {
					// Report error
					reportError("Ignoring tag");
					// Throw away all the text
					textBuffer.setLength(0);
					whitespaceOnly = true;
					endState = LOOK_FOR_TAG;
					break;
				}
				
				// End of input: end the document parse
				default: {
					// An element still open means the input ended early.
					if (openTags.size() > 0)
						throwError("Premature end of document in '" + openTags.lastElement() + "'");
	               	// Before quitting, record any PCDATA left sitting
					flushText(true);
	          		handler.endDocument();
	               	endState = END;
	               	break;
	            }
			
        	}
        	
        }
	}


	/*--------------------------------------------------------------------------------------
	 Text buffering, position tracking
	 *--------------------------------------------------------------------------------------*/

   /**
    * Reads a character from the current input reader and updates the line and column counters. */
    
   	private char readChar() throws IOException {
   		char c = (char) reader.read();
   		if (c != '\uffff') {
   			// '\n' starts a new line, while '\r' counts as a column.
   			if (c == '\n') {
   				line++;
   				column = 1;
   			} else {
   				column++;
   			}
   		}
   		return c;
   	}

   /**
    * Reads a character from the input reader using readChar(), skipping repeated characters from whiteSpace. */
   
   	private char skipWhitespace() throws IOException {
   		char c;
   		while ((c = readChar()) != -1 && whitespaceChars.indexOf(c) != -1) {
   			// skip whitespace
		}
   		return c;
   	}

   /**
    * Reads a character from the input reader using readChar(), stopping if one of the candidate
	* characters is found. All intermediate characters read will be added to the sbOut accumulating
	*  character buffer. */
   
   	private char readUntil(String candidates, StringBuffer sbOut) throws IOException {
   		char c; boolean end = false;
   		while (!end) {
	   		if ((c = readChar()) == '\uffff') {
	   			end = true; continue;
	   		}
	   		// The stop character is returned without being appended.
	   		if (candidates.indexOf(c) != -1) return c;
	   		// Otherwise record the character and keep scanning
	   		sbOut.append(c);
	   		
	   		// Note when a character other than whitespace has been scanned
	   		if (whitespaceOnly && whitespaceChars.indexOf(c) == -1)
	   			whitespaceOnly = false;
		}
		return (char) -1;
   	}


	/**
	 * Flushes any PCDATA accumulated in the parser's textBuffer member by calling appendText() on
	 * the handler with the accumulated text. If istext is true, then the PCDATA is interpreted as text
	 * which possibly has XML entities embedded in it. If istext is false, the PCDATA is assumed
	 * to be a non-text section, such as a CDATA section. After flushing the data to the handler,
	 * the parser's textBuffer is reset to its initial state.
	 */
   	
	private void flushText(boolean istext) throws XmlException {
  		int len;
  		// The buffer is still cleared below when handler is null.
  		if ( (len = textBuffer.length()) > 0 && handler != null) {
  			// Decoding works in place. Each entity writes no more characters than it spans, so idx
  			// never passes i. Example: 'x&amp;y' (7 chars) becomes 'x&y' with idx 3.
  			if (charBuf.length < len) charBuf = new char[len];
  			textBuffer.getChars(0, len, charBuf, 0);
  			int idx, state;

  			if (istext) {
  				idx = 0;
  				state = 0; 
  				StringBuffer entity = new StringBuffer(10);
  				boolean charRef = false;
  				for (int i = 0; i < len; i++) {
  					switch (state) {
  						// State 0: accumulate characters, look for start of entity
  						case 0:
  							// With entitiesDisabled, '&' and what follows it pass through
  							// unchanged.
  							if (charBuf[i] == '&' && !entitiesDisabled) {
  								state = 1;
  							} else {
  								charBuf[idx++] = charBuf[i];
  							}
  							break;
  						// State 1: initialize entity handling vars, test for a character reference
  						case 1:
  							entity.setLength(0);
  							// For a character reference, entity collects what follows '#'. Both
  							// '&#65;' (entity "65") and '&#x41;' (entity "x41") give 'A'.
  							if (charBuf[i] == '#') {
  								charRef = true;
  							} else {
  								charRef = false;
  								entity.append(charBuf[i]);
  							}
  							state = 2;
  							break;
  						// State 2: accumulate all chars in ENTITY up to the final ';', process it
  						case 2:
  							if (charBuf[i] == ';') {
  								
  								if (!charRef) {
  									String ename;
  									if ((ename = entity.toString()).equals("amp"))
  										charBuf[idx] = '&';
  									else if (ename.equals("lt"))
  										charBuf[idx] = '<';
  									else if (ename.equals("gt"))
  										charBuf[idx] = '>';
  									else if (ename.equals("apos"))
  										charBuf[idx] = '\'';
  									else if (ename.equals("quot"))
  										charBuf[idx] = '"';
  									else {
  										// Example: '&foo;' is written back as '&foo;', the same
  										// length as what it replaces.
  										reportError("Unknown entity '" + ename + "'");
  										// Output it literally
  										charBuf[idx++] = '&';
  										for (int j = 0; j < ename.length(); j++)
  											charBuf[idx++] = ename.charAt(j);
  										charBuf[idx] = ';';
  									}
  								} else {
  									try {
  										if (entity.length() > 0 && entity.charAt(0) == 'x')
  											charBuf[idx] = (char) Integer.parseInt(entity.toString().substring(1), 16);
  										else
  											charBuf[idx] = (char) Integer.parseInt(entity.toString(), 10);
  									} catch (NumberFormatException e) {
  										// A malformed number such as '&#xZZ;' ends the parse.
  										throwError("Invalid character entity '" + entity + "'");
  									}
  								}
  								
  								// After interpreting the entity, increment the index pointer
  								idx++;

								// Go back to state 0
  								state = 0;
  							} else {
  								// Add the char to the entity string
  								entity.append(charBuf[i]);
  							}
  							break;
  					}
  					
  				}
  				
  			} else {
  				// Non-text data is passed unchanged, with no entity decoding.
  				idx = len;
  			}

  			// Text consisting only of whitespace is not reported
  			if (!whitespaceOnly)
  				handler.appendText(charBuf, 0, idx);
  			
 		}		
		
 		// Clear out the StringBuffer
		textBuffer.setLength(0);
 		// The next text starts out assumed to be whitespace only.
 		whitespaceOnly = true;
  	}
  	

	/**
	 * Throws an XML Parse exception with a given error message.
	 * 
	 * @param message the message describing the probable cause of the error.
	 */
	   
	private void throwError(String message) throws XmlException {
		// Always throws, so any call to throwError ends the parse.
		throw new XmlParseException(message, context);
	}
	   
	   /**
	    * Reports a message for a non-fatal problem when an error reporter is present.
	    */
	    
		private void reportError(String message) throws XmlException {
			// This is non-fatal: parsing continues whether or not a reporter is set.
			if (errorReporter != null) {
				new XmlParseException(message, context);
			}
		}

}
