/*
 * Plain model of a SyncML Status element. It holds the message and command references it answers,
 * the command type, the target and source refs, a status code kept in data, and optional items.
 * Subclasses parse it from XML or write it to XML, reading the protected fields directly.
 */
package com.selvavik.syncml.model;

import java.util.List;

/**
 * Class for a SyncML 'Status' element.
 * Uses no XML-specific libraries.
 */
public class Status {

    // SyncML status codes
    public static String CODE_OK = "200";
    /**
     * These codes are strings because the status code is stored in the data field, which is a
     * String.
     */
    public static String CODE_SERVER_ERROR = "500";
    public static String CODE_BAD_REQUEST = "400";
    public static String CODE_UNAUTHORIZED = "401";
    public static String CODE_REQUESTED_RANGE_INVALID = "416";
    
    /**
     * msgRef, cmdRef and cmdId use -1 to mean unset.
     */
    protected int msgRef;
    protected int cmdRef;
    protected int cmdId;
    protected Command.CommandType cmd;
    protected String targetRef;
    protected String sourceRef;
    /**
     * Holds the status code, e.g. "200"; the full constructor stores its statusCode argument here.
     */
    protected String data;
    protected List<Item> items;

    public Status(int msgRef, int cmdRef, int cmdId, Command.CommandType cmd, String targetRef, String sourceRef, String statusCode) {
        // this() sets the defaults first; items is not a parameter, so it stays null until
        // setItems is called.
        this();
        this.msgRef = msgRef;
        this.cmdRef = cmdRef;
        this.cmdId = cmdId;
        this.cmd = cmd;
        this.targetRef = targetRef;
        this.sourceRef = sourceRef;
        this.data = statusCode;
    }

    /**
     * Defaults are -1 for every number, UNKNOWN for the command, and null for the strings and
     * items.
     */
    public Status() {
        this.msgRef = -1;
        this.cmdRef = -1;
        this.cmdId = -1;
        this.cmd = Command.CommandType.UNKNOWN;
        this.targetRef = null;
        this.sourceRef = null;
        this.data = null;
        this.items = null;
    }
    
    /*
     * Getters - TODO private the members for safety
     */

    /**
     * @return the cmd
     */
    public Command.CommandType getCmd() {
        return cmd;
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * @return the cmdId
     */
    public int getCmdId() {
        return cmdId;
    }

    public String getData() {
        return data;
    }
    
    public void setMsgRef(int msgRef) {
        this.msgRef = msgRef;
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

    

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        String ret = "";
        ret += "Status(";
        ret += "msgref: " + msgRef + " ";
        ret += "cmdref: " + cmdRef + " ";
        ret += "cmdid: '" + cmdId + "' ";
        ret += "cmd: '" + cmd + "' ";
        ret += "targetref: '" + targetRef + "' ";
        ret += "sourceref: '" + sourceRef + "' ";
        ret += "data: " + data + " ";
        ret += "items: ";

        if (items == null) {
            ret += "null";
        } else {
            ret += " [";
            ret += "\n";
            // Above 100 items only the count is printed, which keeps log lines bounded; e.g. 101
            // items print as size: 101.
            if (items.size() > 100) {
                ret += " list too big to be printed (size: " + items.size() + ") ";
            } else {
                for (Item item : items) {
                    ret += item.toString() + ", \n";
                }
            }
            ret += " ] ";
        }
        ret += " )";
        return ret;
    }

}
