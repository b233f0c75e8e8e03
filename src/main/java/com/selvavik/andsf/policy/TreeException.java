package com.selvavik.andsf.policy;

/**
 * tree exception
 *
 */
public class TreeException extends Exception {

    /**
     * default serial version uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param msg exception message
     */
    public TreeException(String msg) {
        // The message is what the store passes on as the HandleResult error text.
        super(msg);
    }
}
