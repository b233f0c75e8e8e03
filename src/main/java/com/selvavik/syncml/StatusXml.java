/*
 * Converts a SyncML <Status> element between DOM and the Status model. The Node constructor resets
 * every field to a sentinel, then scans direct children for the reference numbers, the command
 * name, the target and source refs, the status data and Items, the last of which are built by
 * parseItem. The Status-copy constructor lifts an existing model object into this class so that
 * writeXml can emit it. writeXml appends one Status element to the given root, with its children
 * in a fixed order.
 */
package com.selvavik.syncml;

import java.util.ArrayList;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.model.Status;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a parsed SyncML 'Status' element in XML
 */
public class StatusXml extends Status implements XmlWritable {

    public StatusXml() {
    }

    /**
     * Constructor to parse from a <Status> node
     */
    public StatusXml(Node xmlStatus) {
        // this() runs Status() first, and its defaults are then restated here, except that items
        // becomes an empty list instead of null, so a parsed status can always be iterated.
        this();
        this.cmdId = -1;
        this.cmd = Command.CommandType.UNKNOWN;
        this.data = null;
        this.msgRef = -1;
        this.cmdRef = -1;
        this.targetRef = null;
        this.sourceRef = null;
        this.items = new ArrayList<Item>();
        NodeList nl = xmlStatus.getChildNodes();
        for (int idx = 0; idx < nl.getLength(); idx++) {
            Node child = nl.item(idx);
            if (child.getNodeName().equals("CmdID")) {
                // The numeric children go through Integer.parseInt on raw text, so surrounding
                // whitespace or non-digits throw NumberFormatException, and an absent child leaves
                // -1; children not matched by any branch are skipped without logging.
                this.cmdId = Integer.parseInt(child.getTextContent());
            } else if (child.getNodeName().equals("CmdRef")) {
                this.cmdRef = Integer.parseInt(child.getTextContent());
            } else if (child.getNodeName().equals("MsgRef")) {
                this.msgRef = Integer.parseInt(child.getTextContent());
            } else if (child.getNodeName().equals("Cmd")) {
                // Cmd text is not trimmed before Command.parseType, so 'Alert' gives ALERT but '
                // Alert ' gives UNKNOWN.
                this.cmd = Command.parseType(child.getTextContent());
            } else if (child.getNodeName().equals("TargetRef")) {
                // Only the two refs are trimmed; Data keeps its raw text, including any
                // surrounding whitespace.
                this.targetRef = child.getTextContent().trim();
            } else if (child.getNodeName().equals("SourceRef")) {
                this.sourceRef = child.getTextContent().trim();
            } else if (child.getNodeName().equals("Data")) {
                this.data = child.getTextContent();
            } else if (child.getNodeName().equals("Item")) {
                // parse into Item format
                Item item = parseItem(child);
                this.items.add(item);
            }
        }
    }

    /**
     * Copies every field, data included; the items list is shared with the source Status rather
     * than copied.
     */
    public StatusXml(Status status) {
        this.msgRef = status.getMsgRef();
        this.cmdRef = status.getCmdRef();
        this.cmdId = status.getCmdId();
        this.cmd = status.getCmd();
        this.targetRef = status.getTargetRef();
        this.sourceRef = status.getSourceRef();
        this.data = status.getData();
        this.items = status.getItems();
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "StatusXML(";
        ret += "cmdID: " + cmdId + " ";
        ret += "cmd: " + cmd + " ";
        ret += "data: " + data + " ";
        ret += "msgRef: " + msgRef + " ";
        ret += "cmdRef: " + cmdRef + " ";
        ret += "targetRef: " + targetRef + " ";
        ret += "sourceRef: " + sourceRef + " ";
        ret += "items: ";

        if (items == null) {
            ret += "null";
        } else {
            ret += " [";
            ret += "\n";
            // Beyond 100 items, the items are not printed one by one and only the size appears.
            if (items.size() > 100) {
                ret += " list too big to be printed (size: " + items.size() + ") ";
            } else {
                for (Item item : items) {
                    ret += item.toString() + ", \n";
                }
            }
            ret += " ] ";
        }
        ret += " ) ";
        return ret;
    }

    /**
     * Reads an Item the same way as CommandXml's parser: Source and Target both set uri, so the
     * later one wins; Data sets the value; Meta/Format goes through Item.parseFormat; and any
     * other child is skipped.
     */
    private Item parseItem(Node xmlNodeItem) {
        Item ret = new Item();
        NodeList nl = xmlNodeItem.getChildNodes();
        for (int idx = 0; idx < nl.getLength(); idx++) {
            Node child = nl.item(idx);
            if (child.getNodeName().equals("Source") || child.getNodeName().equals("Target")) {
                NodeList sourceNl = child.getChildNodes();
                for (int sourceIdx = 0; sourceIdx < sourceNl.getLength(); sourceIdx++) {
                    Node sourceChild = sourceNl.item(sourceIdx);
                    if (sourceChild.getNodeName().equals("LocURI")) {
                        ret.setUri(sourceChild.getTextContent());
                    }
                }
            } else if (child.getNodeName().equals("Data")) {
                ret.setValue(child.getTextContent());
            } else if (child.getNodeName().equals("Meta")) {
                NodeList metaNl = child.getChildNodes();
                for (int metaIdx = 0; metaIdx < metaNl.getLength(); metaIdx++) {
                    Node metaChild = metaNl.item(metaIdx);
                    if (metaChild.getNodeName().equals("Format")) {
                        ret.setFormat(metaChild.getTextContent());
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public void writeXml(Document xmlDoc, Element xmlRootElement) {
        // Children go out as CmdID, CmdRef, MsgRef, Cmd, TargetRef, SourceRef, Data, then one
        // element per Item; Data is passed on even when null, whereas CommandXml checks for null
        // first.
        Element xmlStatus = xmlDoc.createElement("Status");
        xmlRootElement.appendChild(xmlStatus);
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "CmdID", Integer.toString(getCmdId()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "CmdRef", Integer.toString(getCmdRef()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "MsgRef", Integer.toString(getMsgRef()));
        // Command.typeName needs a non-null cmd, because it calls toString on it; it turns e.g.
        // REPLACE into Replace.
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "Cmd", Command.typeName(getCmd()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "TargetRef", getTargetRef());
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "SourceRef", getSourceRef());

        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "Data", getData());
        if (getItems() != null) {
            for (Item item : items) {
                Element xmlItem = SyncXmlHelper.createItem(xmlDoc, xmlStatus, item);
                xmlStatus.appendChild(xmlItem);
            }
        }
    }
}
