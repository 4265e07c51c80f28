package com.brilavex.xml;

/**
 * A class implementing this interface passes XML tag attributes to 
 * an application, allowing them to be looked up by name.
 */
public interface AttributeLookup {
	
	// Interface methods
  
	/**
	 * Looks up the value of the XML tag attribute with the given name.
	 * @param attrName The name of the attribute to look up.
     * @return If XML contains an attribute that exactly matches attrName, the attribute's
     * value is returned, otherwise null.
	 */
	
	public String lookup(String attrName);
  
}
