/*
 * Turns the WISPAccessGatewayParam text cut from a portal page into a WisprMessage by pull
 * parsing. parse first escapes stray ampersands, then scans for a known message element and hands
 * the parser to parseMessage. parseMessage feeds each child element's name and text to the
 * message's readField and setField. The single XmlPullParser is reused by every call, so calls
 * must not overlap. The result is null when the input is null or holds no known element.
 */
package com.selvavik.offload.wispr;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.selvavik.offload.protocol.AuthenticationReply;
import com.selvavik.offload.protocol.PollNotification;
import com.selvavik.offload.protocol.Proxy;
import com.selvavik.offload.protocol.Redirect;

public class WisprMessageParser {

    public final String tag = "WISPrMessageParser";
    private XmlPullParserFactory factory;
    private XmlPullParser xmlParser;

    public WisprMessageParser() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
        xmlParser = factory.newPullParser();
    }

    public WisprMessage parse(String wisprMessageStr) throws XmlPullParserException, IOException {
        // Replace each & that starts no entity by &amp;
        String preProcessed = null;
        WisprMessage res = null;
        if(wisprMessageStr != null) {
            // Example: "a?x=1&y=2" becomes "a?x=1&amp;y=2", while "&amp;" and "&lt;" are kept, so
            // raw query strings in URLs do not break the XML parser.
            preProcessed = wisprMessageStr.replaceAll( "&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;" );

            xmlParser.setInput( new StringReader(preProcessed) );

            int eventType = xmlParser.getEventType();
            // If several known elements appear, each is parsed and the last one is returned.
            // Unknown tags, including WISPAccessGatewayParam itself, are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = xmlParser.getName();
                        Log.d( tag, name );
                        if ("Redirect".equals( name )) {
                            res = parseMessage( new Redirect(), xmlParser );
                        } else if ("Proxy".equals( name )) {
                            res = parseMessage( new Proxy(), xmlParser );
                        } else if ("AuthenticationReply".equals( name )) {
                            res = parseMessage( new AuthenticationReply(), xmlParser );
                        } else if ("AuthenticationPollReply".equals( name )) {
                            // A poll reply is read into the same AuthenticationReply type, so
                            // handleAuthenticationReply sees both kinds.
                            res = parseMessage( new AuthenticationReply(), xmlParser );
                        } else if ("PollNotification".equals( name )) {
                            res = parseMessage( new PollNotification(), xmlParser );
                        }
                        break;
                }
                eventType = xmlParser.next();
            }
        }
        return res;
    }

    /**
     * Called right after the message's start tag; fieldName holds the open child element. A text
     * event goes to setField with that name, a child's end tag clears it, and an end tag while it
     * is null is the message's own closing tag. Example:
     * <Redirect><ResponseCode>0</ResponseCode></Redirect> gives setField("ResponseCode","0") and
     * returns at </Redirect>. Whitespace between children reaches setField with a null name.
     */
    private WisprMessage parseMessage(WisprMessage m, XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        String fieldName = null;
        while(true) {
            int eventType = xmlParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    fieldName = xmlParser.getName();
                    m.readField(fieldName, xmlParser);
                    break;
                case XmlPullParser.TEXT:
                    Log.d( tag, fieldName + "," + xmlParser.getText());
                    m.setField(fieldName, xmlParser.getText());
                    break;
                case XmlPullParser.END_TAG:
                    if (!(fieldName == null)) {
                        fieldName = null;
                    } else {
                        // end tag of the message itself
                        return m;
                    }
                    break;
            }
        }
        // Reached only if the document ends before the message's end tag.
        return m;
    }

}
