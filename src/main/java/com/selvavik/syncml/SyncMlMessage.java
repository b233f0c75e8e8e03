/*
 * Builds an outgoing SyncML 1.2 message as a W3C DOM tree and serializes it to bytes. The
 * constructor creates the SyncML root and a SyncHdr filled with version, session, message id,
 * target and source, and then an empty SyncBody. Callers then add header elements, commands
 * written through XmlWritable and a Final marker, and call toBytes last. Every helper creates its
 * nodes in the one shared document, so all of them depend on the constructor having built it.
 */
package com.selvavik.syncml;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.selvavik.syncml.auth.Auth;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncMlMessage {

    protected String sessionId;
    protected String msgId;

    /**
     * If the parser configuration fails, the constructor only prints the stack trace, and this
     * field and the element fields below stay null.
     */
    protected Document document;
    protected Element syncMlElement;
    protected Element headerElement;
    protected Element bodyElement;

    public SyncMlMessage(String destUri, String sessionId, String msgId, Auth auth, String srcUri) {
        this.sessionId = sessionId;
        this.msgId = msgId;

        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            syncMlElement = document.createElement("SyncML");
            // The document is built without namespaces, so xmlns is set as a plain attribute: it
            // appears in the output text, but the DOM nodes carry no namespace.
            syncMlElement.setAttribute("xmlns", "SYNCML:SYNCML1.2");
            document.appendChild(syncMlElement);

            headerElement = document.createElement("SyncHdr");
            syncMlElement.appendChild(headerElement);

            // verDtd, verProto, sessionID, msgID
            appendElement(headerElement, "VerDTD", "1.2");
            appendElement(headerElement, "VerProto", "DM/1.2");
            appendElement(headerElement, "SessionID", this.sessionId);
            appendElement(headerElement, "MsgID", this.msgId);

            // append target locUri src locUri
            Element targetElem = document.createElement("Target");
            headerElement.appendChild(targetElem);
            appendElement(targetElem, "LocURI", destUri);

            Element sourceElem = document.createElement("Source");
            headerElement.appendChild(sourceElem);
            appendElement(sourceElem, "LocURI", srcUri);
            // The auth object must be non-null, because its username is read here to fill LocName.
            appendElement(sourceElem, "LocName", auth.getUsername());

            // create body
            bodyElement = document.createElement("SyncBody");
            // SyncBody is appended after SyncHdr, so the header always comes first in the output,
            // even when addToHeader is called later.
            syncMlElement.appendChild(bodyElement);
        }
        catch (ParserConfigurationException pcEx) {
            pcEx.printStackTrace();
        }

    }

    public Document getDocument() {
        return document;
    }

    /**
     * Serializes the whole document through an identity Transformer with indentation on. If the
     * transform throws, it returns null.
     */
    public byte[] toBytes() {
        byte[] bytes = null;

        try {
            // toString
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, result);
            // Encoded as UTF-8, the encoding the transformer declares in the XML header.
            bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (TransformerException tEx) {
            tEx.printStackTrace();
        }
        return bytes;
    }

    /**
     * A null value gives an empty element with no text child, which is useful for marker elements.
     * Otherwise the text node carries the value. It returns the new child so callers can nest
     * further elements under it.
     */
    public Element appendElement(Element parentElem, String elementName, String value) {
        Element elem = document.createElement(elementName);
        if (value != null) {
            elem.setNodeValue(value);
            elem.appendChild(document.createTextNode(value));
        }
        return (Element)parentElem.appendChild(elem);
    }

    public void addToHeader(Element e) {
        headerElement.appendChild(e);
    }

    /**
     * The command writes its own XML under SyncBody, so commands appear in the body in the order
     * they are added.
     */
    public void addCommand(XmlWritable cmd) {
        cmd.writeXml(document, bodyElement);
    }

    /**
     * Final is appended at the current end of the body, so it must be added after the last command
     * to close the message.
     */
    public void addFinal() {
        Element finalElem = document.createElement("Final");
        bodyElement.appendChild(finalElem);
    }

    /**
     * The parent receives Data first and then Meta, because Data is appended before metaElem is
     * attached. Format and Type each carry the syncml:metinf namespace as a plain attribute.
     */
    public void appendMeta(Element parentElem, String format, String type, String data) {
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

        appendElement(parentElem, "Data", data);
        parentElem.appendChild(metaElem);
    }
}
