/*
 * Models one node of a management tree: a type tag plus named child nodes, which themselves hold
 * children, forming a recursive structure. getChild resolves a name against the children and falls
 * back to a wildcard entry. equals, hashCode and toString all walk the whole subtree through the
 * children map.
 */
package com.selvavik.andsf.policy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a management tree node, and can hold paths and children.
 */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = -1733536852633063570L;

    public enum NodeType {
        NODE, CHR, BIN, BOOL, INT, UNKNOWN
    }

    /**
     * Keys are child names; a key of "*" matches any name not present on its own.
     */
    public Map<String, TreeNode> children;

    public NodeType               nodeType;

    public TreeNode() {
        this.children = new HashMap<String, TreeNode>();
        // The type stays null until setNodeType is called, and getNodeTypeName expects it set
        // because formatNodeType calls toString on it.
        this.nodeType = null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The children map's hash folds in each child's hashCode, so the result covers the whole
        // subtree.
        result = prime * result + ((this.children == null) ? 0 : this.children.hashCode());
        result = prime * result + ((this.nodeType == null) ? 0 : this.nodeType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TreeNode other = (TreeNode) obj;
        if (this.children == null) {
            if (other.children != null) {
                return false;
            }
        } else if (!this.children.equals(other.children)) {
            return false;
        }
        if (this.nodeType != other.nodeType) {
            return false;
        }
        return true;
    }

    /**
     * An exact name wins over "*": with children "a" and "*", "a" returns the "a" node, "b"
     * returns the "*" node, and with no "*" entry "b" returns null.
     */
    public TreeNode getChild(String key) {
        if (this.children.containsKey(key)) {
            return this.children.get(key);
        } else if (this.children.containsKey("*")) {
            return this.children.get("*");
        } else {
            return null;
        }
    }

    public void putChild(String name, TreeNode node) {
        this.children.put(name, node);
    }

    public void setNodeType(NodeType nt) {
        this.nodeType = nt;
    }

    public NodeType getNodeType() {
        return this.nodeType;
    }

    public String getNodeTypeName() {
        return formatNodeType(this.nodeType);
    }

    public static String formatNodeType(NodeType nt) {
        return nt.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        this.appendTo(b, "");
        return b.toString();
    }

    /**
     * Each level adds four spaces of indent, and a child's "NodeType:" text follows its
     * "ChildName:" on the same line.
     */
    private void appendTo(StringBuilder b, String indent) {
        b.append("NodeType: " + this.nodeType + "\n");
        for (String key : this.children.keySet()) {
            b.append(indent + "ChildName: " + key + " ");
            TreeNode val = this.children.get(key);
            val.appendTo(b, indent + "    ");
        }
    }
}
