/*
 * Builds a SyncML <Results> element from a Status model. The constructor copies the Status's
 * references, command id, command type and items, but not its data. writeXml then appends one
 * Results child to the given root, holding those values in a fixed order followed by one Item
 * element per item.
 */
package com.selvavik.syncml;

import java.util.List;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.model.Status;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResultXml implements XmlWritable {

    protected int msgRef;
    protected int cmdRef;
    protected int cmdId;
    protected Command.CommandType cmd;
    protected String targetRef;
    protected String sourceRef;

    protected List<Item> items;

    /**
     * The items list is taken by reference from the Status, not copied; a Status made by its
     * no-argument constructor hands over null here, which writeXml treats as no items.
     */
    public ResultXml(Status status) {
        this.msgRef = status.getMsgRef();
        this.cmdRef = status.getCmdRef();
        this.cmdId = status.getCmdId();
        this.cmd = status.getCmd();
        this.targetRef = status.getTargetRef();
        this.sourceRef = status.getSourceRef();
        this.items = status.getItems();
    }

    public Command.CommandType getCmd() {
        return cmd;
    }

    public int getCmdId() {
        return cmdId;
    }

    public int getMsgRef() {
        return msgRef;
    }

    public int getCmdRef() {
        return cmdRef;
    }

    public String getTargetRef() {
        return targetRef;
    }

    public String getSourceRef() {
        return sourceRef;
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    public String toString() {
        String ret = "";
        ret += "ResultXML(";
        ret += "cmdID: " + cmdId + " ";
        ret += "cmd: " + cmd + " ";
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
            // Lists above 100 items are summarised by their size, e.g. 150 items print as ' list
            // too big to be printed (size: 150) '.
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
        // Child order is CmdID, CmdRef, MsgRef, Cmd, TargetRef, SourceRef, then items; the int
        // fields are written as decimal text, so an unset reference appears as -1.
        Element xmlStatus = xmlDoc.createElement("Results");
        xmlRootElement.appendChild(xmlStatus);
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "CmdID", Integer.toString(getCmdId()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "CmdRef", Integer.toString(getCmdRef()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "MsgRef", Integer.toString(getMsgRef()));
        // Cmd is written as the capitalised enum name, e.g. ALERT becomes Alert and an unset
        // command becomes Unknown.
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "Cmd", Command.typeName(getCmd()));
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "TargetRef", getTargetRef());
        SyncXmlHelper.appendElement(xmlDoc, xmlStatus, "SourceRef", getSourceRef());

        if (getItems() != null) {
            for (Item item : items) {
                Element xmlItem = SyncXmlHelper.createItem(xmlDoc, xmlStatus, item);
                xmlStatus.appendChild(xmlItem);
            }
        }
    }
}
