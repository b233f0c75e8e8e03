/*
 * Holds the fields of a WISPr authentication reply. A parser calls setField with each element name
 * and its text. Recognised names fill the matching field, and any other name goes to
 * WisprMessage.setField. dispatch passes the message to the listener's handleAuthenticationReply,
 * so listeners get the concrete type without casting.
 */
package com.selvavik.offload.protocol;

import com.selvavik.offload.wispr.WisprMessage;
import com.selvavik.offload.wispr.WisprMessageListener;

public class AuthenticationReply extends WisprMessage {
    private String replyMessage;
    private String logoffURL;
    private String redirectionURL;
    private String statusURL;
    /**
     * Stays 0 when the reply carries no MaxSessionTime element.
     */
    private long maxSessionTime;
    private String loginResultsURL;

    public AuthenticationReply() {
        super();
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public String getLogoffURL() {
        return logoffURL;
    }

    public void setLogoffURL(String logoffURL) {
        this.logoffURL = logoffURL;
    }

    public String getRedirectionURL() {
        return redirectionURL;
    }

    public void setRedirectionURL(String redirectionURL) {
        this.redirectionURL = redirectionURL;
    }

    public String getStatusURL() {
        return statusURL;
    }

    public void setStatusURL(String statusURL) {
        this.statusURL = statusURL;
    }

    public long getMaxSessionTime() {
        return maxSessionTime;
    }

    public void setMaxSessionTime(long maxSessionTime) {
        this.maxSessionTime = maxSessionTime;
    }

    public void setLoginResultsURL(String loginResultsURL) {
        this.loginResultsURL = loginResultsURL;
    }

    public String getLoginResultsURL() {
        return loginResultsURL;
    }

    @Override
    public void setField(String key, String value) {
        if ("ReplyMessage".equals(key)) {
            setReplyMessage(value);
        }
        else if ("LogoffURL".equals(key)) {
            setLogoffURL(value);
        }
        else if ("RedirectionURL".equals(key)) {
            setRedirectionURL(value);
        }
        else if ("StatusURL".equals(key)) {
            setStatusURL(value);
        }
        else if ("MaxSessionTime".equals(key)) {
            // A null or non-numeric value makes Long.valueOf throw NumberFormatException out of
            // setField. For example, "3600" stores 3600.
            setMaxSessionTime(Long.valueOf(value));
        }
        else if ("LoginResultsURL".equals(key)) {
            setLoginResultsURL(value);
        }
        else {
            super.setField(key, value);
        }
    }

    @Override
    public String toString() {
        // Includes the superclass response code and message type as well as the reply fields.
        return "AuthenticationReply [replyMessage=" + replyMessage + ", logoffURL=" + logoffURL + ", redirectionURL="
                + redirectionURL + ", statusURL=" + statusURL + ", maxSessionTime=" + maxSessionTime
                + ", loginResultsURL=" + loginResultsURL + ", getResponseCode()=" + getResponseCode()
                + ", getMessageType()=" + getMessageType() + "]";
    }

    @Override
    public void dispatch(WisprMessageListener listener) {
        // Double dispatch: the listener method chosen depends on this subclass.
        listener.handleAuthenticationReply(this);
    }

}
