/*
 * Variant of WisprAuthenticator for WISPr 1.0 gateways. It overrides only handleRedirect, so
 * probing, redirect following, proxy handling and reply processing are inherited. It posts a form
 * with UserName, Password, fixed button and FNAME fields, and OriginatingServer set to the probe
 * URL.
 */
package com.selvavik.offload.wispr;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;

import com.selvavik.offload.protocol.Redirect;

/**
 * Wispr1 authenticator implementation.
 */
public class Wispr1Authenticator extends WisprAuthenticator {

    public Wispr1Authenticator(Context context, String username, String password) {
        super(context, username, password);
    }

    @Override
    public void handleRedirect(final Redirect r) {

        Log.d("AuthenticatorWispr1", "Handling " + r);

        // Any response code other than 0 aborts the login with a WisprException.
        if (r.getResponseCode() != ResponseCode.NO_ERROR.getCode())
            throw new WisprException("Response code " + r.getResponseCode());

        String login_message =
                    "UserName="  + URLEncoder.encode(userName) +
                    "&Password=" + URLEncoder.encode(password) +
                    "&button=Login" +
                    "&FNAME=0" +
                    "&OriginatingServer=" + redirectUrl;

        // This uses the same POST path as the v2 handler, so the HTTPS-only rule and the parsing
        // and dispatch of the reply page apply here too.
        sendMessage(r.getLoginURL(), login_message, "POST", true);
        Log.d("AuthenticatorWispr1", "the login message have been sent");
    }

}
