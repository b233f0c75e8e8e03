/*
 * Static DOM helpers that take the target Document explicitly instead of holding one. They mirror
 * SyncMlMessage's element and Meta helpers and add a builder that turns an Item model into an Item
 * element.
 */
package com.selvavik.syncml;

import com.selvavik.syncml.model.Item;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncXmlHelper {

    /**
     * The parameter order is type before format, the reverse of SyncMlMessage.appendMeta. The
     * parent ends up with Data followed by Meta.
     */
    public static void appendMeta(Document document, Element parentElem, String type, String format, String data) {
        Element metaElem = document.createElement("Meta");
        Element formatElem;
        Element typeElem;

        formatElem = document.createElement("Format");
        formatElem.setAttribute("xmlns", "syncml:metinf");
        formatElem.setNodeValue(format);
        formatElem.appendChild(document.createTextNode(format));
        metaElem.appendChild(formatElem);

        typeElem = document.createElement("Type");
        typeElem.setAttribute("xmlns", "syncml:metinf");
        typeElem.setNodeValue(type);
        typeElem.appendChild(document.createTextNode(type));
        metaElem.appendChild(typeElem);

        appendElement(document, parentElem, "Data", data);

        parentElem.appendChild(metaElem);
    }

    /**
     * The returned Item element is not attached anywhere, so the caller must append it. Its
     * children end up in the order Data, Meta, Source, since appendMeta runs before Source is
     * added. The content type and format names are lowercased before they are written.
     */
    public static Element createItem(Document document, Element parentElem, Item item) {
        Element itemElem = document.createElement("Item");
        Element sourceElem = document.createElement("Source");
        appendElement(document, sourceElem, "LocURI", item.getUri());
        appendMeta(document, itemElem, Item.contentTypeName(item.getContentType()).toLowerCase(), Item.formatName(item.getFormat()).toLowerCase(), item.getValue());
        itemElem.appendChild(sourceElem);
        return itemElem;
    }

    public static Element appendElement(Document document, Element parentElem, String elementName, String value) {
        Element elem = document.createElement(elementName);
        if (value != null) {
            elem.setNodeValue(value);
            elem.appendChild(document.createTextNode(value));
        }
        return (Element) parentElem.appendChild(elem);
    }
}
