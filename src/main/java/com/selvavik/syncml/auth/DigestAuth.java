package com.selvavik.syncml.auth;

import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.SyncMlMessage;
import com.selvavik.util.HashUtil;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;

/**
 * Builds the md5-style credential: B64(H(B64(H(username:password)) + ":" + nonce)), with H being
 * HashUtil.hash.
 */
public class DigestAuth implements Auth {
    private String username;
    private String password;
    /**
     * Default value of NextNonce used at start of session, in all future exchanges the server returns a NextNonce
     * which is used as the nonce for md5(md5(username + password) + nextnonce)
     */
    private final String defaultNonce = "defaultNONCE";
    /**
     * Starts at defaultNonce and is replaced with each NextNonce the server sends in a challenge.
     */
    private String nonce;

    public DigestAuth(String username, String password) {
        this.username = username;
        this.password = password;
        this.nonce = defaultNonce;
    }

    @Override
    public void apply(SyncMlMessage msg) {
        String userPass = this.username + ":" + this.password;

        // The inner hash is Base64 encoded before the nonce is joined to it, so the outer hash
        // runs over text, not raw bytes.
        String hashedUserPass = android.util.Base64.encodeToString(HashUtil.hash(new String(userPass)), android.util.Base64.NO_WRAP);
        String authDataString = hashedUserPass + ":" + nonce;

        // Changing the nonce changes this digest, so setNonce must be called before apply for the
        // next message. The nonce holds one ISO-8859-1 char per byte it came as, so the outer
        // hash runs over those bytes.
        byte[] digest = HashUtil.hash(authDataString.getBytes(StandardCharsets.ISO_8859_1));
        String digestString = android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);

        Element cred = msg.getDocument().createElement("Cred");
        msg.appendMeta(cred, Item.formatName(Item.Format.B64).toLowerCase(), "syncml:auth-md5", digestString);
        msg.addToHeader(cred);
    }

    @Override
    public void setNonce(String nonce) {
        // A null nonce is stored as is and later joined as the text "null".
        this.nonce = nonce;
    }
    
    @Override
    public String getUsername() {
        return username;
    }

}
