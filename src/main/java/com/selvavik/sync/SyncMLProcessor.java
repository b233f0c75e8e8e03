package com.selvavik.sync;

import android.util.Base64;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.andsf.policy.HandleResult;
import com.selvavik.andsf.policy.TreeNode;
import com.selvavik.andsf.policy.TreeNode.NodeType;
import com.selvavik.andsf.policy.TreeStore;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Command.CommandType;
import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.model.Status;
import com.selvavik.util.AgentLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device synchronise.
 *
 */
public class SyncMLProcessor {

    /**
     * Handle to local db.
     */
    private TreeStore dataStore;

    /**
     * Default constructor.
     */
    public SyncMLProcessor() {
        // Without a store, any non-null command will fail with a NullPointerException in execute.
        dataStore = null;
    }

    /**
     * Data Base constructor.
     */
    public SyncMLProcessor(TreeStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Execute single command on local datastore.
     *
     * @param command SyncML command
     * @return command status
     */
    public Status execute(Command command) {
        //create a status we will return from this method based on the result from dataStore
        Status status = null;
        boolean success;

        if (command == null) {
            // no command, reply with a server error status
            status = new Status();
            // A null command still gets a reply, an error status with no command id.
            status.setData(Status.CODE_SERVER_ERROR);
        } else if (command.getType() == CommandType.GET) {

            // store complex request
            Map<String, String> searches = new HashMap<String, String>();

            // check if search is requested for GET command, if so, copy search query to searches and remove search query from item uri
            for (Item item : command.getItems()) {
                try {
                    URI uri = new URI(item.getUri());
                    String query = uri.getQuery();
                    // Only the exact query list=StructData is handled; the path becomes the key of
                    // searches, and the item URI is cut down to the path so the store looks up the
                    // plain node.
                    if (query != null && query.equals("list=StructData") && item.getUri().indexOf('?') > 0) {
                        searches.put(uri.getPath(), query);
                        item.setUri(uri.getPath());
                    }
                } catch (URISyntaxException e) {
                    AgentLog.debug("SyncMLProcessor::executeOnLocalDataBase exception " + e + " for " + item.getUri());
                }
            }

            // retrieve data based on command items
            HandleResult result = dataStore.execute(command);

            success = result.isSuccess();
            if (!success) {
                // failed to retrieve data
                status = new Status(0, command.getCmdId(), 0, command.getType(), null, null, Status.CODE_SERVER_ERROR);
            } else {
                //convert the result from dataStore to output items
                List<Item> outputItems = new ArrayList<Item>();
                Map<String, DataNode> items = result.getData();

                //find common root and use it to make items relative to root
                String commonRoot = commonPrefix(items.keySet().toArray(new String[items.size()]));

                for (Map.Entry<String, DataNode> entry : items.entrySet()) {
                    String uri = entry.getKey();
                    try {
                        // Keys are cut down by the common root; with root "a/b" the key "a/b/c"
                        // becomes "c".
                        uri = uri.substring(commonRoot.length());
                        if (uri.startsWith("/")) {
                            uri = uri.substring(1);
                        }
                        if (uri.equals("")) {
                            // The common root itself is sent as ".", as in a search.
                            uri = ".";
                        }
                    } catch (IndexOutOfBoundsException e) {
                        AgentLog.debug("SyncMLProcessor::search IndexOutOfBoundsException " + e);
                    }

                    DataNode node = entry.getValue();

                    //add to outputItems based on node type
                    NodeType nodeType = null;
                    // value of the output item
                    String value = "";

                    // get the node definition from the schema tree
                    TreeNode schemaNode = dataStore.getSchema(entry.getKey());

                    // null checks, some nodes don't exist on the schema
                    if (schemaNode == null || (nodeType = schemaNode.getNodeType()) == null) {
                        // Nodes unknown to the schema, or without a type, are left out of the
                        // reply without any error.
                        continue;
                    }

                    if (nodeType == NodeType.NODE) {
                        if (searches.containsKey(entry.getKey())) {
                            List<Item> searchResults = dataStore.listValues(entry.getKey());
                            if (searchResults != null) {
                                for (Item searchResult : searchResults) {
                                    String substring = searchResult.getUri();
                                    try {
                                        substring = substring.substring(commonRoot.length());
                                        if (substring.startsWith("/")) {
                                            substring = substring.substring(1);
                                        }
                                        if (substring.equals("")) {
                                            // A search hit on the root itself would be empty, so
                                            // it is sent as ".".
                                            substring = ".";
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        AgentLog.debug("SyncMLProcessor::executeOnLocalDataBase IndexOutOfBoundsException " + e);
                                    }
                                    searchResult.setUri(substring);
                                }
                                outputItems.addAll(searchResults);
                            }
                        } else {
                            Map<String, DataNode> children = node.getChildren();
                            for (String key : children.keySet()) {
                                value += key + "/";
                            }
                            if(children.size() > 0) {
                                // Drops the trailing slash; children x and y give "x/y", and no
                                // children give "".
                                value = value.substring(0, value.length() - 1);
                            }
                            outputItems.add(new Item(uri, Item.Format.NODE, value));
                        }
                    } else if (nodeType == NodeType.CHR) {
                        value = (String) node.getValue();
                        outputItems.add(new Item(uri, Item.Format.CHR, value));
                    } else if (nodeType == NodeType.BIN) {
                        // Binary values are sent as Base64 with the B64 format; a value is held
                        // decoded, or as the base64 text it arrived in.
                        Object bytes = node.getValue();
                        value = bytes instanceof byte[] ? Base64.encodeToString((byte[]) bytes, Base64.DEFAULT) : (String) bytes;
                        outputItems.add(new Item(uri, Item.ContentType.BIN, Item.Format.B64, value));
                    } else if (nodeType == NodeType.BOOL) {
                        value = String.valueOf( ((Boolean)node.getValue()) );
                        outputItems.add(new Item(uri, Item.Format.BOOL, value));
                    } else if (nodeType == NodeType.INT) {
                        value = String.valueOf( ((Integer)node.getValue()) );
                        outputItems.add(new Item(uri, Item.Format.INT, value));
                    } else if (nodeType == NodeType.UNKNOWN) {
                        AgentLog.error("SyncMLProcessor::search error node type is unknown");
                    }
                }

                // complex messages include common root - make items relative to common root and include common root in message
                status = new Status(0, command.getCmdId(), 0, command.getType(), null, commonRoot, Status.CODE_OK);
                status.setItems(outputItems);
            }

        } else {
            HandleResult result = dataStore.execute(command);
            String responseCode;
            success = result.isSuccess();
            if (success) {
                responseCode = Status.CODE_OK;
            } else {
                responseCode = Status.CODE_SERVER_ERROR;
            }
            status = new Status(0, command.getCmdId(), 0, command.getType(), null, null, responseCode);
        }

        return status;
    }

    /**
     * Finds common prefix in the set of paths.
     *
     * This method splits (using / char) each path in the list to a list of tokens and then finds ordered list of shared tokens.
     *
     * @param paths list of paths to check
     * @return common prefix in all paths
     */
    protected String commonPrefix(String[] paths) {
        // With no paths, minLength is 0 and the common prefix is empty.
        String[][] tokens = new String[paths.length][];

        int minLength = paths.length > 0 ? Integer.MAX_VALUE : 0;
        for (int i = 0 ; i < paths.length ; i++) {
            // Leading or doubled slashes yield empty tokens, so "/a/b" and "a/b" do not match at
            // the first token.
            tokens[i] = paths[i].split("/");
            if (tokens[i].length < minLength) minLength = tokens[i].length;
        }

        String prefix = "";
        String token;

        for (int j = 0 ; j < minLength ; j++) {
            token = tokens[0][j];

            for (int k = 1 ; k < paths.length ; k++) {
                // Comparison is per token, so "a/bc" and "a/bd" share "a", not "a/b".
                if (!token.equals(tokens[k][j])) {
                    // tokens don't match, return current prefix
                    if (prefix.endsWith("/")) {
                        prefix = prefix.substring(0, prefix.length() - 1);
                    }

                    return prefix;
                }
            }

            prefix = prefix + token + "/";
        }

        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        // A single path returns itself, for example "a/b/c".
        return prefix;
    }
}
