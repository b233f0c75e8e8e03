package com.selvavik.andsf.policy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * DataNode defines a tree node
 *
 */
public class DataNode implements Serializable {

    /**
     * default serial version uid
     */
    private static final long serialVersionUID = 1L;
    /**
     * tree node children
     */
    private Map<String, DataNode> children = new HashMap<String, DataNode>();
    /**
     * transient child Cache
     */
    private transient Map<String, DataNode> childCache;
    /**
     * tree node value
     */
    private Object value; //can be a dynamic type
    /**
     * tree node old value in case it needs to be reverted
     */
    private Object previousValue;

    /**
     * Get tree node hashcode
     */
    @Override
    public synchronized int hashCode() {
        final int prime = 31;
        int result = 1;
        // Covers children and value but not previousValue, matching equals.
        result = prime * result + ((children == null) ? 0 : children.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /**
     * Check two tree nodes equality
     */
    @Override
    public synchronized boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataNode other = (DataNode) obj;
        if (children == null) {
            if (other.children != null) {
                return false;
            }
        } else if (!children.equals(other.children)) {
            return false;
        }
        if (value == null) {
            if (other.value != null) {
                return false;
            }
        } else if (!value.equals(other.value)) {
            return false;
        }
        return true;
    }

    /**
     * default constructor
     */
    public DataNode() {
    }

    /**
     * @param aVal tree node children map
     * @param aData value of the node
     */
    public DataNode(Map<String, DataNode> aVal, Object aData) {
        if (aVal != null) {
            this.children = aVal;
        }
        value = aData;
    }

    /**
     *
     * @return mapf of child nodes
     */
    public synchronized Map<String, DataNode> getChildren() {
        // A copy is handed out so callers can iterate while the tree changes; setChild and
        // removeChild drop it so the next call sees current children.
        if (childCache == null) {
            childCache = new HashMap<String, DataNode>(children);
        }
        return childCache;
    }

    /**
     *
     * @param aName name of wanted child node
     * @return child node or null
     */
    public synchronized DataNode getChild(String aName) {
        return children.containsKey(aName) ? children.get(aName) : null;
    }

    /**
     * Set a child node
     *
     * @param aName
     * @param aDataNode
     */
    public synchronized void setChild(String aName, DataNode aDataNode) {
        children.put(aName, aDataNode);
        childCache = null;
    }

    /**
     * Remove a child from the node children map
     *
     * @param aName
     * @return removed node
     */
    public synchronized DataNode removeChild(String aName) {
        childCache = null;
        return children.remove(aName);
    }

    /**
     * Set value of the node
     *
     * @param aVal
     */
    public synchronized void setValue(Object aVal) {
        // Only one step of history is kept; a second setValue loses the earlier value.
        previousValue = value;
        value = aVal;
    }

    /**
     * Revert the node value to the older value
     */
    public synchronized void revertValue() {
        value = previousValue;
    }

    /**
     * Get the node value
     *
     * @return
     */
    public synchronized Object getValue() {
        return value;
    }

    /**
     * @return the node
     */
    @Override
    public synchronized String toString() {
        StringBuilder s = new StringBuilder();
        appendTo(s, "");
        return s.toString();
    }

    /**
     * Write tree node object
     *
     * @param aOut
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream aOut) throws IOException {
        // Iterative pre-order walk so deep trees do not overflow the call stack; each node is
        // written with its depth so readObject can rebuild the nesting.
        Stack<WriteFrame> dataNodeStack = new Stack<WriteFrame>();
        dataNodeStack.push(new WriteFrame(this, ".", 0));
        while (!dataNodeStack.empty()) {
            WriteFrame top = dataNodeStack.pop();
            aOut.writeObject(new SerializedNode(top.name, top.node.value, top.depth));
            for (String key : top.node.children.keySet()) {
                // Children are pushed after their parent is written, so every node follows its
                // parent in the stream.
                dataNodeStack.push(new WriteFrame(top.node.children.get(key), key, top.depth + 1));
            }
        }
    }

    /**
     * Read tree node object
     *
     * @param aIn
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream aIn) throws IOException, ClassNotFoundException {
        Stack<ReadFrame> stack = new Stack<ReadFrame>();

        try {

            SerializedNode readObject = (SerializedNode) aIn.readObject();
            // The first record is this node itself, as written first by writeObject.
            stack.push(new ReadFrame(this, readObject.depth));
            value = readObject.value;
            children = new HashMap<String, DataNode>();
            childCache = null;

            // read until the end of the stream is reached
            while (true) {
                readObject = (SerializedNode) aIn.readObject();
                // Pop to the nearest frame shallower than the new record; that frame is its
                // parent.
                while (stack.peek().depth >= readObject.depth) {
                    stack.pop();
                }

                DataNode localNode = stack.peek().node;
                String localKey = readObject.name;
                DataNode newNode = new DataNode(null, readObject.value);
                localNode.setChild(localKey, newNode);
                stack.push(new ReadFrame(newNode, readObject.depth));
            }
        } catch (OptionalDataException e) {
            // Only end-of-data ends reading; other data errors are rethrown.
            if (!e.eof) {
                throw e;
            }
        }
    }

    /**
     *
     * @param s
     * @param prefixAppender
     */
    private void appendTo(StringBuilder s, String prefixAppender) {

        s.append("Object: " + value + "\n");

        for (String key : children.keySet()) {
            s.append(prefixAppender + "ChildName: " + key + " ");
            children.get(key).appendTo(s, prefixAppender + "    ");
        }


    }

    private static class ReadFrame {

        DataNode node;
        int depth;

        public ReadFrame(DataNode anode, int aDepth) {
            node = anode;
            depth = aDepth;
        }
    }

    private static class WriteFrame {

        DataNode node;
        int depth;
        String name;

        public WriteFrame(DataNode anode, String aName, int aDepth) {
            node = anode;
            depth = aDepth;
            name = aName;
        }
    }

    /**
     * One node in the flat stream: name, value, and depth from the root, where the root is 0.
     */
    private static class SerializedNode implements Serializable {

        /**
         * default serial version uid
         */
        private static final long serialVersionUID = 1L;

        public SerializedNode(String aName, Object aVal, Integer aDepth) {
            name = aName;
            value = aVal;
            depth = aDepth;
        }

        @Override
        public String toString() {
            return "SerializedDataTreeNode: " + name + ":" + value + ":" + depth;
        }
        String name;
        Object value; //can be a dynamic type
        Integer depth;
    }
}
