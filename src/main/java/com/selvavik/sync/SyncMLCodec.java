/*
 * Exchanges SyncML messages with a server over HTTP or HTTPS and parses the replies. execute takes
 * the outgoing items and calls sendRequest, making up to five attempts on connection errors.
 * sendRequest builds a SyncMlMessage with the session id, a raised message id and optional
 * credentials, encodes it as WBXML or XML by the useWbxml flag, and posts it through
 * openConnection. The reply goes through WbxmlCodec.wbxmlToXml and is parsed into a DOM, and its
 * header MsgID, Status elements and commands land in the codec's fields for callers to read
 * through the getters. Cookies from Set-Cookie headers are merged into the shared cookie list and
 * sent on later requests, and a 401 on the header status passes its next nonce to auth. The class
 * also acts as a trust manager and hostname verifier that hand each check to the platform
 * defaults.
 */
package com.selvavik.sync;

import com.selvavik.syncml.auth.Auth;
import com.selvavik.syncml.model.Command.CommandType;
import com.selvavik.syncml.model.Status;
import com.selvavik.syncml.AuthChallengeXml;
import com.selvavik.syncml.CommandXml;
import com.selvavik.syncml.StatusXml;
import com.selvavik.syncml.SyncMlMessage;
import com.selvavik.syncml.WbxmlCodec;
import com.selvavik.syncml.XmlWritable;
import com.selvavik.util.AgentLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SyncML message codec.
 *
 */
public class SyncMLCodec implements HostnameVerifier, X509TrustManager {

    /**
     * Server URL.
     */
    private String url;

    /**
     * Device id.
     */
    private String deviceId;

    /**
     * Session cookies.
     */
    private ArrayList<String> cookies;

    /**
     * Authentication scheme that signs each message.
     */
    private Auth auth;

    /**
     * Message in WBXML or XML.
     */
    private boolean useWbxml;

    /**
     * Session id.
     */
    private String sessionId;

    /**
     * Message id.
     */
    private int messageId;

    /**
     * Whether authentication credentials are left out of the message.
     */
    private boolean suppressed;

    /**
     * Statuses.
     */
    private List<StatusXml> statuses;

    /**
     * Commands.
     */
    private List<CommandXml> commands;

    /**
     * Items to send to the server.
     */
    private List<XmlWritable> items;

    /**
     * Whether the Final element was received.
     */
    private boolean finalReceived;

    /**
     * The cookie list is held by reference, so Set-Cookie values merged in openConnection also
     * appear in the caller's list; a null list is replaced by a new one at the first Set-Cookie
     * received. messageId starts at 0, so the first sendRequest sends message 1.
     */
    public SyncMLCodec(String url, Auth auth, ArrayList<String> cookies, String deviceId, boolean useWbxml) {
        this.url = url;
        this.deviceId = deviceId;
        this.cookies = cookies;
        this.auth = auth;
        this.useWbxml = useWbxml;
        // The session id is read once here and goes unchanged into every message this codec
        // builds.
        sessionId = getSessionId();
        messageId = 0;
        suppressed = false;
        statuses = new ArrayList<>();
        commands = new ArrayList<>();
        items = new ArrayList<>();
        finalReceived = false;
    }

    /**
     * Replaces the pending items with a copy of the given list (null gives a message with no
     * commands), sends them, then parses the reply into statuses, commands, messageId and
     * finalReceived. Statuses and commands add to those of earlier calls until clear() is called.
     * A parse failure, or a reply without SyncHdr or SyncBody, returns quietly and leaves earlier
     * results in place.
     */
    public void execute(List<XmlWritable> items) throws ConnectionException, TooLargeException {
        this.items = new ArrayList<XmlWritable>();
        if (items != null) {
            this.items.addAll(items);
        }
        byte[] data = null;
        // Pause in milliseconds after a ConnectionException; if all five attempts fail this way,
        // the call blocks for about 5 × 6 s = 30 s before giving up.
        int sleep = 6000;

        //try sending the message up to 5 times
        for (int attempt = 0; attempt < 5 && data == null; attempt++) {
            try {
                // A null return (a non-200 reply or some other exception) ends the attempt without
                // a pause, so the next try follows at once. Each attempt raises messageId, so a
                // message resent on the third try carries an id two higher than on the first.
                data = sendRequest();
            }
            //catch all possible connection errors and try again after a few seconds
            catch(ConnectionException ce) {
                AgentLog.error("SyncMLCodec::executeOnServer, exception on connection call " + ce);
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException ex) {
                }
            }
            //if message is too large, throw exception
            catch (TooLargeException tle) {
                // A 413 reply is not retried; the caller has to send fewer items.
                throw tle;
            }
        }

        //checking if failed to send message or server gave invalid response
        if (data == null) {
            // Reached once all five attempts have returned null or failed to connect.
            throw new ConnectionException();
        }

        // The raw reply goes through wbxmlToXml whatever format was sent; a null result skips
        // parsing, and statuses, commands and finalReceived keep their earlier values.
        byte[] xml = WbxmlCodec.wbxmlToXml(data);
        if(xml != null) {
            DocumentBuilder docBuilder = null;
            Document doc = null;
            DocumentBuilderFactory docBuilderFactory = null;
            try {
                docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setValidating(false);
                docBuilderFactory.setNamespaceAware(true);
                // Set before newDocumentBuilder so that the builder made next has the features
                // turned off.
                disableExternalEntities(docBuilderFactory);
                docBuilder = docBuilderFactory.newDocumentBuilder();
                doc = docBuilder.parse(new InputSource(new ByteArrayInputStream(xml)));
            } catch (SAXException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } catch (ParserConfigurationException pce) {
                pce.printStackTrace();
                return;
            }

            NodeList headerNode;
            // Only the first SyncHdr element is read.
            headerNode = doc.getElementsByTagName("SyncHdr");
            if (headerNode.getLength() == 0) {
                return;
            }
            // The header is parsed first, so messageId already holds the server's MsgID when the
            // body is read.
            parseHeader((Element) headerNode.item(0));

            NodeList bodyNode = doc.getElementsByTagName("SyncBody");
            if (bodyNode.getLength() == 0) {
                return;
            }

            Element body = (Element) bodyNode.item(0);
            // Only direct children of SyncBody are examined; whitespace text nodes are skipped and
            // other unknown elements are only logged.
            NodeList nodeList = body.getChildNodes();
            for (int j = 0; j < nodeList.getLength(); j++) {
                Node node = nodeList.item(j);
                String name = node.getNodeName();
                if (name.equals("Status")) {
                    StatusXml status = new StatusXml(node);
                    // A 401 on the header status carries the server challenge; its next nonce goes
                    // to auth so the next message can sign with it.
                    if (status.getCmd() == CommandType.SYNCHDR && Status.CODE_UNAUTHORIZED.equals(status.getData())) {
                        // receive authentication challenge
                        AuthChallengeXml authChallenge = new AuthChallengeXml(node);
                        // With no next nonce in the challenge, auth keeps the nonce it already
                        // had.
                        String nextNonce = authChallenge.getNextNonce();
                        if (nextNonce != null) {
                            auth.setNonce(nextNonce);
                        }
                    }
                    // Every Status is stored, the 401 one included, so callers also see the
                    // rejection.
                    statuses.add(status);
                }
                else if (name.equals("Add") || name.equals("Get") || name.equals("Delete") || name.equals("Replace")) {
                    // Only these four element names become commands; any other element name
                    // reaches the debug log below and is dropped.
                    commands.add(new CommandXml(node));
                }
                else if (!node.getNodeName().equals("#text")) {
                    AgentLog.debug("SyncMLCodec::executeOnServer TODO parse body child " + name);
                }
            }

            NodeList list = doc.getElementsByTagName("Final");
            // Exactly one Final element counts; each parsed response sets finalReceived afresh.
            finalReceived = list.getLength() == 1;
        }
    }

    /**
     * Turns off loading of external entities and DTDs where the parser supports it.
     *
     * @param factory factory to configure
     */
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        // Each feature is tried on its own, so a parser that lacks one still has the others turned
        // off.
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"};
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * After execute this holds the server's MsgID if it parsed as an integer, otherwise the id of
     * the last message sent.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * The live list is returned, so clear() also empties the list a caller may be holding.
     */
    public List<StatusXml> getStatuses() {
        return statuses;
    }

    public List<CommandXml> getCommands() {
        return commands;
    }

    /**
     * True only when the last parsed reply had exactly one Final element; a failed parse leaves
     * the earlier value.
     */
    public boolean isFinalReceived() {
        return finalReceived;
    }

    /**
     * Only the parsed statuses and commands are emptied; messageId, cookies and finalReceived
     * carry over until the next exchange.
     */
    public void clear() {
        commands.clear();
        statuses.clear();
    }

    /**
     * When true, sendRequest builds messages without calling auth.apply, so no credentials are
     * placed in them.
     */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Send SyncML message to the server and read response.
     *
     * @return response retrieved from the server, or null on failure
     * @throws ConnectionException
     * @throws TooLargeException
     */
    protected byte[] sendRequest() throws ConnectionException, TooLargeException {
        AgentLog.debug("SyncMLCodec::connection() on " + url);

        HttpURLConnection connection = null;

        try {
            // increment message number
            messageId++;

            // create syncml message
            SyncMlMessage message = new SyncMlMessage(url, sessionId, Integer.toString(messageId), auth, deviceId);

            // place authentication credentials
            if (!suppressed) {
                auth.apply(message);
            }

            // items is the list set by the last execute call, so each retry sends the same
            // commands again.
            if (items != null) {
                for (XmlWritable item : items) {
                        message.addCommand(item);
                }
            }

            // finalise message
            message.addFinal();

            // convert syncml to byte array
            byte[] data = useWbxml ? WbxmlCodec.xmlToWbxml(message.toBytes()) : message.toBytes();

            // initiate connection
            connection = openConnection(url, data);

            // get server response code
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();

            AgentLog.debug("SyncMLCodec::connection() HTTP code " + responseCode + " contentType " + contentType + " length " + connection.getContentLength());

            if (responseCode == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream os = null;
                DataInputStream is = new DataInputStream(connection.getInputStream());
                os = new ByteArrayOutputStream();

                // The buffer only sets how much each read takes; the whole reply is gathered in
                // os, so its size is not bounded by 512 KiB.
                byte[] buffer = new byte[512 * 1024];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }

                data = os.toByteArray();

                return data;
            }
            else if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                // request entity too large
                throw new TooLargeException();
            }
            else {
                // Other codes fall through to the null return, which execute treats as a failed
                // attempt and retries at once.
                AgentLog.error("SyncMLCodec::connection() Invalid response " + contentType + " " + responseCode);
            }
        }
        catch (UnknownHostException unknownHostException) {
            // Unknown-host, refused-connection and no-route failures become ConnectionException,
            // so execute pauses before retrying.
            throw new ConnectionException(unknownHostException.toString());
        }
        catch (ConnectException connectException) {
            throw new ConnectionException(connectException.toString());
        }
        catch (NoRouteToHostException noRouteToHostException) {
            throw new ConnectionException(noRouteToHostException.toString());
        }
        catch (TooLargeException tooLargeException) {
            // Caught ahead of the general catch so the 413 reaches execute as an exception rather
            // than as a null return.
            throw new TooLargeException(tooLargeException.toString());
        }
        catch (Exception e) {
            // Any other failure lands here and ends in a null return, including IO errors while
            // writing or reading and a 5 s connect or read timeout.
            AgentLog.error("SyncMLCodec::connection() exception " + e);
        }
        finally {
            if (connection != null) {
                // The connection is closed on every path, after the body has been read into
                // memory.
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Connection terminated with an error.
     */
    public class ConnectionException extends Exception {

        /**
         * As an inner class, each instance is bound to a SyncMLCodec, which the throw sites in
         * sendRequest and execute supply implicitly.
         */
        public ConnectionException() {
            super();
        }

        public ConnectionException(String message) {
            super(message);
        }
    }

    /**
     * Server rejected the message as too large.
     */
    public class TooLargeException extends Exception {

        public TooLargeException() {
            super();
        }

        public TooLargeException(String message) {
            super(message);
        }
    }

    /**
     * Session id sent in SyncHdr SessionID.
     */
    public String getSessionId() {
        return "100";
    }

    /**
     * Open a POST connection to the server and send the message.
     *
     * @param url URL to connect
     * @param message SyncML message to send
     * @return HTTP connection, or null if the SSL setup failed
     * @throws IOException
     */
    private HttpURLConnection openConnection(String url, byte[] message) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        // Both limits are 5 s; a timeout surfaces as an IOException that sendRequest turns into a
        // null return.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // This value is replaced below by the SyncML media type once the SSL setup has succeeded.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        if (cookies != null) {
            String cookieHeader = null;
            for (String cookie : cookies) {
                // All cookies go in one Cookie header, separated by "; ".
                cookieHeader = cookieHeader == null ? cookie : cookieHeader + "; " + cookie;
                // The header is reset on each pass, so its last value holds every cookie; e.g. a=1
                // and b=2 give "a=1; b=2".
                connection.setRequestProperty("Cookie", cookieHeader);
            }
        }

        if (url.startsWith("https://")) {
            // setup trust manager
            try {
                SSLContext sslContext = SSLContext.getInstance ("SSL");
                // Null arguments make the context use the default key and trust managers, so the
                // server certificate is checked against the platform trust store.
                sslContext.init (null, null, null);
                SSLSocketFactory factory = sslContext.getSocketFactory ();
                ((HttpsURLConnection) connection).setSSLSocketFactory (factory);
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // A failed SSL setup returns null, and sendRequest then ends that attempt with
                // null.
                return null;
            }
            catch (KeyManagementException e) {
                e.printStackTrace();
                return null;
            }
        }

        // update mime type based on useWbxml flag
        connection.setRequestProperty("Content-Type", useWbxml ? "application/vnd.syncml.dm+wbxml" : "application/vnd.syncml.dm+xml");

        // write message
        if (message != null) {
            // Content-Length is set before the body is written, because request headers can no
            // longer change once the output stream is open.
            connection.setRequestProperty("Content-Length", Integer.toString(message.length));
            connection.getOutputStream().write(message);
        }

        String key;
        int i = 1;
        boolean present;
        // Reading header keys makes the request complete and loads the response headers. Index 0
        // is the status line, whose key is null, so the scan starts at 1 and stops at the first
        // null key.
        while ((key = connection.getHeaderFieldKey(i)) != null) {

            if (key.equalsIgnoreCase("Set-Cookie")) {
                String value = connection.getHeaderField(i);

                if (cookies == null) {
                    cookies = new ArrayList<String>();
                }

                present = false;
                for (String cookie : cookies) {
                    // A cookie set again under the same name takes the place of the old one.
                    if (cookie.split("=")[0].equals(value.split("=")[0])) {
                        // E.g. a stored "sid=1" and a new "sid=2; Path=/" both split to "sid", so
                        // the stored entry becomes the whole new header text; set is not a
                        // structural change, so the for-each loop goes on.
                        cookies.set(cookies.indexOf(cookie), value);
                        present = true;
                    }
                }

                if (!present) {
                    cookies.add(value);
                }
            }
            i++;
        }

        return connection;
    }

    /**
     * Parse SyncML header.
     * @param el XML node to process
     */
    private void parseHeader(Element el) {
        NodeList children = el.getChildNodes();

        for (int i = 0 ; i < children.getLength() ; i++) {

            Node child = children.item(i);

            if (child.getNodeName().equals("MsgID")) {
                try {
                    // The server's MsgID becomes the base for the next message; e.g. a reply with
                    // MsgID 7 makes the next sendRequest send 8.
                    messageId = Integer.parseInt(child.getTextContent());
                }
                catch (Exception e) {
                    // keep the current message id
                }
            }
            else if (!child.getNodeName().equals("#text")) {
                AgentLog.debug("SyncMLCodec::parseHeader TODO parse " + child.getNodeName());
            }
        }
    }

    /**
     * Builds a new TrustManagerFactory on each call, set up with a null KeyStore so that it uses
     * the platform's default trust store, and returns its first X509TrustManager. A failed lookup
     * and a missing X509 manager both become CertificateException, so certificate checks fail
     * instead of passing.
     */
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // Client and server chains are passed unchanged to the default trust manager, whose
        // CertificateException rejects the chain.
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            // If no default trust manager can be built, an empty issuer list is reported.
            return defaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The check goes to whichever default verifier HttpsURLConnection holds at the time of the
        // call.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
