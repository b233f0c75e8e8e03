/*
 * Adds SyncML basic authentication credentials to the header of an outgoing message.
 */
package com.selvavik.syncml.auth;

import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.SyncMlMessage;

import org.w3c.dom.Element;

public class BasicAuth implements Auth{
    private String username;
    private String password;

    public BasicAuth(String uname, String pass) {
        this.username = uname;
        this.password = pass;
    }

    @Override
    public void apply(SyncMlMessage msg) {
        // Base64 of 'user:pass', without line breaks, goes in a Cred element with format b64 and
        // type syncml:auth-basic; e.g. u and p give 'u:p', which encodes to dTpw.
        String x = this.username + ":" + this.password;
        String b64Encoded = android.util.Base64.encodeToString(new String(x).getBytes(), android.util.Base64.NO_WRAP);
        
        Element cred = msg.getDocument().createElement("Cred");
        msg.appendMeta(cred, Item.formatName(Item.Format.B64).toLowerCase(), "syncml:auth-basic", b64Encoded);
        msg.addToHeader(cred);
    }

    /**
     * Basic credentials do not depend on a server nonce.
     */
    @Override
    public void setNonce(String nonce) {
        // ignore nonce for basic auth
    }

    @Override
    public String getUsername() {
        return username;
    }
}
