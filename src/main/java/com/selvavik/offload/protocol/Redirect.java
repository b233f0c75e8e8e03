/*
 * Holds a WISPr redirect message: the supported version range, access location, location name,
 * login URL and abort-login URL. setField fills them from element text and passes unrecognised
 * keys to the superclass. Of these fields, only loginURL has a getter. dispatch hands the message
 * to handleRedirect.
 */
package com.selvavik.offload.protocol;

import com.selvavik.offload.wispr.WisprMessage;
import com.selvavik.offload.wispr.WisprMessageListener;

public class Redirect extends WisprMessage {
    private String versionLow;
    private String versionHigh;
    private String accessLocation;
    private String locationName;
    private String loginURL;
    private String abortLoginURL;

    public Redirect() {
        super();
    }

    @Override
    public String toString() {
        return "Redirect [versionLow=" + versionLow + ", versionHigh=" + versionHigh + ", accessLocation="
                + accessLocation + ", locationName=" + locationName + ", loginURL=" + loginURL + ", abortLoginURL="
                + abortLoginURL + ", getResponseCode()=" + getResponseCode() + ", getMessageType()="
                + getMessageType() + "]";
    }

    public void setVersionLow(String versionLow) {
        this.versionLow = versionLow;
    }

    public void setAccessLocation(String accessLocation) {
        this.accessLocation = accessLocation;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(String loginURL) {
        this.loginURL = loginURL;
    }

    public void setAbortLoginURL(String abortLoginURL) {
        this.abortLoginURL = abortLoginURL;
    }

    @Override
    public void setField(String key, String value) {
        // Keys are matched exactly and case-sensitively; any other key goes to
        // WisprMessage.setField.
        if ("VersionLow".equals(key)) {
            setVersionLow(value);
        }
        else if ("VersionHigh".equals(key)) {
            // Assigned directly because the class has no setter for this field.
            this.versionHigh = value;
        }
        else if ("AccessLocation".equals(key)) {
            setAccessLocation(value);
        }
        else if ("LocationName".equals(key)) {
            setLocationName(value);
        }
        else if ("LoginURL".equals(key)) {
            setLoginURL(value);
        }
        else if ("AbortLoginURL".equals(key)) {
            setAbortLoginURL(value);
        }
        else {
            super.setField(key, value);
        }
    }

    @Override
    public void dispatch(WisprMessageListener listener) {
        listener.handleRedirect(this);
    }
}
