/*
 * Callbacks for the four kinds of parsed gateway messages. WisprAuthenticator implements them and
 * passes itself to WisprMessage.dispatch, so each message reaches the handler for its type.
 */
package com.selvavik.offload.wispr;

import com.selvavik.offload.protocol.AuthenticationReply;
import com.selvavik.offload.protocol.PollNotification;
import com.selvavik.offload.protocol.Proxy;
import com.selvavik.offload.protocol.Redirect;

public interface WisprMessageListener {

    void handleRedirect(Redirect r);

    void handlePollNotification(PollNotification notification);

    void handleProxy(Proxy proxy);

    void handleAuthenticationReply(AuthenticationReply authenticationReply);
}
