/*
 * Drives a WISPr captive-portal login over HttpURLConnection: login() requests the probe URL,
 * follows redirects by hand and looks for a WISPAccessGatewayParam block in the page. That block
 * is parsed into a message and dispatched back to this object, whose handlers send the next
 * request through sendMessage, which parses and dispatches the reply in turn. The flow is
 * therefore a chain of nested calls that ends when a page holds no message or a handler throws.
 * Failures travel up as WisprException, which login() turns into false. redirectCount is shared by
 * loginToUrl and handleProxy to bound that chain.
 */
package com.selvavik.offload.wispr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.xmlpull.v1.XmlPullParserException;

import com.selvavik.offload.protocol.AuthenticationReply;
import com.selvavik.offload.protocol.PollNotification;
import com.selvavik.offload.protocol.Proxy;
import com.selvavik.offload.protocol.Redirect;

/**
 * The WISPr protocol handler, it will send message to access point following the WISPr v2 specs.
 */
public class WisprAuthenticator implements WisprMessageListener {

    protected String userName;
    protected String password;
    protected String proxyEntryName;
    protected Context context;
    /**
     * Probe URL requested first by login(); setRedirectUrl can replace it, and Wispr1Authenticator
     * sends it as OriginatingServer.
     */
    protected String redirectUrl = "http://www.google.com/generate_204";

    protected WisprMessageParser parser;
    /**
     * Number of 301, 302 or 307 hops openConnection follows for one request before it returns the
     * redirect response itself.
     */
    private final static int REDIRECT_MAX_DEEP = 5;

    /**
     * Counts both redirects followed by loginToUrl and proxy hops in handleProxy; login() resets
     * it to 0, and once it has reached 6 the next hop throws.
     */
    protected long redirectCount = 0;

    /**
     * These three are set from the AuthenticationReply on LOGIN_SUCCEEDED and are not cleared by a
     * failed attempt.
     */
    protected String logoffUrl;
    protected String statusUrl;
    protected Long   sessionTimeout;

    /**
     * WISPr ResponseCode values; handlers compare the message's raw int against getCode(), so a
     * code outside this list matches no case.
     */
    public enum ResponseCode {
        NO_ERROR(0), // No errors

        // Login responses
        LOGIN_CHALLANGE(10),
        LOGIN_SUCCEEDED(50),
        LOGIN_FAILED(100),
        AUTH_SERVER_ERROR_TIMEOUT(102),
        NETWORK_ADMIN_ERROR(105),
        LOGOFF_SUCCEEDED(150),
        LOGIN_ABORT(151), // Connect not completed
        INVALID_SESSION(152), // Invalid WISPr-session ID

        // Other successful responses
        PROXY_DETECTION_REPEAT(200),
        POLL_NOTIFICATION(201),

        // General federation errors
        INVALID_STATE(252), // Invalid state (wrong message)
        MTU_TOO_BIG(253), // MTU is too big
        PROTOCOL_ERROR(254),
        ACCESS_GATEWAY_INTERNAL_ERROR(255);

        private int code;

        private ResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The default CookieHandler is process-wide, so each new authenticator replaces the cookie
     * store that HttpURLConnection uses, which keeps cookies set by the gateway across the probe,
     * login POST and poll requests.
     */
    public WisprAuthenticator(Context context, String username, String password) {
        this.context = context;
        this.userName = username;
        this.password = password;

        try {
            this.parser = new  WisprMessageParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Keep cookies between requests and accept all of them.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Null or empty values are ignored, so the previous probe URL stays in use.
     */
    public void setRedirectUrl(String redirectUrl) {
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            this.redirectUrl = redirectUrl;
        } else {
            Log.d("AuthenticatorWispr2", "setRedirectUrl do not override the RedirectUrl because it's either null or empty");
        }
    }

    /**
     * Returns true whenever loginToUrl ends without throwing. That includes a page with no WISPr
     * block or a status such as 204, so true means the flow finished, not that a login reply was
     * seen.
     */
    public boolean login() {

        boolean success = false;
        // Reset so each login attempt gets a fresh budget of six redirect or proxy hops.
        redirectCount = 0;

        try {
            loginToUrl(redirectUrl);
            success = true;
        } catch (WisprException ex) {
            Log.e("AuthenticatorWispr2", ex.getMessage(), ex);
        }
        return success;
    }

    /**
     * Fetches loginUrl with GET, then dispatches any WISPr message found in a 200, 302 or 307
     * page, or else follows the Location header by calling itself. The outer catch blocks turn any
     * exception, including a WisprException raised by a handler, into a new WisprException
     * carrying its message.
     */
    private void loginToUrl(String loginUrl) throws WisprException {

        HttpURLConnection connection  = null; // response from server.

        Log.d("AuthenticatorWispr2", "login(" + loginUrl + ")");

        // Only UnknownHostException is retried, three times with a 5-second pause each, about 15 s
        // in all; other I/O errors go straight to the outer catch.
        int retryCount = 0;
        final int maxRetry = 3;
        try {
            // Retry the login URL a few times while the host cannot be resolved, since the network
            // may still be coming up.

            while (retryCount < maxRetry) {
                // retrieve the login page
                try {
                    connection = connect(loginUrl, null, "GET", true);
                    connection.getResponseCode(); // force trigger an UnknownHostException if no network.
                    break;
                } catch (UnknownHostException e) {
                    Log.e("AuthenticatorWispr2", "login(..) failed to request login url due to UnknownHost waiting " + e.getMessage());
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        ;
                    }
                    retryCount++;
                }
            }

            // This is reached only when all three tries hit UnknownHostException, because a
            // request that succeeds breaks out with retryCount below 3.
            if (retryCount == maxRetry) {
                Log.e("AuthenticatorWispr2", "login(" + loginUrl + ") fail to do login url");
                throw new WisprException("fail to do login url");
            }

            Log.d("AuthenticatorWispr2", "login(" + loginUrl + ") Response code " + connection.getResponseCode());
            String data = readResponse(connection);
            Log.d("AuthenticatorWispr2", "login(" + loginUrl + ") Content " + data);

            // 200 is included so that a WISPr block in an ordinary page is also read.
            if (connection.getResponseCode() == 302
                    || connection.getResponseCode() == 307
                    || connection.getResponseCode() == 200) {

                // extractWisprMessage gives null when no block exists and parse returns null for
                // null input, so such pages fall through to the redirect branch.
                String wisprMessage = extractWisprMessage(data);
                WisprMessage message = parser.parse(wisprMessage);
                if (message != null) {
                    Log.d("AuthenticatorWispr2", "login(" + loginUrl + ") Dispatching message " + message);
                    message.dispatch(this);
                }
                // no WISPr message: follow the redirection, if any
                else if ((connection.getResponseCode() == 302 || connection.getResponseCode() == 307)
                        && redirectCount++ < 6) {
                    // The counter is post-incremented: at 0 through 5 the redirect is followed,
                    // and at 6 the test fails and the next branch throws. A missing Location
                    // header ends the login without error.
                    String redirUrl = connection.getHeaderField("Location");
                    if (redirUrl != null)
                        loginToUrl(redirUrl);
                } else if (connection.getResponseCode() == 302 || connection.getResponseCode() == 307) {
                    throw new WisprException("Maximum redirection attempts exceeded");
                }
            }

        } catch (IOException ex) {
            throw new WisprException(ex.getMessage());
        } catch (XmlPullParserException ex) {
            throw new WisprException(ex.getMessage());
        } catch (Throwable t) {
            if (t.getClass().equals(SocketTimeoutException.class)) {
                throw new WisprException("Failed to connect to the redirect url");
            }
            throw new WisprException(t.getMessage());
        }
    }

    /**
     * The v2 login body is URL-encoded and POSTed to the gateway's LoginURL with receiveResponse
     * true. The reply page is parsed and dispatched before this method returns.
     */
    @Override
    public void handleRedirect(final Redirect r) {
        Log.d("AuthenticatorWispr2", "Handling " + r);

        if (r.getResponseCode() != ResponseCode.NO_ERROR.getCode())
            throw new WisprException("Response code " + r.getResponseCode());

        // Example: user a@b and password p&q give WISPrVersion=2.0&UserName=a%40b&Password=p%26q.
        String login_message = "WISPrVersion=2.0" +
                "&UserName=" + URLEncoder.encode(userName) +
                "&Password=" + URLEncoder.encode(password);

        sendMessage(r.getLoginURL(), login_message, "POST", true);
        Log.d("AuthenticatorWispr2", "the login message have been sent");
    }

    /**
     * GETs LoginResultsURL after the gateway's Delay. An AuthenticationPollReply found there with
     * code 201 is turned back into a PollNotification, so polling repeats until another code
     * arrives.
     */
    @Override
    public void handlePollNotification(final PollNotification notification) {
        Log.d("AuthenticatorWispr2", "Handling " + notification);

        if (notification.getResponseCode() != ResponseCode.NO_ERROR.getCode())
            throw new WisprException("Response code " + notification.getResponseCode());

        String pollUrl = notification.getLoginResultsURL();

        try {
            // This blocks the calling thread for Delay seconds; an interrupt only cuts the wait
            // short, and the poll request is still sent.
            Thread.sleep(TimeUnit.SECONDS.toMillis(notification.getDelay()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendMessage(pollUrl, null, "GET", false);
    }

    /**
     * Each Proxy message counts as one hop against the shared redirectCount. Response codes 0 and
     * 200 are accepted, and the next GET goes to NextURL or to the matching operator URL.
     */
    @Override
    public void handleProxy(final Proxy proxy) {
        Log.d("AuthenticatorWispr2", "Handling " + proxy);

        if (redirectCount++ >= 6) {
            throw new WisprException("Maximum redirection attempts exceeded");
        }

        if (proxy.getResponseCode() != ResponseCode.NO_ERROR.getCode() && proxy.getResponseCode() != ResponseCode.PROXY_DETECTION_REPEAT.getCode())
            throw new WisprException("Response code " + proxy.getResponseCode());

        String nextUrl = proxy.getNextURL();

        // The OperatorURL whose id equals proxyEntryName replaces NextURL; with no match, or no
        // entry name, NextURL is kept.
        if (proxyEntryName != null) {
            Iterator<Proxy.OperatorURL> it = proxy.getOperatorURLs().iterator();
            while (it.hasNext()) {
                Proxy.OperatorURL operatorURL = it.next();
                if (proxyEntryName.equals(operatorURL.getId())) {
                    nextUrl = operatorURL.getUrl();
                    break;
                }
            }
        }

        sendMessage(nextUrl, null, "GET", false);
    }

    /**
     * Only code 50 stores session data and opens the RedirectionURL in a viewer activity. Code 100
     * and any unlisted code throw, and code 201 is rewritten as a PollNotification and dispatched
     * to this object.
     */
    @Override
    public void handleAuthenticationReply(final AuthenticationReply r) {
        Log.d("AuthenticatorWispr2", "Handling " + r);

        if(r.getResponseCode() == ResponseCode.LOGIN_SUCCEEDED.getCode()) {
            Log.d("AuthenticatorWispr2", "Successfully logged in to WISPr access point");
            if (r.getRedirectionURL() != null) {
                final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(r.getRedirectionURL()));
                // The context is the application's, so the page opens in a task of its own.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            // These keep the values of the last successful reply for later use.
            logoffUrl = r.getLogoffURL();
            statusUrl = r.getStatusURL();
            sessionTimeout = r.getMaxSessionTime();
        } else if (r.getResponseCode() == ResponseCode.LOGIN_FAILED.getCode()) {
            Log.e("AuthenticatorWispr2", "Failed to log on WISPr access point");
            throw new WisprException("Authentication failed");
        } else if (r.getResponseCode() == ResponseCode.POLL_NOTIFICATION.getCode()) {
            Log.e("AuthenticatorWispr2", "Received deprecated POLL_NOTIFICATION response code. Translating to PollNotification message.");
            PollNotification notification = new PollNotification();
            notification.setLoginResultsURL(r.getLoginResultsURL());
            notification.setMessageType(170);
            // Response code 0 is needed because handlePollNotification throws on any other value.
            notification.setResponseCode(ResponseCode.NO_ERROR.getCode());
            notification.dispatch(this);
        } else {
            throw new WisprException(
                    "Could not login to WISPr access point: ResponseCode=[" + r.getResponseCode() + "], ReplyMessage=[" + r.getReplyMessage() + "]");
        }
    }

    /**
     * Returns the first WISPAccessGatewayParam element, from its start tag through the first end
     * tag after it, or null when data is null or either tag is missing. Example: a page holding
     * <!--<WISPAccessGatewayParam ...>...</WISPAccessGatewayParam>--> yields only the element,
     * without the comment markers around it.
     */
    private String extractWisprMessage(String data) {

        String wisprMessage = null;
        if (data != null) {
            String startTag   = "<WISPAccessGatewayParam";
            String endTag     = "</WISPAccessGatewayParam>";
            int startTagIndex = data.indexOf (startTag);
            if (startTagIndex != -1) {
                int endTagIndex = data.indexOf (endTag, startTagIndex);
                if (endTagIndex != -1) {
                    wisprMessage    = data.substring (startTagIndex, endTagIndex + endTag.length()).trim ();
                    Log.d("AuthenticatorWispr2", "WISPrMessage=[ " + wisprMessage + " ]");
                }
            }
        }
        return wisprMessage;

    }

    /**
     * Reads the whole body line by line and ends each line with a newline, so CRLF endings come
     * out as \n. An empty body gives an empty string, while an IOException gives null;
     * HttpURLConnection raises one for 4xx and 5xx statuses.
     */
    private String readResponse(HttpURLConnection connection) {
        if (connection != null) {
            try {
                InputStream is = connection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    Log.d("AuthenticatorWispr2", "Got line : [" + line + "]");
                    response.append('\n');
                }
                return response.toString();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Sends one request through connect, which has already followed up to five redirects, then
     * handles what is left. A 302 or 307 with an empty body is followed by hand. A 200, or a GET
     * answered with 302 or 307, has its WISPr block parsed and dispatched, which calls back into a
     * handler and may lead to another sendMessage. Other statuses end the chain without error.
     */
    protected void sendMessage(String url, String post, String method, boolean receiveResponse) {
        try {
            HttpURLConnection connection = connect(url, post, method, true); // this connect will follow redirect automatically
            String data = readResponse(connection);
            // If there was a redirect with empty content, next Url must be its header "Location"
            if(receiveResponse && (connection.getResponseCode() == 302 || connection.getResponseCode() == 307) && data.isEmpty()) {
                // This applies only when receiveResponse is true. The Location is fetched with GET
                // and receiveResponse false, so this first branch is not taken again for that
                // request.
                String redirUrl = connection.getHeaderField("Location");
                if(redirUrl != null) {
                    sendMessage(redirUrl, null, "GET", false);
                    return;
                }
            }

            if(connection.getResponseCode() == 200 ||
                    (method.equals("GET") && (connection.getResponseCode() == 302 || connection.getResponseCode() == 307))) {
                // When the body is empty, the Location is followed, keeping post and method but
                // with receiveResponse false.
                if(data.isEmpty()) {
                    String redirUrl = connection.getHeaderField("Location");
                    if(redirUrl != null) {
                        sendMessage(redirUrl, post, method, false);
                        return;
                    }
                }

                // A 200 page with no WISPr block parses to null, and the chain stops here without
                // error.
                String wisprMessageStr = extractWisprMessage(data);
                WisprMessage message = parser.parse(wisprMessageStr);
                if(message != null) {
                    message.dispatch(this);
                }
            }
        } catch (IOException ex) {
            throw new WisprException(ex.getMessage());
        } catch (XmlPullParserException ex) {
            throw new WisprException(ex.getMessage());
        }
    }

    /**
     * Every request starts with REDIRECT_MAX_DEEP hops allowed.
     */
    private HttpURLConnection connect(String serverUrl, String post, String method, boolean doAuthentication) throws IOException {
        return openConnection(serverUrl, post, method, doAuthentication, REDIRECT_MAX_DEEP);
    }

    /**
     * Opens one connection, installs an SSL socket factory for HTTPS and writes the form body when
     * post is given. If doAuthentication is set, it follows 301, 302 or 307 by calling itself
     * while maxRedirect is above 0. Example: starting at 5, five hops are followed and a sixth
     * consecutive redirect is returned unfollowed. Returns null if the SSL context cannot be
     * built.
     */
    private HttpURLConnection openConnection(String serverUrl, String post, String method, boolean doAuthentication, int maxRedirect) throws IOException {
        HttpURLConnection connection = null;
        URL serverUrlObj = new URL(serverUrl);

        Log.d("AuthenticatorWispr2", "Sending " + method + " to " + serverUrl);

        connection = (HttpURLConnection) serverUrlObj.openConnection();

        connection.setDoInput(true);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", "WISPR!Selvavik Offload Client");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Accept", "text/html");
        // Redirects are followed below instead, so the hop count and the switch to GET stay under
        // this method's control.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);

        if ("https".equals(serverUrlObj.getProtocol())) {
            try {
                // Use the platform's default certificate validation
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());

            } catch (NoSuchAlgorithmException ex) {
                Log.e("AuthenticatorWispr2", ex.getMessage(), ex);
                return null;
            } catch (KeyManagementException ex) {
                Log.e("AuthenticatorWispr2", ex.getMessage(), ex);
                return null;
            }
        }

        // A body is sent only to HTTPS URLs; a plain HTTP target throws IOException before any
        // credentials are written.
        if (post != null) {
            // The credentials go to the gateway's login only over HTTPS.
            if (!"https".equals(serverUrlObj.getProtocol())) {
                throw new IOException("Login URL is not HTTPS: " + serverUrl);
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", Integer.toString(post.length()));
            connection.setDoOutput(true);
            OutputStream oStream = connection.getOutputStream();
            oStream.write(post.getBytes());
            oStream.flush();
            oStream.close();
        }

        // Follow redirects by hand, since automatic redirects are disabled above
        if(doAuthentication && maxRedirect > 0 &&
                (connection.getResponseCode() == 302 || connection.getResponseCode() == 307 || connection.getResponseCode() == 301)) {

            // getResponseCode has already sent the request. The old connection is released before
            // the next hop, and a redirected POST continues as a GET with no body.
            String redirUrl = connection.getHeaderField("Location");
            connection.disconnect();
            connection = openConnection(redirUrl, null, "GET", doAuthentication, maxRedirect - 1);
        }

        return connection;
    }
}
