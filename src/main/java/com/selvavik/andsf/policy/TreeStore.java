package com.selvavik.andsf.policy;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * TreeStore describes the TreeStore interface.
 *
 */
public interface TreeStore {

    /**
     * @param item
     * @return Boolean true or false value.
     */
    boolean hasNode(String item);

    /**
     * @param aCommand
     * @return Handle Result
     */
    HandleResult execute(Command aCommand);

    /**
     * Walks the schema, not the data, so a URI can resolve here before any instance exists;
     * returns null for URIs not starting with "./".
     */
    TreeNode getSchema(String aUri);

    void resetTree(boolean aIncludeStatistics);

    /**
     * Writes the data tree only, after trimming statistics; the schema is rebuilt on construction.
     */
    void saveState(ObjectOutputStream aStream) throws IOException;
    void loadState(ObjectInputStream aStream) throws IOException, ClassNotFoundException;

    void trimStatistics();

    List<Item> listValues(String aUri);
}
