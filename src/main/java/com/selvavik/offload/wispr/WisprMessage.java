package com.selvavik.offload.wispr;

import org.xmlpull.v1.XmlPullParser;

/**
 * Base type for parsed WISPr messages. The parser fills it through readField and setField, and
 * dispatch calls the matching listener method.
 */
public abstract class WisprMessage {
    private int messageType;
    private int responseCode;

    @Override
    public String toString() {
        return getClass() + " [messageType=" + messageType + ", responseCode=" + responseCode + "]";
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Each subclass calls the one listener method for its own type.
     */
    public abstract void dispatch(WisprMessageListener listener);

    /**
     * Callback for WispMessage to set fields values from parsed XML message.
     * It is intended to be implemented on subclasses.
     *
     * @param name  the field name
     * @param value the field value
     */
    public void setField(String name, String value) {

        // Values must be plain digits. Text such as " 50" makes Integer.valueOf throw
        // NumberFormatException.
        if ("MessageType".equals(name)) {
            setMessageType(Integer.valueOf(value).intValue());
        } else if ("ResponseCode".equals(name)) {
            setResponseCode(Integer.valueOf(value).intValue());
        }
    }

    /**
     * Callback for WisprMessage to read a field from the parser when its start tag is reached.
     * It is intended to be implemented on subclasses.
     *
     * @param name   the field name
     * @param parser the XmlPullParser
     */
    public void readField(String name, XmlPullParser parser) {

    }

}
