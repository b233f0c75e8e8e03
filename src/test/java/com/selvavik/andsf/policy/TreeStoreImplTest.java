/*
 * Drives TreeStoreImpl directly through execute, the way a SyncML command reaches it, and reads
 * values back with a GET command. The tests check that ADD and REPLACE only accept nodes and
 * formats the schema knows under an existing parent. They also check that a command failing on any
 * one item leaves the tree as it was before that command, including values already changed and the
 * children of a deleted root.
 */
package com.selvavik.andsf.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TreeStoreImplTest {

    /**
     * JUnit creates a new test instance for each method, so each test starts with its own tree.
     */
    private final TreeStore tree = new TreeStoreImpl();

    /**
     * All the items go into one command with id 1, so they succeed or fail together.
     */
    private HandleResult run(Command.CommandType type, Item... items) {
        return tree.execute(new Command(type, 1, null, Arrays.asList(items)));
    }

    private Object value(String uri) {
        // The GET result maps each URI to its node. An INT item comes back as a number, which is
        // why the asserts compare it with 3 rather than "3".
        return run(Command.CommandType.GET, new Item(uri, Item.Format.NODE, null)).getData().get(uri).getValue();
    }

    @Test
    public void addsAndReplacesNodesThatTheSchemaKnows() {
        // The parents come before the child in the item list: Policy, then P1, then RulePriority.
        assertTrue(run(Command.CommandType.ADD,
                new Item("./ANDSF/Policy", Item.Format.NODE, null),
                new Item("./ANDSF/Policy/P1", Item.Format.NODE, null),
                new Item("./ANDSF/Policy/P1/RulePriority", Item.Format.INT, "3")).isSuccess());
        assertEquals(3, value("./ANDSF/Policy/P1/RulePriority"));

        assertTrue(run(Command.CommandType.REPLACE, new Item("./ANDSF/Policy/P1/RulePriority", Item.Format.INT, "1")).isSuccess());
        assertEquals(1, value("./ANDSF/Policy/P1/RulePriority"));
        assertTrue(tree.hasNode("./ANDSF/Policy/P1"));
    }

    @Test
    public void refusesWhatTheSchemaOrTheTreeDoesNotAllowAndUndoesTheCommand() {
        // An unknown child, a wrong type and a missing parent each fail the whole command.
        assertFalse(run(Command.CommandType.ADD,
                new Item("./ANDSF/Policy", Item.Format.NODE, null),
                new Item("./ANDSF/Unknown", Item.Format.CHR, "x")).isSuccess());
        // Policy was added before the unknown child failed, yet the failed command has removed it
        // again.
        assertFalse(tree.hasNode("./ANDSF/Policy"));
        // Name is a known node, but INT is the wrong format for it. The next command fails because
        // P1 was never kept.
        assertFalse(run(Command.CommandType.ADD, new Item("./ANDSF/Name", Item.Format.INT, "1")).isSuccess());
        assertFalse(run(Command.CommandType.ADD, new Item("./ANDSF/Policy/P1/RulePriority", Item.Format.INT, "1")).isSuccess());

        // Adding an existing node, replacing or deleting a missing one fail too.
        assertTrue(run(Command.CommandType.ADD, new Item("./ANDSF/Name", Item.Format.CHR, "operator")).isSuccess());
        // The second ADD fails because Name now exists. The REPLACE fails because Policy is
        // missing, and the DELETE fails on Policy after Name, which must then be put back.
        assertFalse(run(Command.CommandType.ADD, new Item("./ANDSF/Name", Item.Format.CHR, "again")).isSuccess());
        assertFalse(run(Command.CommandType.REPLACE, new Item("./ANDSF/Policy", Item.Format.NODE, null)).isSuccess());
        assertFalse(run(Command.CommandType.DELETE,
                new Item("./ANDSF/Name", Item.Format.NODE, null),
                new Item("./ANDSF/Policy", Item.Format.NODE, null)).isSuccess());
        assertEquals("operator", value("./ANDSF/Name"));

        // A failed replace puts back the values it had already changed.
        assertFalse(run(Command.CommandType.REPLACE,
                new Item("./ANDSF/Name", Item.Format.CHR, "other"),
                new Item("./ANDSF/Missing", Item.Format.CHR, "x")).isSuccess());
        // The REPLACE had already set Name to "other" when the missing node failed the command.
        assertEquals("operator", value("./ANDSF/Name"));
    }

    @Test
    public void aFailedDeleteOfTheRootPutsBackItsChildren() {
        assertTrue(run(Command.CommandType.ADD, new Item("./ANDSF/Name", Item.Format.CHR, "operator")).isSuccess());
        // Deleting "." takes ./ANDSF/Name with it. The missing second item then fails the command,
        // and the root's children come back.
        assertFalse(run(Command.CommandType.DELETE,
                new Item(".", Item.Format.NODE, null),
                new Item("./ANDSF/Missing", Item.Format.NODE, null)).isSuccess());
        assertEquals("operator", value("./ANDSF/Name"));
    }
}
