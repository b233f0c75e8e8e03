// Stand-in for the operator's ANDSF (OMA-DM) server, which commands devices and is not rebuilt
// here: a small SyncML DM server over HTTP or HTTPS that holds real sessions, checks the client's
// credentials and hands out the policy read from a data file.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.wap.WbxmlSerializer;
import org.kxml2.wap.syncml.SyncML;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The data file holds one entry a line: "User name password", or a command the server sends in
 * every session once the client is authenticated: "Add uri format [value]", "Replace uri format
 * [value]", "Delete uri" or "Get uri". Formats are node, chr, int, bool and b64; a value may name
 * a definition as ${name}.
 */
public class AndsfServer {

    /** The nonce a client uses before the server has sent one. */
    public static final String DEFAULT_NONCE = "defaultNONCE";

    /** What the server saw of one session. */
    public static class Session {
        public final String id;
        public String user;
        public boolean authenticated;
        /** Whether a Cred computed with the default nonce came, and how many challenges went. */
        public boolean defaultNonceUsed;
        public int challenges;
        public final List<String> contentTypes = new ArrayList<>();
        /** The Cookie header of each message after the first. */
        public final List<String> cookies = new ArrayList<>();
        public final List<String> alerts = new ArrayList<>();
        public final Map<String, String> devInfo = new LinkedHashMap<>();
        /** The client's Status data for each command the server sent, by "Verb uri". */
        public final Map<String, String> statuses = new LinkedHashMap<>();
        final Map<String, String> sent = new HashMap<>();
        /** The client's Results: full URI to "format value". */
        public final Map<String, String> results = new LinkedHashMap<>();
        boolean commandsSent;
        boolean commandsLater;
        int serverMessages;
        int clientMessages;
        Session(String id) {
            this.id = id;
        }
    }

    private final Map<String, String> users = new HashMap<>();
    private final Map<String, String> definitions = new HashMap<>();
    private final List<String[]> commands = new ArrayList<>();
    private final Map<String, byte[]> nonces = new HashMap<>();
    private final Map<String, Session> sessionsById = new HashMap<>();
    public final List<Session> sessions = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int sessionCounter;
    /** When set, the next request is answered with this HTTP status and no body. */
    public volatile int nextHttpStatus;
    /** When set, the next request is answered with this SyncHdr status alone. */
    public volatile String nextHeaderStatus;
    /** Answers WBXML requests in XML. */
    public volatile boolean answerXml;
    /** When set, the nonces of the challenges: random bytes, as servers usually send. */
    public volatile boolean binaryNonces;
    /** When set, a second cookie set after the session's, as a load balancer adds. */
    public volatile String routeCookie;
    /**
     * When set, the next session's commands go out one message later: the first authenticated
     * reply holds the statuses alone and no Final, as a server with more to send answers.
     */
    public volatile boolean commandsLater;

    public AndsfServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 4);
            if (parts[0].equals("User")) {
                users.put(parts[1], parts[2]);
            } else {
                commands.add(parts);
            }
        }
    }

    /** A value the data file names as ${name}, such as the URL of a server started with it. */
    public AndsfServer define(String name, String value) {
        definitions.put("${" + name + "}", value);
        return this;
    }

    /** Serves plain HTTP on a free port of this machine. */
    public synchronized AndsfServer startHttp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        return start();
    }

    /** Serves HTTPS on the given port of this machine with the key in a PKCS12 key store. */
    public synchronized AndsfServer startHttps(int port, Path keyStore, String password) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore, password)));
        server = https;
        return start();
    }

    /** TLS with the key in a PKCS12 key store, for the stand-ins' HTTPS servers. */
    public static SSLContext tls(Path keyStore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    private AndsfServer start() {
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/andsf";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized Session lastSession() {
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            int httpStatus = nextHttpStatus;
            if (httpStatus != 0) {
                nextHttpStatus = 0;
                exchange.sendResponseHeaders(httpStatus, -1);
                return;
            }
            boolean wbxml = contentType != null && contentType.contains("wbxml");
            Element request = parse(wbxml ? wbxmlToXml(body) : body);
            String reply;
            Session session;
            synchronized (this) {
                session = session(request, exchange.getRequestHeaders().getFirst("Cookie"));
                session.contentTypes.add(contentType);
                reply = reply(session, request);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            if (wbxml && !answerXml) {
                out = xmlToWbxml(out);
            }
            exchange.getResponseHeaders().add("Set-Cookie", "ANDSFSESSION=" + session.id);
            if (routeCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", routeCookie);
            }
            exchange.getResponseHeaders().add("Content-Type", wbxml && !answerXml ? "application/vnd.syncml.dm+wbxml" : "application/vnd.syncml.dm+xml");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * A message with MsgID 1 opens a session; a later one belongs to the session of its cookie.
     */
    private Session session(Element request, String cookie) {
        Element header = child(request, "SyncHdr");
        Session session = null;
        if (!"1".equals(text(header, "MsgID")) && cookie != null) {
            // A session is found by its cookie alone: the SyncHdr SessionID is echoed back but
            // never checked, where SyncML ties a session to the SessionID and the client's Source.
            session = sessionsById.get(cookie.replaceFirst(".*ANDSFSESSION=([^;]*).*", "$1"));
        }
        if (session != null) {
            session.cookies.add(cookie);
        } else {
            session = new Session(String.valueOf(++sessionCounter));
            sessionsById.put(session.id, session);
            sessions.add(session);
        }
        return session;
    }

    private String reply(Session session, Element request) {
        Element header = child(request, "SyncHdr");
        Element body = child(request, "SyncBody");
        String clientMsgId = text(header, "MsgID");
        session.clientMessages++;
        StringBuilder out = new StringBuilder();
        int[] cmdId = {0};

        String user = text(child(header, "Source"), "LocName");
        String headerStatus = "200";
        Element cred = child(header, "Cred");
        if (cred != null) {
            session.user = user;
            session.authenticated = checkCredentials(session, user, cred);
            headerStatus = session.authenticated ? "212" : "401";
        } else if (!session.authenticated) {
            // A message with no Cred is refused with 401, where SyncML keeps 401 for wrong
            // credentials and gives 407 for missing ones.
            headerStatus = "401";
        }
        if (nextHeaderStatus != null) {
            headerStatus = nextHeaderStatus;
            nextHeaderStatus = null;
        }

        out.append("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>DM/1.2</VerProto>");
        element(out, "SessionID", text(header, "SessionID"));
        element(out, "MsgID", String.valueOf(++session.serverMessages));
        out.append("<Target><LocURI>").append(escape(text(child(header, "Source"), "LocURI"))).append("</LocURI></Target>");
        out.append("<Source><LocURI>").append(escape(text(child(header, "Target"), "LocURI"))).append("</LocURI></Source></SyncHdr><SyncBody>");
        out.append("<Status>");
        element(out, "CmdID", String.valueOf(++cmdId[0]));
        element(out, "MsgRef", clientMsgId);
        element(out, "CmdRef", "0");
        element(out, "Cmd", "SyncHdr");
        element(out, "Data", headerStatus);
        if (headerStatus.equals("401")) {
            String type = "syncml:auth-basic";
            if (cred != null && text(child(cred, "Meta"), "Type").contains("md5")) {
                type = "syncml:auth-md5";
                byte[] nonce = Long.toHexString(random.nextLong()).getBytes(StandardCharsets.UTF_8);
                if (binaryNonces) {
                    nonce = new byte[16];
                    random.nextBytes(nonce);
                }
                nonces.put(user, nonce);
                session.challenges++;
                out.append("<Chal><Meta><Format xmlns=\"syncml:metinf\">b64</Format><Type xmlns=\"syncml:metinf\">").append(type)
                        .append("</Type><NextNonce xmlns=\"syncml:metinf\">")
                        .append(Base64.getEncoder().encodeToString(nonce))
                        .append("</NextNonce></Meta></Chal>");
            } else {
                out.append("<Chal><Meta><Format xmlns=\"syncml:metinf\">b64</Format><Type xmlns=\"syncml:metinf\">").append(type).append("</Type></Meta></Chal>");
            }
        }
        out.append("</Status>");

        if (headerStatus.equals("212") || headerStatus.equals("200")) {
            for (Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (!(node instanceof Element)) {
                    continue;
                }
                Element command = (Element) node;
                String name = command.getNodeName();
                if (name.equals("Status")) {
                    String sentCommand = session.sent.get(text(command, "CmdRef"));
                    if (sentCommand != null) {
                        session.statuses.put(sentCommand, text(command, "Data"));
                    }
                    continue;
                }
                if (name.equals("Final")) {
                    continue;
                }
                if (name.equals("Alert")) {
                    session.alerts.add(text(command, "Data"));
                } else if (name.equals("Results")) {
                    String root = text(command, "SourceRef");
                    for (Element item : children(command, "Item")) {
                        String uri = text(child(item, "Source"), "LocURI");
                        String full = root == null || root.isEmpty() ? uri : uri.equals(".") ? root : root + "/" + uri;
                        session.results.put(full, text(child(item, "Meta"), "Format") + " " + text(item, "Data").trim());
                    }
                } else if (name.equals("Replace") || name.equals("Add")) {
                    for (Element item : children(command, "Item")) {
                        session.devInfo.put(text(child(item, "Source"), "LocURI"), text(item, "Data"));
                    }
                }
                out.append("<Status>");
                element(out, "CmdID", String.valueOf(++cmdId[0]));
                element(out, "MsgRef", clientMsgId);
                element(out, "CmdRef", text(command, "CmdID"));
                element(out, "Cmd", name);
                element(out, "Data", "200");
                out.append("</Status>");
            }
            if (!session.commandsSent && commandsLater) {
                commandsLater = false;
                session.commandsSent = true;
                session.commandsLater = true;
            } else if (!session.commandsSent || session.commandsLater) {
                session.commandsSent = true;
                session.commandsLater = false;
                for (String[] command : commands) {
                    session.sent.put(String.valueOf(++cmdId[0]), command[0] + " " + command[1]);
                    String[] defined = command.clone();
                    for (Map.Entry<String, String> definition : definitions.entrySet()) {
                        defined[defined.length - 1] = defined[defined.length - 1].replace(definition.getKey(), definition.getValue());
                    }
                    appendCommand(out, cmdId[0], defined);
                }
            }
        }
        out.append(session.commandsLater ? "" : "<Final/>").append("</SyncBody></SyncML>");
        return out.toString();
    }

    /**
     * An md5 Cred must use the nonce this server gave the user last; one made with the default
     * nonce is recognised, and answered with a challenge like any other.
     */
    private boolean checkCredentials(Session session, String user, Element cred) {
        String password = users.get(user);
        String type = text(child(cred, "Meta"), "Type");
        String data = text(cred, "Data").trim();
        if (password == null || type == null) {
            return false;
        }
        if (type.contains("basic")) {
            return data.equals(Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        String inner = Base64.getEncoder().encodeToString(md5(user + ":" + password));
        if (data.equals(Base64.getEncoder().encodeToString(md5(inner + ":" + DEFAULT_NONCE)))) {
            session.defaultNonceUsed = true;
        }
        byte[] nonce = nonces.get(user);
        return nonce != null && data.equals(Base64.getEncoder().encodeToString(md5(inner + ":", nonce)));
    }

    private static byte[] md5(String text) {
        return md5(text, new byte[0]);
    }

    /** The MD5 of the text's UTF-8 bytes followed by the given bytes. */
    private static byte[] md5(String text, byte[] more) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(text.getBytes(StandardCharsets.UTF_8));
            return md5.digest(more);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void appendCommand(StringBuilder out, int cmdId, String[] command) {
        out.append('<').append(command[0]).append('>');
        element(out, "CmdID", String.valueOf(cmdId));
        out.append("<Item><Target><LocURI>").append(escape(command[1])).append("</LocURI></Target>");
        if (command.length > 2) {
            out.append("<Meta><Format xmlns=\"syncml:metinf\">").append(command[2]).append("</Format></Meta>");
            element(out, "Data", command.length > 3 ? command[3] : "");
        }
        out.append("</Item></").append(command[0]).append('>');
    }

    private static void element(StringBuilder out, String name, String value) {
        out.append('<').append(name).append('>').append(escape(value == null ? "" : value)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && node.getNodeName().equals(name)) {
                    found.add((Element) node);
                }
            }
        }
        return found;
    }

    static String text(Element parent, String name) {
        Element found = child(parent, name);
        return found == null ? null : found.getTextContent();
    }

    private static byte[] wbxmlToXml(byte[] wbxml) throws Exception {
        Document document = new Document();
        org.kxml2.wap.WbxmlParser parser = SyncML.createParser();
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        document.parse(parser);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KXmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(out, "UTF-8");
        document.write(serializer);
        serializer.flush();
        return out.toByteArray();
    }

    private static byte[] xmlToWbxml(byte[] xml) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
        Document document = new Document();
        document.parse(parser);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer serializer = SyncML.createSerializer();
        serializer.setOutput(out, "UTF-8");
        document.write(serializer);
        serializer.flush();
        return out.toByteArray();
    }
}
