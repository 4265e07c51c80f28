package com.brilavex.storage;

import com.brilavex.utils.StringUtil;

/**
    Storage class represents a single player in a team database.
    Each field (id, first name, last name, position) is stored as a string
    followed by a ':' separator.
*/
public final class Player extends com.brilavex.net.XmlElementHandler
{
    public String firstName;
    public String lastName;
    public String position;
    public String id;

    public void onElementStart(com.brilavex.xml.AttributeLookup attr)
    {
        // Attribute names here must match the player element of the roster XML.
        this.id = attr.lookup("id");
        this.firstName = attr.lookup("&F");
        this.lastName = attr.lookup("&L");
        this.position = attr.lookup("&S");
    }

    /**
     * Appends serialized representation of our data to the given StringBuffer.
     */
    public void appendTo(StringBuffer target)
    {
        // Every field is followed by ':' with no escaping, so no field may contain ':'. A null
        // field is written as the text "null".
        target.append(this.id).append(":");
        target.append(this.firstName).append(":");
        target.append(this.lastName).append(":");
        target.append(this.position).append(":");
    }

    /**
     * Reads the given record starting at offset.  Returns the number of bytes
     * read.
     */
    public int readRecord(byte[] recordBytes, final int initialOffset)
    {
        // Reads the four fields written by appendTo, and each + 1 skips the ':' after a field. For
        // the bytes 7:A:B:s: each field is 1 byte and 8 is returned.
        int offset = initialOffset;
        int len = StringUtil.fieldLength(recordBytes, offset);
        this.id = new String(recordBytes, offset, len);
        offset += len + 1;
        len = StringUtil.fieldLength(recordBytes, offset);
        this.firstName = new String(recordBytes, offset, len);
        offset += len + 1;
        len = StringUtil.fieldLength(recordBytes, offset);
        this.lastName = new String(recordBytes, offset, len);
        offset += len + 1;
        len = StringUtil.fieldLength(recordBytes, offset);
        this.position = new String(recordBytes, offset, len);
        offset += len + 1;
        return offset - initialOffset;
    }
}
