/*
 * Keeps a mutable tree of DataNode values, addressed by slash-separated URIs that start with "./",
 * and applies ADD, DELETE, GET and REPLACE commands to it. The SchemaHolder's TreeNode tree
 * supplies the schema. execute is the synchronized entry point. The handlers walk the tree with
 * findNode and parentNode, and add and replace check each item's format against getSchema. Add,
 * delete and replace undo their earlier items when a later item fails, and get drops its partial
 * results. hasNode, listValues, trimStatistics, resetTree and toString issue commands through
 * execute, and saveState trims statistics before serializing the root.
 */
package com.selvavik.andsf.policy;

import android.util.Base64;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;
import com.selvavik.util.AgentLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

public class TreeStoreImpl implements TreeStore {

    /**
     * Live data tree that findNode and parentNode walk; loadState swaps it out as a whole.
     */
    private DataNode root = null;
    /**
     * Schema tree read by getSchema; it is built once per store and never replaced, so a loaded
     * tree is still checked against it.
     */
    private SchemaHolder schema = null;
    /**
     * Most children kept under the RuleEventStatistics node when trimStatistics runs.
     */
    private int maxStats = 200;

    public TreeStoreImpl(int aMaxStats) {
        // The default setup, including the ./ANDSF add, runs before the limit is overridden, so
        // the cap only affects later trims.
        this();
        maxStats = aMaxStats;
    }

    public TreeStoreImpl() {
        root = new DataNode();
        schema = new SchemaHolder();

        maxStats = 200;
        // Seeds ./ANDSF so a fresh store already has its base node; the add passes through the
        // same schema check as any other item.
        execute(new Command(Command.CommandType.ADD, 0, null, new Item("./ANDSF", Item.Format.NODE, null)));
    }

    @Override
    public boolean hasNode(String item) {
        // Success means findNode reached the URI; the node itself is discarded.
        HandleResult hr = execute(new Command(Command.CommandType.GET, 4, "",
            new Item(item, Item.Format.NODE, null)));
        return hr.isSuccess();
    }

    @Override
    public synchronized HandleResult execute(Command command) {
        HandleResult hr = new HandleResult();
        try {
            // Types are matched by comparing with Command.parseType of each name. Any other type
            // falls through to the error result, whose success flag keeps its false default.
            if (command.getType() == Command.parseType("ADD")) {
                return addNodes(command);
            } else if (command.getType() == Command.parseType("DELETE")) {
                return deleteNodes(command);
            } else if (command.getType() == Command.parseType("GET")) {
                return getNodes(command);
            } else if (command.getType() == Command.parseType("REPLACE")) {
                return replaceNodes(command);
            }
        } catch (TreeException e) { }

        hr.setError("Invalid Commmand"); //this should never hit
        return hr;
    }

    private HandleResult addNodes(Command command) throws TreeException {

        HandleResult hr = new HandleResult();

        // if one add fails all adds should fail
        List<Item> items = command.getItems();
        // URIs added so far, in order; on failure they are removed newest first so the tree ends
        // as it started.
        List<String> trace = new LinkedList<String>();

        try {
            ListIterator<Item> li = items.listIterator();
            while (li.hasNext()) {
                Item item = li.next();
                // Schema and parent are looked up against the live tree, so an earlier item of the
                // same command can supply the parent of a later one, e.g. ./ANDSF/A then
                // ./ANDSF/A/B.
                TreeNode schemaNode = getSchema(item.getUri());
                DataNode parent = parentNode(item.getUri());
                if (parent == null) {
                    throw new TreeException("Parent Instance Does Not Exist for URI=" + item.getUri());
                }
                // A BIN schema node accepts only the B64 format. Any other schema type must match
                // the format name exactly, so a CHR node rejects an INT item.
                if (schemaNode == null) {
                    throw new TreeException("Invalid Child Node for Parent for URI=" + item.getUri());
                } else if (schemaNode.getNodeType() == TreeNode.NodeType.BIN) {
                    if (item.getFormat() != Item.Format.B64) {
                        throw new TreeException("Current implementation only support b64 for binary data (for " + item.getUri() + ") got " + item.getFormat());
                    }
                } else if (!Item.formatName(item.getFormat()).equals(schemaNode.getNodeTypeName())) {
                    throw new TreeException("Data Type Mismatch (expect " + schemaNode.getNodeTypeName() + " but get " + item.getFormat() + " for " + item.getUri() + ")");
                }

                // Existing nodes are refused rather than overwritten, so every traced URI was
                // absent before this command and removing it restores the prior state.
                if (findNode(item.getUri()) != null) {
                    throw new TreeException("Instance Already Exists (for " + item.getUri() + ")");
                }

                DataNode node = new DataNode();
                // Conversion depends on content type and format; combinations not listed, such as
                // a NODE item, leave the value null. Boolean.valueOf yields false for any text but
                // true in any case. Integer.valueOf throws on non-numeric text, which reaches the
                // catch below and reverts the batch.
                if (item.getContentType() == Item.ContentType.TEXTPLAIN) {
                    if (item.getFormat() == Item.Format.CHR) {
                        node.setValue(item.getValue());
                    } else if (item.getFormat() == Item.Format.B64) {
                        node.setValue(item.getValue()); // should be base64encoded
                    } else if (item.getFormat() == Item.Format.BOOL) {
                        node.setValue(Boolean.valueOf(item.getValue()));
                    } else if (item.getFormat() == Item.Format.INT) {
                        node.setValue(Integer.valueOf(item.getValue()));
                    }
                } else if (item.getContentType() == Item.ContentType.BIN) {
                    if (item.getFormat() == Item.Format.B64) {
                        // Binary content is stored as decoded bytes, while text-plain B64 keeps
                        // the encoded string; listValues renders both.
                        node.setValue(decodeBase64(item.getValue()));
                    }
                }

                // The node is attached only after every check has passed, so a failing item never
                // leaves a node behind.
                parent.setChild(leafName(item.getUri()), node);
                trace.add(item.getUri()); // for revert
            }
            hr.setSuccess(Boolean.valueOf(true));
        } catch (Exception e) {
            AgentLog.error("AndsfAPIImpl::add exception " + e);
            // revert the nodes added so far
            while (trace.size() > 0) {
                String removed = trace.remove(trace.size() - 1);
                // The parent is found again by path. Removing newest first means a parent added in
                // this batch is still present when its child is removed.
                DataNode parent = parentNode(removed);
                if (parent != null) {
                    parent.removeChild(leafName(removed));
                }
            }
            hr.setSuccess(Boolean.valueOf(false));
            hr.setError(e.getMessage());
        }
        return hr;
    }

    private HandleResult deleteNodes(Command command) throws TreeException {
        HandleResult hr = new HandleResult();
        // Each removed subtree, paired with the path it came from, so a failure can reattach it.
        List<PendingEntry> pendingUpdates = new LinkedList<PendingEntry>();
        try {
            ListIterator<Item> li = command.getItems().listIterator();

            while (li.hasNext()) {
                Item item = li.next();
                // "." detaches all of the root's children but keeps the root node itself.
                if (item.getUri().equals(".")) {
                    DataNode remove = root;
                    if (remove == null) {
                        throw new TreeException("Instance Does Not Exist (for \".\")");
                    }
                    // Keys are copied first because removeChild changes the child map being
                    // iterated. Each child is kept under its own path, so a rollback puts it back
                    // under the root.
                    Vector<String> childNames = new Vector<String>();
                    for (String string : remove.getChildren().keySet()) {
                        childNames.add(string);
                    }
                    for (String string : childNames) {
                        pendingUpdates.add(new PendingEntry("./" + string, remove.removeChild(string)));
                    }
                } else {
                    // A URI needs both an existing parent and an existing node; findNode repeats
                    // the walk so that a missing leaf is reported apart from a missing parent.
                    DataNode parent = parentNode(item.getUri());
                    if (parent == null) {
                        throw new TreeException("Parent Instance Does Not Exist (for " + item.getUri() + ")");
                    }
                    DataNode node = findNode(item.getUri());
                    if (node == null) {
                        throw new TreeException("Instance Does Not Exist (for " + item.getUri() + ")");
                    }
                    // removeChild returns the detached subtree, so its descendants come back
                    // intact on rollback.
                    pendingUpdates.add(new PendingEntry(item.getUri(), parent.removeChild(leafName(item.getUri()))));
                }
            }
            hr.setSuccess(Boolean.valueOf(true));
        } catch (Exception e) {
            AgentLog.debug("AndsfAPIImpl::delete exception " + e);
            // Entries are restored newest first by path lookup; each reattached subtree is the
            // same object that was removed.
            while (pendingUpdates.size() > 0) {
                PendingEntry pe = pendingUpdates.remove(pendingUpdates.size() - 1);
                DataNode parent = parentNode(pe.key);
                if (parent != null) {
                    if (parent.getChild(leafName(pe.key)) != null) {
                        // Newer entry should not exist for this key
                    }
                }

                parent.setChild(leafName(pe.key), pe.value);
            }
            hr.setSuccess(Boolean.valueOf(false));
            hr.setError(e.getMessage());
        }
        return hr;
    }

    private HandleResult replaceNodes(Command command) throws TreeException {

        HandleResult hr = new HandleResult();

        // Nodes already changed by this command. setValue keeps one previous value, and
        // revertValue restores it on failure.
        Vector<DataNode> pendingUpdates = new Vector<DataNode>();
        try {
            ListIterator<Item> li = command.getItems().listIterator();

            while (li.hasNext()) {
                Item item = li.next();

                TreeNode schemaNode = getSchema(item.getUri());
                // Unlike add, replace needs the node to exist and never creates one; existence is
                // checked before the schema.
                DataNode node = findNode(item.getUri());
                if (node == null) {
                    throw new TreeException("Instance Does Not Exist (for " + item.getUri() + ")");
                }

                if (schemaNode == null) {
                    throw new TreeException("Invalid Child Node for Parent (for " + item.getUri() + ")");

                } else if (schemaNode.getNodeType() == TreeNode.NodeType.BIN) {
                    if (item.getFormat() != Item.Format.B64) {
                        throw new TreeException("Current implementation only support b64 for binary data (for " + item.getUri() + ")");
                    }
                } else if (!Item.formatName(item.getFormat()).equals(schemaNode.getNodeTypeName())) {
                    throw new TreeException("Data Type Mismatch (expect " + schemaNode.getNodeTypeName() + " but get " + item.getFormat() + " for " + item.getUri() + ")");
                }

                // Replace only the Leaf Nodes
                if (item.getContentType() == Item.ContentType.TEXTPLAIN) {
                    // Conversion mirrors addNodes. If Integer.valueOf throws, setValue is never
                    // reached and the node is not yet listed, so only earlier nodes are reverted.
                    if (item.getFormat() == Item.Format.CHR) {
                        node.setValue(item.getValue());
                    } else if (item.getFormat() == Item.Format.B64) {
                        node.setValue(item.getValue()); // should be base64encoded
                    } else if (item.getFormat() == Item.Format.BOOL) {
                        node.setValue(Boolean.valueOf(item.getValue()));
                    } else if (item.getFormat() == Item.Format.INT) {
                        node.setValue(Integer.valueOf(item.getValue()));
                    }
                } else if (item.getContentType() == Item.ContentType.BIN) {
                    if (item.getFormat() == Item.Format.B64) {
                        node.setValue(decodeBase64(item.getValue()));
                    }
                }

                // A node is recorded only after its value is set, so every listed node has a
                // previous value to go back to.
                pendingUpdates.add(node);
            }
            hr.setSuccess(Boolean.TRUE);
        } catch (Exception e) {
            AgentLog.debug("AndsfAPIImpl::replace exception " + e);

            // Each node reverts on its own, so the order of this loop does not matter.
            for (int j = 0, size = pendingUpdates.size(); j < size; j++) {
                pendingUpdates.elementAt(j).revertValue();
            }

            hr.setSuccess(Boolean.FALSE);
            hr.setError(e.getMessage());
        }

        return hr;
    }

    private HandleResult getNodes(Command command) throws TreeException {
        HandleResult hr = new HandleResult();
        try {
            ListIterator<Item> li = command.getItems().listIterator();

            while (li.hasNext()) {
                Item item = li.next();
                DataNode node = findNode(item.getUri());
                if (node == null) {
                    throw new TreeException("Instance Does Not Exist (for " + item.getUri() + ")");
                }
                // The map holds the tree's own DataNode objects, so callers see later changes and
                // can alter the tree through them.
                hr.putData(item.getUri(), node);
            }
            hr.setSuccess(Boolean.valueOf(true));
        } catch (Exception e) {
            // On any miss the partial results are dropped, so the data is either complete or
            // empty.
            hr.clearData();
            hr.setSuccess(Boolean.valueOf(false));
            hr.setError(e.getMessage());
        }
        return hr;
    }

    /**
     * Returns the text after the last slash: "./ANDSF/Ext" becomes "/ANDSF/Ext" and then "Ext".
     * "./" gives an empty name, and a URI without the "./" prefix gives null.
     */
    private String leafName(String aUri) {
        if (!aUri.startsWith("./")) {
            return null;
        }
        String result = aUri.substring(1);

        // since leaf is the name only following on from a path we just only
        // have to focus on the last group of characters
        int index = result.lastIndexOf("/"); //may not be case sensitive
        result = result.substring(index + 1, result.length());
        return result;
    }

    /**
     * Returns the node above the last segment, which may itself be missing. For "./A/B" it returns
     * A whether or not B exists, and null when A is absent. "./" and "./A" both return the root,
     * and a URI without the "./" prefix gives null.
     */
    private DataNode parentNode(String aUri) {
        if (aUri.startsWith("./")) {
            String remain = aUri.substring(1);
            StringTokenizer st = new StringTokenizer(remain, "/");

            DataNode dataNode = root;
            DataNode oldDataNode = dataNode;

            while (st.hasMoreTokens()) {
                // StringTokenizer skips empty segments, so "./A//B" walks the same path as
                // "./A/B".
                DataNode child = dataNode.getChild(st.nextToken());
                if (child == null && st.hasMoreTokens()) {
                    // target does not exist yet so then the parent does not exist
                    return null;
                }
                // keep the parent of the current step
                oldDataNode = dataNode;
                dataNode = child;
            }
            return oldDataNode;
        }
        return null;
    }

    /**
     * Returns null when any segment is missing, or when the URI is neither "." nor of the "./"
     * form.
     */
    private DataNode findNode(String aUri) {

        // aUri is based on a path so parent path needs to exist before child path can exist

        // aUri can be "." or "./" for root
        // aUri can be of the form "./some/path"

        DataNode node = null;

        if (aUri.equals(".")) {
            return root;
        }

        // "./" tokenizes to nothing and returns the root.
        if (aUri.startsWith("./")) {
            String remain = aUri.substring(1);
            StringTokenizer st = new StringTokenizer(remain, "/");
            node = root;
            while (st.hasMoreTokens()) {
                node = node.getChild(st.nextToken());
                if (node == null) {
                    if (st.hasMoreTokens()) {
                        // target does not exist yet so then the parent does not exist
                        return null;
                    }
                    // is the target or will remain null if not found
                }
            }
        }

        return node;
    }

    @Override
    public TreeNode getSchema(String aUri) {

        // Walks the schema tree with the same segment rules as findNode. A segment that is not in
        // the schema yields null, which add and replace report as an invalid child node.
        if (aUri.startsWith("./")) {
            String remain = aUri.substring(1);

            StringTokenizer st = new StringTokenizer(remain, "/");
            TreeNode treeNode = schema.getRoot();
            while (st.hasMoreTokens()) {
                treeNode = treeNode.getChild(st.nextToken());
                if (treeNode == null) {
                    if (st.hasMoreTokens()) {
                        // target does not exist yet so then the parent does not exist
                        return null;
                    }
                    // is the target or will remain null if not found
                }
            }
            return treeNode;
        }
        return null;
    }

    /**
     * A decode failure is logged and stored as an empty byte array instead of failing the command,
     * so add or replace still succeed.
     */
    private static byte[] decodeBase64(String value) {
        byte[] result;

        try {
            result = Base64.decode(value, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            AgentLog.error("AndsfAPIImpl::base64Decode(" + value + ") exception " + e);
            result = new byte[0];
        }

        return result;
    }

    /**
     * Flattens the subtree at aUri into Items, parents before children. The GET returns the single
     * node at aUri. A NODE entry is emitted and then each child is listed by a recursive call on
     * its joined path, while leaves are rendered by their schema type.
     */
    @Override
    public List<Item> listValues(String aUri) {
        List<Item> theList = new ArrayList<Item>();

        HandleResult hr = execute(new Command(Command.CommandType.GET, 4, "", new Item(aUri, Item.Format.NODE, null)));

        if (hr.isSuccess().booleanValue()) {
            Map<String, DataNode> map = hr.getData();
            for (Map.Entry<String, DataNode> entry : map.entrySet()) {
                // Entries without a schema node, or whose type is none of the five handled,
                // produce no Item.
                TreeNode schemaNode = getSchema(entry.getKey());
                if (schemaNode != null) {
                    TreeNode.NodeType nt = schemaNode.getNodeType();
                    if (nt != null) {
                        if (nt == TreeNode.NodeType.NODE) {
                            // The value of a NODE entry is cast to String; nodes added with the
                            // NODE format hold null.
                            theList.add(new Item(entry.getKey(), Item.ContentType.TEXTPLAIN, Item.Format.NODE, (String) entry.getValue().getValue()));
                            Map<String, DataNode> children = entry.getValue().getChildren();
                            for (Map.Entry<String, DataNode> childEntry : children.entrySet()) {
                                theList.addAll(listValues(entry.getKey() + "/" + childEntry.getKey()));
                            }
                        } else if (nt == TreeNode.NodeType.CHR) {
                            theList.add(new Item(entry.getKey(), Item.ContentType.TEXTPLAIN, Item.Format.CHR, (String) entry.getValue().getValue()));
                        } else if (nt == TreeNode.NodeType.BIN) {
                            // A binary value is held decoded, or as the base64 text it arrived in.
                            Object value = entry.getValue().getValue();
                            theList.add(new Item(entry.getKey(), Item.ContentType.BIN, Item.Format.B64, value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.DEFAULT) : (String) value));
                        } else if (nt == TreeNode.NodeType.BOOL) {
                            // Typed values are turned back into text, because an Item carries its
                            // value as a string.
                            theList.add(new Item(entry.getKey(), Item.ContentType.TEXTPLAIN, Item.Format.BOOL, String.valueOf((Boolean) entry.getValue().getValue())));
                        } else if (nt == TreeNode.NodeType.INT) {
                            theList.add(new Item(entry.getKey(), Item.ContentType.TEXTPLAIN, Item.Format.INT, String.valueOf((Integer) entry.getValue().getValue())));
                        }
                    }
                }
            }
        }

        return theList;
    }

    @Override
    public void trimStatistics() {
        // trim statistics if there's too many of them.

        DataNode node = findNode("./ANDSF/Ext/Selvavik/RuleEventStatistics");
        if (node != null) {
            Map<String, DataNode> map = node.getChildren();

            if (map != null) {

                if (map.size() > maxStats) {

                    AgentLog.info("AndsfAPIImpl::trim to much stats, trim them (" + map.size() + " > " + maxStats + ")");

                    List<String> sortedList = new ArrayList<String>(map.keySet());
                    Collections.sort(sortedList);
                    Collections.reverse(sortedList);

                    List<Item> items = new ArrayList<Item>();

                    // I need to remove them
                    for (int i = maxStats; i < sortedList.size(); i++) {
                        String name = sortedList.get(i);
                        items.add(new Item("./ANDSF/Ext/Selvavik/RuleEventStatistics/" + name, Item.Format.NODE, null));
                    }

                    execute(new Command(Command.CommandType.DELETE, 0, null, items));
                }
            }
        }
    }

    @Override
    public void resetTree(boolean aIncludeStatistics) {
        if (aIncludeStatistics) {
            if (root != null) {
                // Deleting while iterating is possible because getChildren returns a cached copy;
                // removeChild only drops that cache and leaves the copy untouched.
                for (Map.Entry<String, DataNode> entry : root.getChildren().entrySet()) {
                    if (!"ANDSF".equals(entry.getKey())) {
                        execute(new Command(Command.CommandType.DELETE, 0, null, new Item("./" + entry.getKey(), Item.Format.NODE, null)));
                    }
                }
                DataNode node = findNode("./ANDSF");
                if (node != null) {
                    for (Map.Entry<String, DataNode> entry : node.getChildren().entrySet()) {
                        if (!"UE_Location".equals(entry.getKey())) {
                            execute(new Command(Command.CommandType.DELETE, 0, null, new Item("./ANDSF/" + entry.getKey(), Item.Format.NODE, null)));
                        }
                    }
                }
            }
        } else {
            execute(new Command(Command.CommandType.DELETE, 0, null, new Item(".", Item.Format.NODE, null)));
        }

        // Either branch may have removed ./ANDSF, so it is recreated empty to keep the base node
        // present.
        if (root == null || (root != null && root.getChild("ANDSF") == null)) {
            execute(new Command(Command.CommandType.ADD, 0, null, new Item("./ANDSF", Item.Format.NODE, null)));
        }
    }

    @Override
    public synchronized void saveState(ObjectOutputStream aLogOut) throws IOException {
        // Trimming first bounds the statistics that get written. It runs through execute while
        // this method holds the store's lock, so no other command interleaves.
        trimStatistics();
        aLogOut.writeObject(root);
    }

    @Override
    public synchronized void loadState(ObjectInputStream aStream) throws IOException, ClassNotFoundException {
        // The read object replaces the whole tree; if the cast fails, the old root stays in place.
        root = (DataNode) aStream.readObject();
    }

    @Override
    public String toString() {
        // A GET on "./" returns only the root, and the root's own toString recurses through every
        // child.
        HandleResult result = execute(new Command(Command.CommandType.GET, 4, "", new Item("./", Item.Format.NODE, null)));

        if (!result.isSuccess()) {
            return "Internal error (Reason : " + result.getError() + " )";
        } else {
            Map<String, DataNode> map = result.getData();
            Iterator<String> it = map.keySet().iterator();

            String finalString = "";
            while (it.hasNext()) {
                finalString += map.get(it.next()) + "\n";
            }
            return finalString;
        }
    }

    /**
     * Pairs a removed subtree with the full path it was detached from.
     */
    private static class PendingEntry {

        String key;
        DataNode value;

        PendingEntry(String key, DataNode value) {
            this.key = key;
            this.value = value;
        }
    }
}
