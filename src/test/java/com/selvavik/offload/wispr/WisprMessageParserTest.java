/*
 * Checks that WisprMessageParser turns WISPr gateway XML into typed messages: Redirect,
 * AuthenticationReply (also for poll replies), Proxy and PollNotification. It also checks their
 * codes and URL fields. Each input goes through one helper that wraps the fragment in its
 * WISPAccessGatewayParam root. Input with no gateway element and a null input both give null.
 */
package com.selvavik.offload.wispr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvavik.offload.protocol.AuthenticationReply;
import com.selvavik.offload.protocol.PollNotification;
import com.selvavik.offload.protocol.Proxy;
import com.selvavik.offload.protocol.Redirect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprMessageParserTest {

    /**
     * A fresh parser for each call, so no state carries over between messages.
     */
    private static WisprMessage parse(String message) throws Exception {
        return new WisprMessageParser().parse("<WISPAccessGatewayParam>" + message + "</WISPAccessGatewayParam>");
    }

    @Test
    public void aRedirectKeepsItsLoginUrlWithRawAndEscapedAmpersands() throws Exception {
        // The LoginURL mixes raw ampersands, which are not well-formed XML, with escaped &amp; and
        // &lt;. The expected value shows that both forms end up as single characters, so the
        // parser must accept raw ones.
        Redirect redirect = (Redirect) parse("<Redirect><MessageType>100</MessageType><ResponseCode>0</ResponseCode>"
                + "<LoginURL>https://hotspot.example/login?res=wispr&action=login&amp;lang=es&lt;</LoginURL></Redirect>");
        assertEquals(100, redirect.getMessageType());
        assertEquals(0, redirect.getResponseCode());
        assertEquals("https://hotspot.example/login?res=wispr&action=login&lang=es<", redirect.getLoginURL());
    }

    @Test
    public void repliesProxiesAndPollsCarryTheirFields() throws Exception {
        AuthenticationReply reply = (AuthenticationReply) parse("<AuthenticationReply><MessageType>120</MessageType>"
                + "<ResponseCode>50</ResponseCode><LogoffURL>http://h/logoff</LogoffURL><MaxSessionTime>3600</MaxSessionTime>"
                + "<RedirectionURL>http://h/welcome</RedirectionURL></AuthenticationReply>");
        assertEquals(50, reply.getResponseCode());
        assertEquals("http://h/logoff", reply.getLogoffURL());
        assertEquals(3600, reply.getMaxSessionTime());
        assertEquals("http://h/welcome", reply.getRedirectionURL());

        // A poll reply element is read into the same AuthenticationReply class, with its
        // ReplyMessage kept.
        AuthenticationReply pollReply = (AuthenticationReply) parse("<AuthenticationPollReply><MessageType>140</MessageType>"
                + "<ResponseCode>100</ResponseCode><ReplyMessage>Refused</ReplyMessage></AuthenticationPollReply>");
        assertEquals(100, pollReply.getResponseCode());
        assertEquals("Refused", pollReply.getReplyMessage());

        // The OperatorURL attribute ID becomes getId and the element's text becomes getUrl.
        Proxy proxy = (Proxy) parse("<Proxy><MessageType>110</MessageType><ResponseCode>200</ResponseCode><NextURL>http://h/next</NextURL>"
                + "<OperatorURL ID=\"ES\">http://h/es</OperatorURL></Proxy>");
        assertEquals("http://h/next", proxy.getNextURL());
        assertEquals("ES", proxy.getOperatorURLs().get(0).getId());
        assertEquals("http://h/es", proxy.getOperatorURLs().get(0).getUrl());

        // Delay is read as the integer 2.
        PollNotification poll = (PollNotification) parse("<PollNotification><MessageType>140</MessageType><ResponseCode>0</ResponseCode>"
                + "<LoginResultsURL>http://h/results</LoginResultsURL><Delay>2</Delay></PollNotification>");
        assertEquals("http://h/results", poll.getLoginResultsURL());
        assertEquals(2, poll.getDelay());

        // An HTML page with no gateway element gives null rather than an exception.
        assertNull(new WisprMessageParser().parse("<html>no portal here</html>"));
        assertTrue(new WisprMessageParser().parse(null) == null);
    }
}
