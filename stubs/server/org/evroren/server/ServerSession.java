/*
 * Replacement for the product's server, used by the tests and the start (not the product's code):
 * one connection speaking what org.jivesoftware.smack.WebSocketConnection speaks (BOSH-framed bodies
 * over a WebSocket: session, stream features, SASL, restart, stream-management r/a); stanzas go to
 * EvrorenServer.
 */
package org.evroren.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.eclipse.jetty.websocket.WebSocket;
import org.w3c.dom.Element;

class ServerSession implements WebSocket.OnTextMessage {

    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";

    final EvrorenServer server;
    final String sid = UUID.randomUUID().toString();
    private WebSocket.Connection connection;
    private boolean opened;
    private SaslServer saslServer;
    /** application-id, service-id and api-key of the opening body. */
    final Map<String, String> client = new HashMap<String, String>();
    /** The account (escaped, lower-cased node) once SASL succeeded. */
    String user;
    /** The full JID once bound. */
    String jid;
    /** The last available presence sent by the client, null while unavailable. */
    String presence;
    private long received;

    ServerSession(EvrorenServer server) {

        this.server = server;
    }

    public void onOpen(WebSocket.Connection connection) {

        this.connection = connection;
        connection.setMaxTextMessageSize(64 * 1024 * 1024);
        connection.setMaxIdleTime(EvrorenServer.IDLE_MILLIS);
        synchronized (server) {
            server.connections.add(this);
        }
    }

    public void onClose(int code, String message) {

        synchronized (server) {
            server.closed(this);
        }
    }

    void close() {

        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Sends stanzas (or other top-level elements) in one body frame.
     */
    void send(String content) {

        frame("<body xmlns='http://jabber.org/protocol/httpbind' sid='" + sid + "'>" + content + "</body>");
    }

    private void frame(String frame) {

        server.log("out " + (jid != null ? jid : sid), frame);
        try {
            if (connection != null && connection.isOpen()) {
                connection.sendMessage(frame);
            }
        } catch (Exception exception) {
            server.log("send failed " + sid, String.valueOf(exception));
        }
    }

    public void onMessage(String data) {

        synchronized (server) {
            server.log("in " + (jid != null ? jid : sid), data);
            try {
                Element body = Xml.parse(data);
                if (!opened) {
                    open(body);
                } else if ("true".equals(body.getAttributeNS("urn:xmpp:xbosh", "restart"))) {
                    features(true);
                } else {
                    for (Element element : Xml.children(body)) {
                        stanza(element, Xml.children(body).size() == 1 ? raw(data) : Xml.str(element));
                    }
                }
            } catch (Exception exception) {
                server.log("frame failed " + sid, String.valueOf(exception));
            }
        }
    }

    /**
     * The stanza exactly as the client wrote it (the client sends one per body).
     */
    private static String raw(String frame) {

        return frame.substring(frame.indexOf('>') + 1, frame.lastIndexOf("</body>")).trim();
    }

    private void open(Element body) {

        opened = true;
        for (String name : new String[] { "application-id", "service-id", "api-key" }) {
            client.put(name, body.getAttributeNS("urn:xmpp:evroren", name));
        }
        features(false);
    }

    private void features(boolean restart) {

        String features;
        if (restart) {
            features = "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>";
        } else {
            features = "<mechanisms xmlns='" + SASL_NS + "'><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism>"
                    + "<mechanism>DEVICE</mechanism><mechanism>XOAUTH2</mechanism></mechanisms>"
                    + "<register xmlns='http://jabber.org/features/iq-register'/>";
        }
        frame("<body xmlns='http://jabber.org/protocol/httpbind' xmlns:stream='http://etherx.jabber.org/streams'"
                + " xmlns:xmpp='urn:xmpp:xbosh' sid='" + sid + "' authid='" + sid + "' from='" + EvrorenServer.DOMAIN
                + "' wait='720000' hold='1' requests='2' ver='1.6' secure='true' xmpp:version='1.0'>"
                + "<stream:features>" + features + "</stream:features></body>");
    }

    private void stanza(Element element, String raw) throws Exception {

        String name = element.getLocalName();
        if ("r".equals(name)) {
            send("<a xmlns='urn:xmpp:sm:3' id='" + Xml.esc(Xml.attr(element, "id")) + "' h='" + received + "'/>");
        } else if ("auth".equals(name)) {
            auth(element.getAttribute("mechanism"), decode(element.getTextContent()));
        } else if ("response".equals(name)) {
            response(decode(element.getTextContent()));
        } else if ("iq".equals(name) || "message".equals(name) || "presence".equals(name)) {
            received++;
            if ("iq".equals(name)) {
                server.iq(this, element, raw);
            } else if (jid == null) {
                server.log("dropped before bind " + sid, raw);
            } else if ("message".equals(name)) {
                server.message(this, element, raw);
            } else {
                server.presence(this, element, raw);
            }
        }
    }

    private static byte[] decode(String text) {

        text = text == null ? "" : text.trim();
        return text.isEmpty() || "=".equals(text) ? new byte[0] : Base64.getDecoder().decode(text);
    }

    /**
     * SASL DIGEST-MD5 (the JDK's SaslServer), PLAIN (authzid\0user\0password), DEVICE (\0user\0password,
     * created on first use), XOAUTH2 (user=..\1auth=Bearer ..\1\1, facebook.com accounts created on first use).
     */
    private void auth(String mechanism, byte[] data) throws Exception {

        if ("DIGEST-MD5".equals(mechanism)) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put(Sasl.QOP, "auth");
            saslServer = Sasl.createSaslServer(mechanism, "xmpp", EvrorenServer.DOMAIN, properties, new CallbackHandler() {
                public void handle(Callback[] callbacks) {
                    String name = null;
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            name = ((NameCallback) callback).getDefaultName();
                        } else if (callback instanceof RealmCallback) {
                            ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
                        } else if (callback instanceof PasswordCallback) {
                            EvrorenServer.Account account = server.account(EvrorenServer.node(name));
                            String password = account != null ? account.password : UUID.randomUUID().toString();
                            ((PasswordCallback) callback).setPassword(password.toCharArray());
                        } else if (callback instanceof AuthorizeCallback) {
                            AuthorizeCallback authorize = (AuthorizeCallback) callback;
                            authorize.setAuthorized(authorize.getAuthorizationID() == null
                                    || authorize.getAuthorizationID().equals(authorize.getAuthenticationID()));
                        }
                    }
                }
            });
            response(data);
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        String node = null;
        String password = null;
        if ("PLAIN".equals(mechanism) || "DEVICE".equals(mechanism)) {
            String[] parts = text.split("\0", -1);
            if (parts.length == 3) {
                node = EvrorenServer.node(parts[1]);
                password = parts[2];
            }
        } else if ("XOAUTH2".equals(mechanism)) {
            for (String part : text.split("\u0001")) {
                if (part.startsWith("user=")) {
                    node = EvrorenServer.node(part.substring(5));
                } else if (part.startsWith("auth=Bearer ")) {
                    password = part.substring(12);
                }
            }
        }
        boolean facebook = "XOAUTH2".equals(mechanism) && node != null && node.startsWith("facebook.com");
        if (node != null && password != null && server.account(node) == null && ("DEVICE".equals(mechanism) || facebook)) {
            server.createAccount(node, password, null);
        }
        EvrorenServer.Account account = node == null ? null : server.account(node);
        if (account != null && password != null && (facebook || !"XOAUTH2".equals(mechanism) && account.password.equals(password))) {
            success(node, null);
        } else {
            failure("not-authorized");
        }
    }

    private void response(byte[] data) {

        if (saslServer == null) {
            failure("not-authorized");
            return;
        }
        try {
            byte[] answer = saslServer.evaluateResponse(data);
            if (saslServer.isComplete()) {
                success(EvrorenServer.node(saslServer.getAuthorizationID()), answer);
            } else {
                send("<challenge xmlns='" + SASL_NS + "'>" + Base64.getEncoder().encodeToString(answer) + "</challenge>");
            }
        } catch (Exception exception) {
            server.log("sasl failed " + sid, String.valueOf(exception));
            failure("not-authorized");
        }
    }

    private void success(String node, byte[] data) {

        saslServer = null;
        user = node;
        send("<success xmlns='" + SASL_NS + "'>" + (data == null ? "" : Base64.getEncoder().encodeToString(data)) + "</success>");
    }

    private void failure(String condition) {

        saslServer = null;
        send("<failure xmlns='" + SASL_NS + "'><" + condition + "/></failure>");
    }
}
