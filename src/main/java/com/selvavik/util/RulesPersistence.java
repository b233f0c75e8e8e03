/*
 * Persists the agent's ANDSF rules tree to a private app file using Java object streams. loadRules
 * builds a fresh TreeStoreImpl sized from configuration, makes sure the statistics branch exists,
 * and then loads any saved state from the file. saveRules writes a store's state to that same
 * file. Both find the file through OffloadAgent's context, so the agent singleton must be
 * initialized before either is called.
 */
package com.selvavik.util;

import android.content.Context;

import com.selvavik.andsf.policy.TreeStore;
import com.selvavik.andsf.policy.TreeStoreImpl;
import com.selvavik.offload.agent.AgentConfig;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Item;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class RulesPersistence {

    /**
     * Loads a rules tree from file.
     *
     * @return a TreeStore containing the rules
     */
    public static TreeStore loadRules() {
        AgentLog.debug("PersistenceData::loadANDSFRulesFile");

        // Falls back to 300 when the config key is missing or not an integer. The value is passed
        // to the TreeStoreImpl constructor.
        int maxStatsRules = 300;
        try {
            maxStatsRules = Integer.parseInt(AgentConfig.getString("max_stats_node"));
        }
        catch (Exception e) {
            AgentLog.error("PersistenceData::getAndsfAPI " + e.toString());
        }

        TreeStore treeStore = new TreeStoreImpl(maxStatsRules);

        String statPath = "./ANDSF/Ext/Selvavik/RuleEventStatistics";
        if (!treeStore.hasNode(statPath)) {
            // The split yields ".", "ANDSF", "Ext", "Selvavik" and "RuleEventStatistics". The loop
            // builds the prefixes ".", "./ANDSF", "./ANDSF/Ext" and so on, adding each missing one
            // as a node, so every parent exists before its child is added.
            String path = "";
            String[] elements = statPath.split("/");
            for (String element : elements) {
                String node = path + element;
                if (!treeStore.hasNode(node)) {
                    List<Item> items = new ArrayList<>();
                    items.add(new Item(node, Item.Format.NODE, null));
                    if (!treeStore.execute(new Command(Command.CommandType.ADD, 4, "", items)).isSuccess()) {
                        // A failed add is logged and the loop goes on to the deeper nodes.
                        AgentLog.error("PersistenceData::loadANDSFRulesFile failed to add '"+node+"'");
                    }
                }
                path = node + "/";
            }
        }

        // Any read failure, including a missing file on first run, is logged and leaves the store
        // as built above.
        File rulesFile = getRulesFile();
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(rulesFile));
            treeStore.loadState(ois);
            ois.close();
            AgentLog.debug("PersistenceData::loadANDSFRulesFile with success");
        }
        catch (StreamCorruptedException e) {
            AgentLog.error("PersistenceData::loadANDSFRulesFile failed:" + e);
        }
        catch (FileNotFoundException e) {
            AgentLog.error("PersistenceData::loadANDSFRulesFile failed:" + e);
        }
        catch (IOException e) {
            AgentLog.error("PersistenceData::loadANDSFRulesFile failed:" + e);
        }
        catch (ClassNotFoundException e) {
            AgentLog.error("PersistenceData::loadANDSFRulesFile failed:" + e);
        }
        finally {
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return treeStore;
    }

    /**
     * Saves a TreeStore and its rules to file for loading later.
     *
     * @param rulesTreeStore the TreeStore containing the rules to save
     *
     * @return true for success, else false
     */
    public static boolean saveRules(TreeStore rulesTreeStore) {
        AgentLog.debug("PersistenceData::saveANDSFRuleFiles");
        boolean success = false;
        if (rulesTreeStore != null) {
            ObjectOutputStream ooss = null;
            File rulesFile = getRulesFile();
            try {
                // Opening the stream truncates any earlier rules file before the new state is
                // written.
                ooss = new ObjectOutputStream(new FileOutputStream(rulesFile));
                rulesTreeStore.saveState(ooss);
                // Success is set before flush and close, and it is reset to false if either
                // throws, since buffered bytes reach the file only then.
                success = true;
            }
            catch (FileNotFoundException e) {
                AgentLog.error("PersistenceData::saveANDSFRuleFiles " + e);
            }
            catch (IOException e) {
                AgentLog.error("PersistenceData::saveANDSFRuleFiles " + e);
            }
            finally {
                if (ooss != null) {
                    try {
                        ooss.flush();
                        ooss.close();
                    }
                    catch (IOException ex) {
                        AgentLog.error("PersistenceData::saveANDSFRuleFiles " + ex);
                        ex.printStackTrace();
                        success = false;
                    }
                }
            }
        }
        else {
            AgentLog.error("PersistenceData::saveANDSFRuleFiles andsfAPI is null");
        }
        return success;
    }

    /**
     * getDir creates the private directory if needed. Load and save share this single andsf.rules
     * path inside it.
     */
    private static File getRulesFile() {
        Context context = OffloadAgent.getInstance().getContext();
        File cacheDir = context.getDir("cache", Context.MODE_PRIVATE);
        return new File(cacheDir.getAbsolutePath() + File.separatorChar + "andsf.rules");
    }
}
