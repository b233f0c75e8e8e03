/*
 * Unchecked exception that aborts the WISPr login flow; login() catches it and returns false.
 */
package com.selvavik.offload.wispr;

public class WisprException extends RuntimeException {

    public WisprException(String message) {
        super(message);
    }
}
