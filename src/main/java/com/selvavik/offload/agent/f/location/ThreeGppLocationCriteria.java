/*
 * Matches the device's serving cell against 3GPP location rules from a policy node. parseNode
 * reads PLMN, LAC and TAC as strings and Base64-decodes the GERAN, UTRAN and EUTRA cell ids, the
 * UTRAN one into a BigInteger. matches fails early without an agent, a device, a PLMN match or a
 * GSM cell location. It then requires the decimal LAC to equal the cell's LAC and the UTRAN id to
 * equal its cell id; only those two rules and PLMN take part. isExcluded always returns false.
 */
package com.selvavik.offload.agent.f.location;

import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.selvavik.andsf.policy.DataNode;
import com.selvavik.offload.agent.OffloadAgent;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.util.AgentLog;

import java.math.BigInteger;

public class ThreeGppLocationCriteria implements LocationCriteria
{
    /**
     * Fields are filled only by parseNode, and null means the rule is absent.
     */
    private String  plmn;
    private String  lac ;
    /**
     * tac, geranCi and eutraCi are parsed but appear only in toString; matches reads plmn, lac and
     * utranCi.
     */
    private String  tac ;
    private String  geranCi;
    private BigInteger utranCi;
    private String  eutraCi;

    @Override
    public String toString()
    {
        return "ThreeGPPLocation [rulePLMN=" + plmn + ", ruleLAC="
                + lac + ", ruleTAC=" + tac + ", ruleGERAN="+geranCi+
                ", ruleUTRAN="+utranCi+", ruleEUTRA="+eutraCi+"]";
    }

    public ThreeGppLocationCriteria(DataNode node)
    {
        parseNode(node);
    }

    @Override
    public boolean matches()
    {
        // TAC is not matched

        boolean result = false;
        boolean usedRules = false;

        OffloadAgent agent = OffloadAgent.getInstance();

        if (agent == null) {
            AgentLog.debug("ThreeGPPLocation::checkCriteria " + "agent is null");
            return result;
        }

        Device deviceObj = agent.getDeviceInfo();

        if (deviceObj == null) {
            AgentLog.error("ThreeGPPLocation::checkCriteria " + "device is null");
            return result;
        }

        // PLMN is checked before any cell rule, so a mismatch returns false whatever LAC or cell
        // id say.
        boolean plmnMatch = deviceObj.matchesPlmn(plmn);

        if (!plmnMatch) {

            AgentLog.debug("ThreeGPPLocation::checkCriteria " + "plmn is false");

            return result;
        }

        GsmCellLocation gsmLoc = deviceObj.getCellLocation();

        if (gsmLoc == null) {
            AgentLog.debug("ThreeGPPLocation::checkCriteria "
                    + "no GSMLocation, does the device have a sim card ?");
            return result;
        }

        // From here the result starts true and each present rule can only keep it or clear it.
        result = true;

        if (lac != null) {
            usedRules = true;
            try {
                // Parsed as decimal; a non-numeric value fails the criteria rather than skipping
                // the rule.
                int ruleLAC = Integer.parseInt(lac);

                result = (ruleLAC == gsmLoc.getLac());
            }
            catch (NumberFormatException e) {
                AgentLog.debug("ThreeGPPLocation::checkCriteria " + "ruleLAC is not number");
                result = false;
            }
        }

        if (utranCi != null) {
            usedRules = true;
            // The cell id is compared only when LAC passed or was absent; intValue keeps the low
            // 32 bits of the decoded number.
            if (result) {
                try {
                    result = (utranCi.intValue() == gsmLoc.getCid());
                }
                catch (NumberFormatException e) {
                    AgentLog.debug("ThreeGPPLocation::checkCriteria " + "ruleUTRAN is not number");
                    result = false;
                }
            }
        }

        // With no LAC or UTRAN rule, only PLMN and the presence of a cell location decide the
        // outcome.
        if (!usedRules) {
            // there were no rules so assume it is true

            result = true;
        }

        return result;
    }

    private void parseNode(DataNode node)
    {
        // A null node leaves every rule null.
        if (node == null) {
            return;
        }

        DataNode plmnNode = node.getChild("PLMN");

        if (plmnNode != null) {
            plmn = (String) plmnNode.getValue();
        }

        lac = null;

        DataNode lacNode = node.getChild("LAC");

        if (lacNode != null) {
            lac = (String) lacNode.getValue();
        }
        
        tac = null;

        DataNode tacNode = node.getChild("TAC");

        if (tacNode != null) {
            tac = (String) tacNode.getValue();
        }

        geranCi = null;

        DataNode geranCiNode = node.getChild("GERAN_CI");

        if (geranCiNode != null) {

            String geranCiNodeValueStr = (String) geranCiNode.getValue();

            byte[] geranCiVal = null;

            try {
                // Base64.decode throws IllegalArgumentException on malformed input; it is logged
                // and the field stays null.
                geranCiVal = Base64.decode(geranCiNodeValueStr, Base64.DEFAULT);
            }
            catch (IllegalArgumentException e) {
                AgentLog.error("ThreeGPPLocation::processNode failed to decode geranNode '"
                        + geranCiNodeValueStr + "' exception " + e);
            }
            if (geranCiVal != null) {
                // Decoded bytes become text in the platform default charset.
                geranCi = new String(geranCiVal);
            }
        }

        utranCi = null;

        DataNode utranCiNode = node.getChild("UTRAN_CI");

        if (utranCiNode != null) {

            String utranCiNodeValueStr = (String) utranCiNode.getValue();

            byte[] utranCiVal = null;

            try {
                utranCiVal = Base64.decode(utranCiNodeValueStr, Base64.DEFAULT);
            }
            catch (IllegalArgumentException e) {
                AgentLog.error("ThreeGPPLocation::processNode failed to decode utranNode '"
                        + utranCiNodeValueStr + "' exception " + e);
            }
            // Example: decoded bytes 01 02 give 258, and a first byte with its top bit set makes
            // the value negative; an empty result leaves the rule absent.
            if (utranCiVal != null && utranCiVal.length > 0) {
                // Base64 bytes are read as a signed big-endian integer.
                utranCi = new BigInteger(utranCiVal);
            }
        }

        eutraCi = null;

        DataNode eutraCiNode = node.getChild("EUTRA_CI");

        if (eutraCiNode != null) {

            String eutraCiNodeValueStr = (String) eutraCiNode.getValue();

            byte[] eutraCiVal = null;

            try {
                eutraCiVal = Base64.decode(eutraCiNodeValueStr, Base64.DEFAULT);
            }
            catch (IllegalArgumentException e) {
                AgentLog.error("ThreeGPPLocation::processNode failed to decode eutraNode '"
                        + eutraCiNodeValueStr + "' exception " + e);
            }
            if (eutraCiVal != null) {
                // Decoded bytes become text in the platform default charset.
                eutraCi = new String(eutraCiVal);
            }
        }
    }

    @Override
    public boolean isExcluded()
    {
        return false;
    }
}
