// Stand-in for a hotspot's WISPr captive portal (the access gateway and its login server), which
// is not rebuilt here: an HTTP server on this machine, with its login over HTTPS, that redirects a
// client not logged in to its login, checks "realm/user" and password against its users and lets
// the client through after.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The probe URL, /generate_204, answers a WISPr Redirect (MessageType 100, ResponseCode 0) until
 * the client has logged in, then 204. The login URL it gives is served over HTTPS with the
 * stand-in's key (and over HTTP too, as a gateway giving a plain login URL would). The login takes
 * WISPr 1 (UserName, Password, button, FNAME, OriginatingServer) and WISPr 2 (WISPrVersion,
 * UserName, Password) logins and answers an AuthenticationReply: ResponseCode 50 and a LogoffURL,
 * or 100.
 */
public class PortalServer {

    private final Map<String, String> users = new HashMap<>();
    private final HttpServer server;
    private final HttpsServer loginServer;
    /**
     * One flag for every client: a login by any client opens the probe for all, unlike a gateway,
     * which lets through only the client that logged in.
     */
    public volatile boolean loggedIn;
    /** The logins the portal took, as "user password version". */
    public final List<String> logins = new CopyOnWriteArrayList<>();
    /** The probe first answers a WISPr Proxy pointing at itself. */
    public volatile boolean proxyFirst;
    /** The login is answered with a poll notification; the result waits at the results URL. */
    public volatile boolean pollReply;
    /** A successful login sends the client on to this page. */
    public volatile String redirectionUrl;
    private volatile boolean proxied;
    private volatile boolean pollResult;

    public PortalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/generate_204", this::probe);
        server.createContext("/login", this::login);
        server.createContext("/results", this::results);
        server.createContext("/logoff", exchange -> {
            // Answers plain text, not the WISPr logoff notification (MessageType 130, ResponseCode
            // 150) a gateway sends.
            loggedIn = false;
            send(exchange, 200, "logged off");
        });
        server.start();
        loginServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            loginServer.setHttpsConfigurator(new HttpsConfigurator(AndsfServer.tls(Paths.get(System.getProperty("stand-in.keys")), "stand-in")));
        } catch (Exception e) {
            throw new IOException("cannot serve the login over HTTPS", e);
        }
        loginServer.createContext("/login", this::login);
        loginServer.start();
    }

    /** A user of the portal, with the realm it logs in under, such as "FON_WISPR/VF_ES". */
    public PortalServer user(String realmAndUser, String password) {
        users.put(realmAndUser, password);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The login URL, over HTTPS. */
    public String loginUrl() {
        return "https://127.0.0.1:" + loginServer.getAddress().getPort() + "/login?res=wispr&action=login";
    }

    public void stop() {
        server.stop(0);
        loginServer.stop(0);
    }

    private void probe(HttpExchange exchange) throws IOException {
        if (loggedIn) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String message;
        if (proxyFirst && !proxied) {
            proxied = true;
            message = "<Proxy><MessageType>110</MessageType><ResponseCode>200</ResponseCode><NextURL>" + url("/generate_204")
                    + "</NextURL></Proxy>";
        } else {
            // The gateway writes its URLs as they are, unescaped, as many do.
            message = "<Redirect><AccessProcedure>1.0</AccessProcedure><AccessLocation>stand-in</AccessLocation>"
                    + "<LocationName>Stand-in hotspot</LocationName><LoginURL>" + loginUrl()
                    + "</LoginURL><AbortLoginURL>" + url("/logoff") + "</AbortLoginURL><MessageType>100</MessageType>"
                    + "<ResponseCode>0</ResponseCode></Redirect>";
        }
        send(exchange, 200, page(message));
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String user = form.get("UserName");
        String password = form.get("Password");
        boolean wispr1 = "Login".equals(form.get("button")) && form.containsKey("OriginatingServer");
        boolean accepted = user != null && password != null && password.equals(users.get(user));
        logins.add(user + " " + password + " " + (wispr1 ? "1.0" : form.get("WISPrVersion")));
        if (pollReply) {
            pollResult = accepted;
            send(exchange, 200, page("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>201</ResponseCode>"
                    + "<LoginResultsURL>" + url("/results") + "</LoginResultsURL></AuthenticationReply>"));
            return;
        }
        send(exchange, 200, page(reply("AuthenticationReply", 120, accepted)));
    }

    private void results(HttpExchange exchange) throws IOException {
        send(exchange, 200, page(reply("AuthenticationPollReply", 140, pollResult)));
    }

    private String reply(String element, int messageType, boolean accepted) {
        loggedIn = accepted;
        StringBuilder reply = new StringBuilder("<" + element + "><MessageType>" + messageType + "</MessageType><ResponseCode>")
                .append(accepted ? 50 : 100).append("</ResponseCode>");
        if (accepted) {
            reply.append("<LogoffURL>").append(url("/logoff")).append("</LogoffURL>");
            if (redirectionUrl != null) {
                reply.append("<RedirectionURL>").append(redirectionUrl).append("</RedirectionURL>");
            }
        } else {
            reply.append("<ReplyMessage>Login refused</ReplyMessage>");
        }
        return reply.append("</").append(element).append('>').toString();
    }

    private static String page(String message) {
        return "<html><head><title>Hotspot login</title></head><body>Log in to use this hotspot.\n<!--\n"
                + "<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:noNamespaceSchemaLocation=\"http://www.wballiance.net/wispr_2_0.xsd\">" + message + "</WISPAccessGatewayParam>\n-->\n</body></html>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
