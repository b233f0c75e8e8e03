/*
 * Builds a PolicyTree at construction and keeps its root, which getRoot returns and toString
 * renders.
 */
package com.selvavik.andsf.policy;

public class SchemaHolder {
    
    private TreeNode root = null;

    public SchemaHolder() {
        root = (new PolicyTree()).getRoot();
    }

    public TreeNode getRoot() {
        return root;
    }
    
    @Override
    public String toString() {
        return getRoot().toString();

    }
}
