package com.selvavik.syncml.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a SyncML command.
 * Uses no XML-specific libraries.
 */
public class Command {

    /**
     * UNKNOWN when the command name did not match any supported type.
     */
    protected CommandType type;
    /**
     * -1 means no command id has been set yet.
     */
    protected int cmdId;
    protected String data;
    /**
     * May be null when built with a null single Item; toString and writeXml both check for this.
     */
    protected List<Item> items;

    /**
     * All the SyncML commands we support (except 'Status', 'Result' is covered)
     */
    public static enum CommandType {
        ADD, ALERT, ATOMIC, COPY, DELETE, EXEC, GET, MAP, MAPITEM, MOVE, PUT, REPLACE, RESULTS, SEARCH, SEQUENCE, SYNC, SYNCHDR, UNKNOWN
    }

    /**
     * Default Constructor
     */
    public Command() {
        this.type = CommandType.UNKNOWN;
        this.cmdId = -1;
        this.data = null;
        this.items = new ArrayList<Item>();
    }

    /**
     * Use this constructor to create a command with multiple Items
     *
     * @param type
     * @param cmdId
     * @param data
     * @param items
     */
    public Command(CommandType type, int cmdId, String data, List<Item> items) {
        this.type = type;
        this.cmdId = cmdId;
        this.data = data;
        // The list is kept by reference, not copied, so later changes by the caller show up here.
        this.items = items;
    }

    /**
     * Use this constructor to create a command with single Item
     *
     * @param type
     * @param cmdId
     * @param data
     * @param item
     */
    public Command(CommandType type, int cmdId, String data, Item item) {
        this.type = type;
        this.cmdId = cmdId;
        this.data = data;
        // A null item leaves items null rather than an empty list, so callers must check before
        // iterating.
        if (item == null) {
            this.items = null;
        } else {
            this.items = new ArrayList<Item>();
            this.items.add(item);
        }
    }

    /**
     * @return CommandType of the cmd eg Delete
     */
    public CommandType getType() {
        return type;
    }

    /**
     * @return integer of Command ID
     */
    public int getCmdId() {
        return cmdId;
    }

    /**
     * @param cmdId set command id
     */
    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    /**
     * @return String of the Data
     */
    public String getData() {
        return data;
    }

    /**
     * @return List of Items
     */
    public List<Item> getItems() {
        return items;
    }


    @Override
    public String toString() {
        String ret = "";
        ret += "Command(";
        ret += "cmd: '" + type + "' ";
        ret += "cmdID: " + cmdId + " ";
        ret += "data: " + data + " ";
        ret += "items: ";

        if (items == null) {
            ret += "null";
        } else {
            ret += "[";
            // Lists over 100 items print only their size, which keeps log lines bounded.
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
     * Convenience method for parsing a text command to a command type
     * Just parses against the commands we support.
     */
    public static CommandType parseType(String cmdString) {
        CommandType ret = CommandType.UNKNOWN;

        if (cmdString == null) {
            return ret;
        }

        cmdString = cmdString.toLowerCase();

        if ("add".equals(cmdString)) {
            ret = CommandType.ADD;
        } else if ("alert".equals(cmdString)) {
            ret = CommandType.ALERT;
        } else if ("atomic".equals(cmdString)) {
            ret = CommandType.ATOMIC;
        } else if ("copy".equals(cmdString)) {
            ret = CommandType.COPY;
        } else if ("delete".equals(cmdString)) {
            ret = CommandType.DELETE;
        } else if ("exec".equals(cmdString)) {
            ret = CommandType.EXEC;
        } else if ("get".equals(cmdString)) {
            ret = CommandType.GET;
        } else if ("map".equals(cmdString)) {
            ret = CommandType.MAP;
        } else if ("mapitem".equals(cmdString)) {
            ret = CommandType.MAPITEM;
        } else if ("move".equals(cmdString)) {
            ret = CommandType.MOVE;
        } else if ("put".equals(cmdString)) {
            ret = CommandType.PUT;
        } else if ("replace".equals(cmdString)) {
            ret = CommandType.REPLACE;
        } else if ("results".equals(cmdString)) {
            ret = CommandType.RESULTS;
        } else if ("search".equals(cmdString)) {
            ret = CommandType.SEARCH;
        } else if ("sequence".equals(cmdString)) {
            ret = CommandType.SEQUENCE;
        } else if ("sync".equals(cmdString)) {
            ret = CommandType.SYNC;
        } else if ("synchdr".equals(cmdString)) {
            ret = CommandType.SYNCHDR;
        }

        return ret;
    }

    /**
     * Turns an enum name into the SyncML element name, e.g. REPLACE becomes "Replace". SYNCHDR
     * gives "Synchdr" and MAPITEM gives "Mapitem". A null type throws NullPointerException.
     */
    public static String typeName(CommandType commandType) {
        String ret = commandType.toString();

        ret = ret.substring(0, 1).toUpperCase() + ret.substring(1).toLowerCase();
        return ret;
    }

}
