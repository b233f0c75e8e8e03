/*
 * Holds a WISPr poll notification, consisting of a login results URL and a delay. setField fills
 * both from element text, passes any other key to the superclass, and dispatch hands the message
 * to handlePollNotification.
 */
package com.selvavik.offload.protocol;

import com.selvavik.offload.wispr.WisprMessage;
import com.selvavik.offload.wispr.WisprMessageListener;

public class PollNotification extends WisprMessage {
    private String loginResultsURL;
    private long delay;

    public PollNotification() {
        super();
        // The delay defaults to 1 when the message has no Delay element.
        delay = 1;
    }

    public String getLoginResultsURL() {
        return loginResultsURL;
    }

    public void setLoginResultsURL(String loginResultsURL) {
        this.loginResultsURL = loginResultsURL;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void setField(String key, String value) {
        if ("LoginResultsURL".equals(key)) {
            setLoginResultsURL(value);
        }
        else if ("Delay".equals(key)) {
            // A null or non-numeric value throws NumberFormatException from Long.valueOf.
            setDelay(Long.valueOf(value));
        }
        else {
            super.setField(key, value);
        }
    }

    @Override
    public String toString() {
        return "PollNotification [loginResultsURL=" + loginResultsURL + ", delay=" + delay + ", getResponseCode()="
                + getResponseCode() + ", getMessageType()=" + getMessageType() + "]";
    }

    @Override
    public void dispatch(WisprMessageListener listener) {
        listener.handlePollNotification(this);
    }
}
