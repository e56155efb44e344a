package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects a list of items from an XML document; XmlRequest parses the
 * response with it and reads the items back by index.
 */
public abstract class XmlItemHandler extends DefaultHandler {

    /**
     * The number of items collected.
     */
    public abstract int size();

    /**
     * The value collected for the identifier in the item at the index, or null.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier valueIdentifier);

    /**
     * An encoding that overrides the one the response names, or null to use the response's.
     */
    public String getCustomEncoding() {
        // Override to force an encoding whatever the response declares.
        return null;
    }

    /**
     * The charset used when the response names none; XML's default is UTF-8.
     */
    public String getDefaultCharset() {
        // Read only when the response names no charset.
        return "UTF-8";
    }
}
