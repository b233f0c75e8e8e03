package com.selvavik.andsf.policy;

import java.util.HashMap;
import java.util.Map;

/**
 * HandleResut defines an andsf rule handle result.
 *
 */
public class HandleResult {

    /**
     * map of data nodes
     */
    private Map<String, DataNode> data = new HashMap<String, DataNode>();
    /**
     * success or error
     */
    private Boolean success = false;
    /**
     * result error string
     */
    private String errorMessage = null;

    /**
     *
     * @param aKey
     * @param aVal
     */
    public void putData(String aKey, DataNode aVal) {
        data.put(aKey, aVal);
    }

    /**
     *
     * @return results map
     */
    public Map<String, DataNode> getData() {
        return data;
    }

    /**
     * clear data results
     */
    public void clearData() {
        // Replaced, not cleared, so a map a caller already got stays unchanged.
        data = new HashMap<String, DataNode>();
    }

    /**
     *
     * @return success or error
     */
    public Boolean isSuccess() {
        // False until setSuccess is called; returns a Boolean, so a null set through setSuccess
        // would throw when unboxed.
        return success;
    }

    /**
     *
     * @param aSuccess
     */
    public void setSuccess(Boolean aSuccess) {
        this.success = aSuccess;
    }

    /**
     *
     * @return error message
     */
    public String getError() {
        return errorMessage;
    }

    /**
     *
     * @param aErrorStr
     */
    public void setError(String aErrorStr) {
        this.errorMessage = aErrorStr;
    }

    /**
     * @return readable format of handle result
     */
    @Override
    public String toString() {
        return "HandleResult(OK: " + success + " str: " + errorMessage + ")";
    }
}
