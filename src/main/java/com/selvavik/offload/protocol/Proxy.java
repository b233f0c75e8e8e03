/*
 * Holds a WISPr proxy message made of a NextURL, a Delay and a list of OperatorURL entries. Each
 * OperatorURL element arrives in two calls: readField creates an entry holding the element's ID
 * attribute, and setField with the same key then stores the element's text as that entry's URL.
 * This needs readField to come before setField for each element. dispatch hands the message to
 * handleProxy.
 */
package com.selvavik.offload.protocol;

import com.selvavik.offload.wispr.WisprException;
import com.selvavik.offload.wispr.WisprMessage;
import com.selvavik.offload.wispr.WisprMessageListener;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Proxy extends WisprMessage {
    /**
     * One operator entry; the id comes from the ID attribute and the url from the element text.
     */
    public static class OperatorURL {
        private String id;
        private String url;

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "OperatorURL [id=" + id + ", url=" + url + "]";
        }

    }

    private String nextURL;
    private long delay;
    private List<OperatorURL> operatorURLs;

    public Proxy() {
        super();
        this.delay = 1;
        // The delay defaults to 1, and the list starts empty and is never null.
        this.operatorURLs = new ArrayList<Proxy.OperatorURL>();
    }

    public String getNextURL() {
        return nextURL;
    }

    public void setNextURL(String nextURL) {
        this.nextURL = nextURL;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public List<OperatorURL> getOperatorURLs() {
        // Returns the live list, so callers see and can change the message's own entries.
        return operatorURLs;
    }

    /**
     * Fills the URL of the most recent entry. It throws when there is no entry or when that entry
     * already has a URL. For example, readField(ID=1) then setField("u1") succeeds, but a second
     * setField("u2") with no readField in between throws.
     */
    public void setLastOperatorURL(String url) {
        if (operatorURLs.isEmpty()) {
            throw new WisprException("Malformed message received. ID not present in OperatorURL");
        }
        OperatorURL opUrl = operatorURLs.get(operatorURLs.size() - 1);
        if (opUrl.getUrl() != null) {
            throw new WisprException("Malformed message received. ID not present in OperatorURL");
        }
        opUrl.setUrl(url);
    }

    @Override
    public void setField(String key, String value) {
        if ("NextURL".equals(key)) {
            this.setNextURL(value);
        }
        else if ("Delay".equals(key)) {
            // A null or non-numeric value throws NumberFormatException.
            this.setDelay(Long.valueOf(value));
        }
        else if ("OperatorURL".equals(key)) {
            this.setLastOperatorURL(value);
        }
        else {
            super.setField(key, value);
        }
    }

    @Override
    public void readField(String key, XmlPullParser parser) {
        // Only OperatorURL is handled here; other keys are ignored and not passed to the
        // superclass.
        if ("OperatorURL".equals(key)) {
            // XmlPullParser returns null for a missing attribute, so an entry can have a null id.
            String id = parser.getAttributeValue(null, "ID");
            OperatorURL opUrl = new OperatorURL();
            opUrl.setId(id);
            this.operatorURLs.add(opUrl);
        }
    }

    @Override
    public String toString() {
        return "Proxy [nextURL=" + nextURL + ", delay=" + delay + ", operatorURL=" + operatorURLs
                + ", getResponseCode()=" + getResponseCode() + ", getMessageType()=" + getMessageType() + "]";
    }

    @Override
    public void dispatch(WisprMessageListener listener) {
        listener.handleProxy(this);
    }

}
