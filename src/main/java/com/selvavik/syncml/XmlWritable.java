package com.selvavik.syncml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a class that can write itself to XML.
 * The implementation should add it's content to xmlRootElement.
 */
public interface XmlWritable {

    /**
     * Implementations append their elements as children of xmlRootElement, so the order of calls
     * sets the order of the elements.
     */
    void writeXml(Document doc, Element xmlRootElement);

}
