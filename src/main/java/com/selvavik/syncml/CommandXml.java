/*
 * Converts a SyncML command between a DOM element and the Command model. The Node constructor
 * walks the element's direct children, filling cmdId, data and items, with each Item built by
 * parseItem from its Source or Target LocURI, its Data and its Meta Format. writeXml emits the
 * same shape under a given root element. The Command-copy constructor and toCommand move fields
 * between the model and this XML-aware subclass, sharing one items list rather than copying it.
 */
package com.selvavik.syncml;

import java.util.ArrayList;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.AgentLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Represents a parsed SyncML command that has been received as xml.
 */
public class CommandXml extends Command implements XmlWritable {

    public CommandXml() {
        super();
    }

    /**
     * Takes the other command's items list by reference, so later changes to either object's list
     * show in both.
     */
    public CommandXml(Command command) {
        this.type = command.getType();
        this.cmdId = command.getCmdId();
        this.data = command.getData();
        this.items = command.getItems();
    }

    /**
     * Constructor to parse from a <commandName> xml node. 
     * It's child nodes <CmdID>, <Item> and <Data> will get evaluated.
     *
     */
    public CommandXml(Node xmlCommand) {
        // Starts from sentinels, so an element without CmdID or Data keeps cmdId -1 and data null,
        // while items starts empty rather than null.
        type = null;
        cmdId = -1;
        data = null;
        items = new ArrayList<Item>();
        // The element's own tag names the command and is matched case-insensitively by
        // Command.parseType: <Replace> gives REPLACE, and an unsupported tag such as <Status>
        // gives UNKNOWN.
        type = Command.parseType(xmlCommand.getNodeName());

        NodeList nl = xmlCommand.getChildNodes();
        for (int idx = 0; idx < nl.getLength(); idx++) {
            Node child = nl.item(idx);
            if (child.getNodeName().equals("CmdID")) {
                // The text is parsed without trimming, so whitespace or non-digits around the
                // number throw NumberFormatException; if CmdID repeats, the last one wins.
                cmdId = Integer.parseInt(child.getTextContent());
            } else if (child.getNodeName().equals("Item")) {
                // parse into Item format
                Item item = parseItem(child);
                items.add(item);
            } else if (child.getNodeName().equals("Data")) {
                data = child.getTextContent();
            } else if (child.getNodeName().equals("#text")) {
                // that's ok
            } else {
                AgentLog.debug("CommandXML::construct (from Node) TODO parse " + child.getNodeName());
            }
        }
    }

    @Override
    public void setCmdId(int cmdId) {
        super.setCmdId(cmdId);
    }

    private Item parseItem(Node xmlNodeItem) {
        Item ret = new Item();
        NodeList nl = xmlNodeItem.getChildNodes();
        for (int idx = 0; idx < nl.getLength(); idx++) {
            Node child = nl.item(idx);
            // Source and Target both set the same uri, so when an Item carries both, the one that
            // comes later in document order decides the uri.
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
                        // Item.parseFormat upper-cases the text, so 'chr' and 'string' both give
                        // CHR, and anything it does not recognise gives UNKNOWN.
                        ret.setFormat(metaChild.getTextContent());
                    }
                }
            } else if (!child.getNodeName().equals("#text")) { // #text is no xml tag
                System.out.println("CommandXML::parseItem TODO LocalName: " + child.getLocalName() + " NamespaceURI: " + child.getNamespaceURI() + " NodeName: " + child.getNodeName());
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "CommandXML(";
        ret += "cmdID: " + cmdId + " ";
        ret += "cmd: " + type + " ";
        ret += "data: " + data + " ";
        ret += "items: ";
        if (items == null) {
            ret += "null";
        } else {
            ret += " [";
            ret += "\n";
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

    @Override
    public void writeXml(Document xmlDoc, Element xmlRootElement) {
        // Command.typeName capitalises only the first letter of the enum name, so REPLACE becomes
        // the tag <Replace> and SYNCHDR becomes <Synchdr>.
        Element xmlCmd = xmlDoc.createElement(Command.typeName(getType()));
        xmlRootElement.appendChild(xmlCmd);
        // Children are written in the order CmdID, each Item, then Data; a null items list or null
        // data just leaves that part out.
        SyncXmlHelper.appendElement(xmlDoc, xmlCmd, "CmdID", Integer.toString(getCmdId()));

        if (getItems() != null) {
            for (int idx = 0; idx < getItems().size(); idx++) {
                Element item = SyncXmlHelper.createItem(xmlDoc, xmlCmd, getItems().get(idx));
                xmlCmd.appendChild(item);
            }
        }

        if (getData() != null) {
            SyncXmlHelper.appendElement(xmlDoc, xmlCmd, "Data", getData());
        }
    }
    
    /**
     * Returns a plain Command that shares this object's items list.
     */
    public Command toCommand() {
        return new Command(type, cmdId, data, getItems());
    }
}
