/*
 * Replacement for the product's server, used by the tests and the start (not the product's code).
 * Jetty 8 serves wss://ws.service.example:{port}/app/server with a self-signed certificate made at
 * start; all state is in memory. ServerSession speaks the transport; this class does the work and
 * is the Java API of the tests and the start.
 */
package org.evroren.server;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.w3c.dom.Element;

public class EvrorenServer {

    public static final String DOMAIN = "service.example";
    static final int IDLE_MILLIS = 30 * 60 * 1000;
    private static final String PASSWORD = "evroren";
    private static final String TWINCODE = "urn:xmpp:evroren:twincode:1";
    private static final boolean DEBUG = Boolean.getBoolean("evroren.server.debug");
    private static File keystore;

    /**
     * What a client reported. kind: password-reset (text = user name), feedback and problem-report
     * (text = message, code = error code), event (text = event name, attributes), ping (text = the
     * JID that answered, code = ping id).
     */
    public static class Record {
        public final String kind, user, text, code;
        public final Map<String, String> attributes;

        Record(String kind, String user, String text, String code, Map<String, String> attributes) {
            this.kind = kind;
            this.user = user;
            this.text = text;
            this.code = code;
            this.attributes = attributes;
        }

        public String toString() {
            return kind + " " + user + " " + text + " " + code + " " + attributes;
        }
    }

    static class Account {
        String password;
        String vcard;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final Map<String, Item> roster = new LinkedHashMap<String, Item>();
        /** Messages (with a delay stamp) and subscription requests kept until an available presence. */
        final List<String> offline = new ArrayList<String>();
        /** Directory pushes kept until acknowledged: id -> {from, child}. */
        final Map<String, String[]> pending = new LinkedHashMap<String, String[]>();
    }

    static class Item {
        final String jid;
        String name;
        String subscription = "none";
        String ask;
        List<String> groups = new ArrayList<String>();

        Item(String jid, String name) {
            this.jid = jid;
            this.name = name != null ? name : jid.substring(0, Math.max(0, jid.indexOf('@')));
        }

        boolean has(String direction) {
            return subscription.equals(direction) || subscription.equals("both");
        }

        String xml() {
            StringBuilder sb = new StringBuilder("<item jid='" + Xml.esc(jid) + "'" + (name.isEmpty() ? "" : " name='" + Xml.esc(name) + "'") + " subscription='"
                    + subscription + "'" + (ask == null ? ">" : " ask='" + ask + "'>"));
            for (String group : groups) {
                sb.append("<group>").append(Xml.esc(group)).append("</group>");
            }
            return sb.append("</item>").toString();
        }
    }

    static class Twincode {
        UUID id;
        String facet;
        long date;
        /** The full JID of the session that bound this inbound twincode. */
        String bound;
        /** The factory of an inbound, outbound or switch twincode; the triple of a factory. */
        UUID factory, inbound, outbound, twincodeSwitch;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
    }

    static class Invocation {
        UUID id, twincode, inbound;
        String action, attributes;
    }

    static class Node {
        UUID id, context, parent, content;
        String user, name;
        long date;
        final List<UUID> nodes = new ArrayList<UUID>();
        Map<String, String> attributes;
    }

    private Server jetty;
    private Timer timer;
    private int port;
    private long counter;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Bound sessions, the most recently bound last. */
    private final List<ServerSession> sessions = new ArrayList<ServerSession>();
    /** Every open WebSocket, bound or not. */
    final List<ServerSession> connections = new ArrayList<ServerSession>();
    private final Map<String, String[]> applications = new HashMap<String, String[]>();
    private final List<Record> records = new ArrayList<Record>();
    private final Map<String, String> pings = new HashMap<String, String>();
    private final Map<UUID, Twincode> twincodes = new HashMap<UUID, Twincode>();
    private final Map<UUID, Invocation> invocations = new LinkedHashMap<UUID, Invocation>();
    private final Map<UUID, Node> directory = new HashMap<UUID, Node>();
    private final Map<UUID, Object[]> objects = new HashMap<UUID, Object[]>();

    //
    // Java API of the tests and the start.
    //

    public static void main(String[] args) throws Exception {

        new EvrorenServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
    }

    /**
     * Serves wss://...:443/app/server, where the engine connects.
     */
    public void start() throws Exception {

        start(443);
    }

    /**
     * Serves wss://...:{port}/app/server (0 picks a free port, see getPort).
     */
    public void start(int port) throws Exception {

        SslContextFactory ssl = new SslContextFactory();
        ssl.setKeyStorePath(certificate().getPath());
        ssl.setKeyStoreType("PKCS12");
        ssl.setKeyStorePassword(PASSWORD);
        ssl.setKeyManagerPassword(PASSWORD);
        SslSelectChannelConnector connector = new SslSelectChannelConnector(ssl) {
            public void customize(EndPoint endpoint, Request request) throws java.io.IOException {
                // Jetty 8 reads client certificates with a method JDK 17 refuses (a warning per request).
                request.setScheme("https");
                request.setTimeStamp(System.currentTimeMillis());
                endpoint.setMaxIdleTime(IDLE_MILLIS);
            }
        };
        connector.setPort(port);
        connector.setMaxIdleTime(IDLE_MILLIS);
        jetty = new Server();
        jetty.addConnector(connector);
        jetty.setHandler(new WebSocketHandler() {
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                return "/app/server".equals(request.getRequestURI()) ? new ServerSession(EvrorenServer.this) : null;
            }
        });
        jetty.start();
        this.port = connector.getLocalPort();
        timer = new Timer("evroren-server", true);
        timer.schedule(new TimerTask() {
            public void run() {
                // An ack request each second keeps the sessions alive (the client drops one silent for 720 s), and
                // makes Jetty 8's client read a frame that it now and then holds until more data comes.
                synchronized (EvrorenServer.this) {
                    for (ServerSession s : connections) {
                        s.send("<r xmlns='urn:xmpp:sm:3'/>");
                    }
                }
            }
        }, 1000, 1000);
    }

    public int getPort() {

        return port;
    }

    public void stop() throws Exception {

        if (jetty != null) {
            timer.cancel();
            jetty.stop();
            jetty = null;
        }
    }

    /**
     * Registers an application for validate-configuration; a null serviceId or apiKey matches any.
     */
    public synchronized void registerApplication(String applicationId, String serviceId, String apiKey) {

        applications.put(applicationId, new String[] { serviceId, apiKey });
    }

    /**
     * Creates or replaces an account; user is a user name or a bare JID; fields are register fields.
     */
    public synchronized void createAccount(String user, String password, Map<String, String> fields) {

        Account account = new Account();
        account.password = password;
        if (fields != null) {
            account.fields.putAll(fields);
        }
        accounts.put(node(user), account);
    }

    public synchronized boolean hasAccount(String user) {

        return accounts.containsKey(node(user));
    }

    /**
     * The full JIDs of the bound sessions (if availableOnly, of those that sent an available presence).
     */
    public synchronized List<String> getSessions(boolean availableOnly) {

        List<String> list = new ArrayList<String>();
        for (ServerSession s : sessions) {
            if (!availableOnly || s.presence != null) {
                list.add(s.jid);
            }
        }
        return list;
    }

    /**
     * Sets (subscription "remove": deletes) user's roster item for contactJid and pushes it to user's
     * sessions; with subscription to/both the contact's presence follows. A null name is the node; an empty one, none.
     */
    public synchronized void setRosterItem(String user, String contactJid, String name, String subscription, String... groups) {

        Item item = new Item(bare(contactJid), name);
        item.subscription = subscription;
        item.groups.addAll(Arrays.asList(groups));
        if ("remove".equals(subscription)) {
            accounts.get(node(user)).roster.remove(item.jid);
        } else {
            accounts.get(node(user)).roster.put(item.jid, item);
        }
        pushRoster(node(user), item);
        for (ServerSession other : item.has("to") ? available(item.jid) : new ArrayList<ServerSession>()) {
            for (ServerSession mine : available(node(user) + "@" + DOMAIN)) {
                mine.send(other.presence);
            }
        }
    }

    /**
     * Handles a presence of type subscribe, subscribed, unsubscribe or unsubscribed as if user had sent it to jid.
     */
    public synchronized void subscription(String user, String jid, String type) {

        presenceSubscription(node(user), jid, type);
    }

    /**
     * Sends a chat message from any JID: routed like a client's, kept with a delay stamp if offline.
     */
    public synchronized void sendMessage(String from, String to, String body) {

        deliverMessage(to, "<message type='chat' id='m" + (++counter) + "' from='" + Xml.esc(from) + "' to='" + Xml.esc(to)
                + "'><body>" + Xml.esc(body) + "</body></message>", "chat");
    }

    /**
     * Pings the session of jid (full, or bare for the latest); returns the ping id, null if none is
     * bound. The answer is recorded as a "ping" record.
     */
    public synchronized String ping(String jid) {

        List<ServerSession> list = targets(jid);
        if (list.isEmpty()) {
            return null;
        }
        ServerSession s = list.get(list.size() - 1);
        String id = "ping-" + (++counter);
        pings.put(id, s.jid);
        s.send("<iq type='get' id='" + id + "' from='" + DOMAIN + "' to='" + Xml.esc(s.jid) + "'><ping xmlns='urn:xmpp:ping'/></iq>");
        return id;
    }

    /**
     * Closes the WebSocket of the session of jid (full, or bare for all); returns how many.
     */
    public int dropSession(String jid) {

        List<ServerSession> list;
        synchronized (this) {
            list = targets(jid);
        }
        for (ServerSession s : list) {
            s.close();
        }
        return list.size();
    }

    /**
     * What the clients reported, of one kind (see Record).
     */
    public synchronized List<Record> getRecords(String kind) {

        List<Record> list = new ArrayList<Record>();
        for (Record record : records) {
            if (record.kind.equals(kind)) {
                list.add(record);
            }
        }
        return list;
    }

    /**
     * Number of directory pushes to user not acknowledged yet.
     */
    public synchronized int getPendingPushes(String user) {

        Account account = accounts.get(node(user));
        return account == null ? 0 : account.pending.size();
    }

    /**
     * Creates a factory twincode and its inbound, outbound and switch twincodes (all with these
     * attributes); returns {factory, inbound, outbound, switch}. With an owner, the factory is
     * pushed to the owner's available sessions (on-create-twincode).
     */
    public synchronized UUID[] createFactoryTwincode(String owner, Map<String, ?> attributes) {

        Twincode factory = newTwincode("factory", null, attributes);
        factory.inbound = newTwincode("inbound", factory.id, attributes).id;
        factory.outbound = newTwincode("outbound", factory.id, attributes).id;
        factory.twincodeSwitch = newTwincode("switch", factory.id, attributes).id;
        if (owner != null) {
            push(node(owner), "factory." + DOMAIN, "<twincode xmlns='" + TWINCODE + "' version='1.5.0' service='factory'"
                    + " action='evroren:twincode:factory:on-create-twincode' request-id='" + (++counter) + "'>" + fullForm(factory)
                    + "</twincode>", false);
        }
        return new UUID[] { factory.id, factory.inbound, factory.outbound, factory.twincodeSwitch };
    }

    /**
     * Pushes twincode id to owner's available sessions as evroren:twincode:{facet}:on-{op}-twincode,
     * in full form (get, refresh, create, update) or with its id only (deploy, undeploy, delete);
     * returns the number of sessions.
     */
    public synchronized int pushTwincode(String owner, UUID id, String op) {

        Twincode twincode = twincodes.get(id);
        return push(node(owner), twincode.facet + "." + DOMAIN, "<twincode xmlns='" + TWINCODE + "' version='1.5.0' service='"
                + twincode.facet + "' action='evroren:twincode:" + twincode.facet + ":on-" + op + "-twincode' request-id='" + (++counter)
                + "'>" + (op.matches("get|refresh|create|update") ? fullForm(twincode) : Xml.value("id", id)) + "</twincode>", false);
    }

    /**
     * Adds a directory context of user, pushed as on-add-context (kept until acknowledged).
     * Attribute values: String, null (name only), byte[] (bitmap), Long, Boolean.
     */
    public synchronized UUID addContext(String user, String name, Map<String, ?> attributes) {

        Node context = new Node();
        context.user = node(user);
        return addEntry(context, name, null, attributes, "on-add-context");
    }

    /**
     * Adds a node under a context or node, pushed as on-add-node; the parent's node-ids gain it.
     */
    public synchronized UUID addNode(UUID parentId, String name, UUID contentId, Map<String, ?> attributes) {

        Node parent = directory.get(parentId);
        Node node = new Node();
        node.user = parent.user;
        node.parent = parent.id;
        node.context = parent.context != null ? parent.context : parent.id;
        parent.nodes.add(addEntry(node, name, contentId, attributes, "on-add-node"));
        parent.date = newDate(parent.date);
        return node.id;
    }

    /**
     * Changes a context or node, pushed as action:on-update-context or action:on-update-node.
     */
    public synchronized void changeNode(UUID id, String name, UUID contentId, Map<String, ?> attributes) {

        Node node = directory.get(id);
        node.name = name;
        node.content = contentId;
        node.attributes = Xml.values(attributes);
        node.date = newDate(node.date);
        pushDirectory(node, node.context == null ? "action:on-update-context" : "action:on-update-node", fullForm(node));
    }

    /**
     * Deletes a context or node and what lies below it, each pushed as on-delete-node.
     */
    public synchronized void deleteNode(UUID id) {

        Node node = directory.remove(id);
        for (UUID child : node.nodes) {
            deleteNode(child);
        }
        Node parent = node.parent == null ? null : directory.get(node.parent);
        if (parent != null) {
            parent.nodes.remove(id);
            parent.date = newDate(parent.date);
        }
        pushDirectory(node, "on-delete-node", Xml.value("id", id));
    }

    /**
     * Stores a repository object and pushes it to user's available sessions as on-get-object: in
     * full with a new modification date if it changed, else short. Returns the number of sessions.
     */
    public synchronized int pushObject(String user, UUID id, UUID schemaId, int schemaVersion, String serializer,
                                       boolean immutable, String content, List<UUID> exclusiveContents) {

        String form = Xml.value("schema-id", schemaId) + Xml.value("schema-version", (long) schemaVersion)
                + Xml.value("serializer", serializer) + Xml.value("immutable", immutable) + Xml.value("content", content)
                + Xml.value("exclusive-contents", exclusiveContents != null ? exclusiveContents : Collections.emptyList());
        Object[] object = objects.get(id);
        boolean changed = object == null || !object[0].equals(form);
        if (changed) {
            object = new Object[] { form, newDate(object == null ? 0 : (Long) object[1]) };
            objects.put(id, object);
        }
        return push(node(user), "repository." + DOMAIN, "<repository xmlns='urn:xmpp:evroren:repository:1' version='1.0.0'"
                + " action='evroren:repository:on-get-object' request-id='" + (++counter) + "'>" + Xml.value("id", id)
                + Xml.value("modification-date", object[1]) + (changed ? form : "") + "</repository>", false);
    }

    //
    // Sessions and stanzas (called by ServerSession under this object's lock).
    //

    void log(String what, String text) {

        if (DEBUG) {
            System.err.println("[server] " + what + ": " + text);
        }
    }

    Account account(String user) {

        return accounts.get(user);
    }

    void closed(ServerSession s) {

        connections.remove(s);
        if (sessions.remove(s) && s.presence != null) {
            s.presence = null;
            broadcast(s.user, "<presence type='unavailable' from='" + Xml.esc(s.jid) + "'/>");
        }
    }

    void iq(ServerSession s, Element iq, String raw) {

        String type = Xml.attr(iq, "type");
        Element query = null;
        for (Element child : Xml.children(iq)) {
            query = query == null && !"error".equals(child.getLocalName()) ? child : query;
        }
        String ns = query == null ? "" : String.valueOf(query.getNamespaceURI());
        if ("urn:xmpp:evroren:account:1".equals(ns)) {
            records.add(new Record("password-reset", s.user, Xml.text(query, "username"), null, null));
            reply(s, iq, "result", null);
        } else if ("jabber:iq:register".equals(ns)) {
            register(s, iq, query);
        } else if (s.user == null) {
            error(s, iq, "auth", "not-authorized", 401);
        } else if ("urn:ietf:params:xml:ns:xmpp-bind".equals(ns)) {
            bind(s, iq, query);
        } else if ("jabber:iq:roster".equals(ns)) {
            roster(s, iq, query);
        } else if ("vcard-temp".equals(ns)) {
            vcard(s, iq, query);
        } else if (TWINCODE.equals(ns)) {
            twincode(s, iq, query);
        } else if ("urn:xmpp:evroren:management:1".equals(ns)) {
            management(s, iq, query);
        } else if (isAddress(Xml.attr(iq, "to"))) {
            List<ServerSession> list = targets(Xml.attr(iq, "to"));
            if (!list.isEmpty()) {
                list.get(list.size() - 1).send(stamp(raw, s.jid));
            } else if ("get".equals(type) || "set".equals(type)) {
                error(s, iq, "cancel", "service-unavailable", 503);
            }
        } else if ("result".equals(type) || "error".equals(type)) {
            // A directory push acknowledged, or a ping answered.
            String id = Xml.attr(iq, "id");
            Account account = accounts.get(s.user);
            if ((account == null || account.pending.remove(id) == null) && pings.remove(id) != null) {
                records.add(new Record("ping", s.user, s.jid, id, null));
            }
        } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(ns) || "urn:xmpp:ping".equals(ns)) {
            reply(s, iq, "result", null);
        } else {
            error(s, iq, "cancel", "service-unavailable", 503);
        }
    }

    void message(ServerSession s, Element message, String raw) {

        deliverMessage(Xml.attr(message, "to"), stamp(raw, s.jid), Xml.attr(message, "type"));
    }

    private void deliverMessage(String to, String stanza, String type) {

        List<ServerSession> list = targets(to);
        for (ServerSession t : list) {
            t.send(stanza);
        }
        Account account = isAddress(to) && DOMAIN.equals(domain(to)) ? accounts.get(nodeOf(to)) : null;
        int end = stanza.lastIndexOf("</");
        if (list.isEmpty() && account != null && end > 0 && !Arrays.asList("error", "groupchat", "headline").contains(type)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            account.offline.add(stanza.substring(0, end) + "<delay xmlns='urn:xmpp:delay' from='" + DOMAIN + "' stamp='"
                    + format.format(new Date()) + "'>Offline Storage</delay>" + stanza.substring(end));
        }
    }

    void presence(ServerSession s, Element presence, String raw) {

        String type = Xml.attr(presence, "type");
        String to = Xml.attr(presence, "to");
        if (Arrays.asList("subscribe", "subscribed", "unsubscribe", "unsubscribed").contains(type)) {
            presenceSubscription(s.user, to, type);
            return;
        }
        String stanza = stamp(raw, s.jid);
        if (isAddress(to)) {
            for (ServerSession t : targets(to)) {
                t.send(stanza);
            }
            return;
        }
        Account account = accounts.get(s.user);
        if (account == null || "probe".equals(type) || "error".equals(type)) {
            return;
        }
        boolean initial = s.presence == null && !"unavailable".equals(type);
        s.presence = "unavailable".equals(type) ? null : stanza;
        broadcast(s.user, stanza);
        if (initial) {
            // The contacts' presence, then what was kept for this user.
            for (Item item : account.roster.values()) {
                for (ServerSession other : item.has("to") ? available(item.jid) : new ArrayList<ServerSession>()) {
                    s.send(other.presence);
                }
            }
            for (String kept : account.offline) {
                s.send(kept);
            }
            account.offline.clear();
            for (Map.Entry<String, String[]> push : account.pending.entrySet()) {
                s.send(pushIq(push.getKey(), push.getValue()[0], push.getValue()[1], s.jid));
            }
        }
    }

    //
    // XMPP work: bind, roster, presence subscriptions, register, vCards.
    //

    private void bind(ServerSession s, Element iq, Element query) {

        String resource = Xml.text(query, "resource");
        String jid = s.user + "@" + DOMAIN + "/" + (resource == null || resource.isEmpty() ? "r" + (++counter) : resource);
        for (ServerSession old : new ArrayList<ServerSession>(sessions)) {
            if (jid.equals(old.jid) && old != s) {
                sessions.remove(old);
                old.close();
            }
        }
        s.jid = jid;
        sessions.remove(s);
        sessions.add(s);
        reply(s, iq, "result", "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + Xml.esc(jid) + "</jid></bind>");
    }

    private void roster(ServerSession s, Element iq, Element query) {

        Account account = accounts.get(s.user);
        if (account != null && "get".equals(Xml.attr(iq, "type"))) {
            StringBuilder sb = new StringBuilder("<query xmlns='jabber:iq:roster'>");
            for (Item item : account.roster.values()) {
                sb.append(item.xml());
            }
            reply(s, iq, "result", sb.append("</query>").toString());
        } else {
            error(s, iq, "cancel", "feature-not-implemented", 501);
        }
    }

    private void pushRoster(String user, Item item) {

        for (ServerSession s : sessions) {
            if (s.user.equals(user)) {
                s.send("<iq type='set' id='roster-" + (++counter) + "' to='" + Xml.esc(s.jid) + "'><query xmlns='jabber:iq:roster'>"
                        + item.xml() + "</query></iq>");
            }
        }
    }

    private void presenceSubscription(String user, String to, String type) {

        if (!isAddress(to)) {
            return;
        }
        String contact = bare(to);
        String self = user + "@" + DOMAIN;
        String contactUser = DOMAIN.equals(domain(contact)) ? nodeOf(contact) : null;
        if ("subscribe".equals(type)) {
            setSubscription(user, contact, null, null, "subscribe");
        } else if ("unsubscribe".equals(type)) {
            setSubscription(user, contact, false, null, "");
            setSubscription(contactUser, self, null, false, null);
        } else {
            setSubscription(user, contact, null, "subscribed".equals(type), null);
            setSubscription(contactUser, self, "subscribed".equals(type), null, "");
        }
        Account other = contactUser == null ? null : accounts.get(contactUser);
        String stanza = "<presence type='" + type + "' from='" + Xml.esc(self) + "' to='" + Xml.esc(contact) + "'/>";
        List<ServerSession> list = available(contact);
        if (other != null && list.isEmpty() && "subscribe".equals(type)) {
            other.offline.add(stanza);
        }
        for (ServerSession t : list) {
            t.send(stanza);
            for (ServerSession mine : "subscribed".equals(type) ? available(self) : new ArrayList<ServerSession>()) {
                t.send(mine.presence);
            }
            if ("unsubscribed".equals(type)) {
                t.send("<presence type='unavailable' from='" + Xml.esc(self) + "'/>");
            }
        }
    }

    /**
     * Sets the to/from halves of owner's item for contact (null keeps one); ask null keeps it, ""
     * clears it. The item is created if missing, and pushed.
     */
    private void setSubscription(String owner, String contact, Boolean to, Boolean from, String ask) {

        Account account = owner == null ? null : accounts.get(owner);
        if (account == null) {
            return;
        }
        Item item = account.roster.get(contact);
        if (item == null) {
            item = new Item(contact, null);
            account.roster.put(contact, item);
        }
        boolean t = to != null ? to : item.has("to");
        boolean f = from != null ? from : item.has("from");
        item.subscription = t && f ? "both" : t ? "to" : f ? "from" : "none";
        item.ask = ask == null ? item.ask : ask.isEmpty() ? null : ask;
        pushRoster(owner, item);
    }

    /**
     * Sends a presence of user to the available sessions of the contacts subscribed to user.
     */
    private void broadcast(String user, String stanza) {

        Account account = accounts.get(user);
        for (Item item : account != null ? account.roster.values() : new ArrayList<Item>()) {
            for (ServerSession t : item.has("from") ? available(item.jid) : new ArrayList<ServerSession>()) {
                t.send(stanza);
            }
        }
    }

    private void register(ServerSession s, Element iq, Element query) {

        Account account = s.user == null ? null : accounts.get(s.user);
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Element element : Xml.children(query)) {
            fields.put(element.getLocalName(), element.getTextContent());
        }
        String username = fields.remove("username");
        String password = fields.remove("password");
        if ("get".equals(Xml.attr(iq, "type"))) {
            StringBuilder sb = new StringBuilder("<query xmlns='jabber:iq:register'>");
            if (account == null) {
                sb.append("<instructions>Choose a username and password.</instructions><username/><password/>");
            } else {
                sb.append("<username>").append(Xml.esc(s.user)).append("</username>");
                for (Map.Entry<String, String> field : account.fields.entrySet()) {
                    sb.append('<').append(field.getKey()).append('>').append(Xml.esc(field.getValue())).append("</").append(field.getKey()).append('>');
                }
            }
            reply(s, iq, "result", sb.append("</query>").toString());
        } else if (s.user == null && (username == null || username.isEmpty() || password == null || password.isEmpty())) {
            error(s, iq, "modify", "not-acceptable", 406);
        } else if (s.user == null && accounts.containsKey(node(username))) {
            error(s, iq, "cancel", "conflict", 409);
        } else if (s.user == null) {
            createAccount(username, password, fields);
            reply(s, iq, "result", null);
        } else if (account == null) {
            error(s, iq, "cancel", "item-not-found", 404);
        } else {
            if (fields.containsKey("remove")) {
                accounts.remove(s.user);
            }
            account.password = password != null ? password : account.password;
            account.fields.putAll(fields);
            reply(s, iq, "result", null);
        }
    }

    private void vcard(ServerSession s, Element iq, Element query) {

        String to = Xml.attr(iq, "to");
        Account account = accounts.get(to == null || !to.contains("@") ? s.user : nodeOf(to));
        if ("set".equals(Xml.attr(iq, "type"))) {
            account = accounts.get(s.user);
            if (account != null) {
                account.vcard = Xml.str(query);
            }
            reply(s, iq, "result", null);
        } else {
            reply(s, iq, "result", account != null && account.vcard != null ? account.vcard : "<vCard xmlns='vcard-temp'/>");
        }
    }

    //
    // The project's own IQs: twincode, directory, repository and management.
    //

    private void twincode(ServerSession s, Element iq, Element query) {

        String action = String.valueOf(Xml.attr(query, "action"));
        String op = action.substring(action.lastIndexOf(':') + 1);
        Map<String, Element> values = Xml.named(query);
        Twincode twincode = twincodes.get(Xml.uuid(values, "id"));
        String answer = null;
        Invocation invocation = null;
        if (op.equals("get-twincode") || op.equals("refresh-twincode")) {
            if (twincode != null) {
                answer = String.valueOf(twincode.date).equals(text(values, "modification-date")) ? shortForm(twincode) : fullForm(twincode);
            }
        } else if (op.equals("deploy-twincode") || op.equals("undeploy-twincode")) {
            // Deploying a factory deploys the outbound twincode it made.
            answer = twincode == null ? null : Xml.value("id", op.equals("deploy-twincode") && twincode.outbound != null ? twincode.outbound : twincode.id);
        } else if (op.equals("update-twincode")) {
            if (twincode != null) {
                for (Map.Entry<String, Element> attribute : Xml.named(values.get("attributes")).entrySet()) {
                    twincode.attributes.put(attribute.getKey(), Xml.str(attribute.getValue()));
                }
                for (Element name : Xml.children(values.get("delete-attribute-names"))) {
                    twincode.attributes.remove(name.getTextContent());
                }
                twincode.date = newDate(twincode.date);
                answer = fullForm(twincode);
            }
        } else if (op.equals("bind-twincode") || op.equals("unbind-twincode")) {
            if (twincode != null) {
                twincode.bound = op.equals("bind-twincode") ? s.jid : null;
                answer = Xml.value("id", twincode.id);
            }
        } else if (op.equals("invoke-twincode")) {
            Twincode inbound = twincode == null ? null : inbound(twincode);
            if (inbound != null) {
                invocation = new Invocation();
                invocation.id = UUID.randomUUID();
                invocation.twincode = twincode.id;
                invocation.inbound = inbound.id;
                invocation.action = values.containsKey("action") ? values.get("action").getTextContent() : null;
                invocation.attributes = values.containsKey("attributes") ? Xml.str(values.get("attributes")) : "<list name='attributes'/>";
                invocations.put(invocation.id, invocation);
                answer = Xml.value("invocation-id", invocation.id);
            }
        } else if (op.equals("acknowledge-invocation")) {
            invocations.remove(Xml.uuid(values, "invocation-id"));
            answer = "";
        } else if (op.equals("trigger-pending-invocations")) {
            for (Invocation pending : invocations.values()) {
                if (s.jid.equals(twincodes.get(pending.inbound).bound)) {
                    deliver(pending, s);
                }
            }
            answer = "";
        }
        answer(s, iq, query, op, answer, answer != null ? null : "OPERATION_FAILURE", values.containsKey("id") ? values.get("id").getTextContent() : op);
        List<ServerSession> list = invocation == null ? new ArrayList<ServerSession>() : targets(inbound(twincode).bound);
        if (!list.isEmpty()) {
            deliver(invocation, list.get(list.size() - 1));
        }
    }

    private void deliver(Invocation invocation, ServerSession s) {

        s.send(pushIq("invoke-" + (++counter), "inbound." + DOMAIN, "<twincode xmlns='" + TWINCODE + "' version='1.5.0' service='inbound'"
                + " action='evroren:twincode:outbound:on-invoke-twincode' request-id='" + counter + "'>" + Xml.value("id", invocation.twincode)
                + Xml.value("invocation-id", invocation.id) + Xml.value("action", invocation.action) + invocation.attributes + "</twincode>", s.jid));
    }

    private Twincode newTwincode(String facet, UUID factory, Map<String, ?> attributes) {

        Twincode twincode = new Twincode();
        twincode.id = UUID.randomUUID();
        twincode.facet = facet;
        twincode.factory = factory;
        twincode.date = newDate(0);
        twincode.attributes.putAll(Xml.values(attributes));
        twincodes.put(twincode.id, twincode);
        return twincode;
    }

    /**
     * The inbound twincode paired with a twincode (through its factory), or null.
     */
    private Twincode inbound(Twincode twincode) {

        Twincode factory = twincode.factory == null ? twincode : twincodes.get(twincode.factory);
        return "inbound".equals(twincode.facet) ? twincode : factory == null ? null : twincodes.get(factory.inbound);
    }

    private static String shortForm(Twincode twincode) {

        return Xml.value("id", twincode.id) + Xml.value("modification-date", twincode.date);
    }

    private static String fullForm(Twincode twincode) {

        String triple = twincode.inbound == null ? "" : Xml.value("twincode-inbound-id", twincode.inbound)
                + Xml.value("twincode-outbound-id", twincode.outbound) + Xml.value("twincode-switch-id", twincode.twincodeSwitch);
        return shortForm(twincode) + triple + Xml.list("attributes", twincode.attributes.values());
    }

    private void management(ServerSession s, Element iq, Element query) {

        String action = String.valueOf(Xml.attr(query, "action"));
        String op = action.substring(action.lastIndexOf(':') + 1);
        Map<String, Element> values = Xml.named(query);
        String[] application = applications.get(s.client.get("application-id"));
        boolean valid = application != null && (application[0] == null || application[0].equals(s.client.get("service-id")))
                && (application[1] == null || application[1].equals(s.client.get("api-key")));
        if (op.equals("send-feedback") || op.equals("send-problem-report")) {
            records.add(new Record(op.substring(5), s.user, text(values, "message"), text(values, "code"), null));
        } else if (op.equals("log-event")) {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            for (Map.Entry<String, Element> attribute : Xml.named(values.get("attributes")).entrySet()) {
                attributes.put(attribute.getKey(), attribute.getValue().getTextContent());
            }
            records.add(new Record("event", s.user, text(values, "event"), null, attributes));
        }
        String code = op.equals("validate-configuration") && !valid ? "WRONG_CONFIGURATION" : null;
        answer(s, iq, query, op, "", code, s.client.get("application-id"));
    }

    /**
     * Answers a project IQ: same element, namespace, version and service, action on-{op} (or
     * on-error with code and parameter), request-id echoed.
     */
    private void answer(ServerSession s, Element iq, Element query, String op, String children, String code, String parameter) {

        String name = query.getLocalName();
        String service = Xml.attr(query, "service");
        StringBuilder sb = new StringBuilder("<" + name + " xmlns='" + query.getNamespaceURI() + "'");
        for (String key : new String[] { "version", "service" }) {
            sb.append(Xml.attr(query, key) == null ? "" : " " + key + "='" + Xml.esc(Xml.attr(query, key)) + "'");
        }
        sb.append(" action='evroren:").append(name).append(':').append(service != null ? service + ":" : "");
        sb.append(code == null ? "on-" + op : "on-error").append("' request-id='").append(Xml.esc(Xml.attr(query, "request-id"))).append("'>");
        sb.append(code == null ? children : Xml.value("code", code) + Xml.value("parameter", parameter));
        reply(s, iq, "result", sb.append("</").append(name).append('>').toString());
    }

    private UUID addEntry(Node node, String name, UUID contentId, Map<String, ?> attributes, String action) {

        node.id = UUID.randomUUID();
        node.name = name;
        node.content = contentId;
        node.attributes = Xml.values(attributes);
        node.date = newDate(0);
        directory.put(node.id, node);
        pushDirectory(node, action, fullForm(node));
        return node.id;
    }

    private static String fullForm(Node node) {

        List<String> ids = new ArrayList<String>();
        for (UUID id : node.nodes) {
            ids.add(Xml.value(null, id));
        }
        return Xml.value("id", node.id) + Xml.value("modification-date", node.date)
                + (node.context == null ? "" : Xml.value("context-id", node.context)) + (node.parent == null ? "" : Xml.value("parent-id", node.parent))
                + Xml.value("name", node.name) + (node.content == null ? "" : Xml.value("content-id", node.content))
                + Xml.list("node-ids", ids) + Xml.list("attributes", node.attributes.values());
    }

    private void pushDirectory(Node node, String action, String children) {

        push(node.user, "directory." + DOMAIN, "<directory xmlns='urn:xmpp:evroren:directory:1' version='1.5.1' action='evroren:directory:"
                + action + "' request-id='" + (++counter) + "'>" + children + "</directory>", true);
    }

    /**
     * Sends a set IQ to user's available sessions; if keep, it is kept until acknowledged and sent
     * again on the next available presence. Returns the number of sessions it went to.
     */
    private int push(String user, String from, String child, boolean keep) {

        String id = "push-" + (++counter);
        if (keep && accounts.containsKey(user)) {
            accounts.get(user).pending.put(id, new String[] { from, child });
        }
        List<ServerSession> list = available(user + "@" + DOMAIN);
        for (ServerSession s : list) {
            s.send(pushIq(id, from, child, s.jid));
        }
        return list.size();
    }

    private static String pushIq(String id, String from, String child, String to) {

        return "<iq type='set' id='" + id + "' from='" + from + "' to='" + Xml.esc(to) + "'>" + child + "</iq>";
    }

    //
    // Helpers.
    //

    private static String text(Map<String, Element> values, String name) {

        return values.containsKey(name) ? values.get(name).getTextContent() : null;
    }

    private void reply(ServerSession s, Element iq, String type, String child) {

        String to = Xml.attr(iq, "to");
        s.send("<iq type='" + type + "' id='" + Xml.esc(Xml.attr(iq, "id")) + "'" + (to == null ? "" : " from='" + Xml.esc(to) + "'")
                + (s.jid == null ? "" : " to='" + Xml.esc(s.jid) + "'") + ">" + (child == null ? "" : child) + "</iq>");
    }

    private void error(ServerSession s, Element iq, String type, String condition, int code) {

        reply(s, iq, "error", "<error code='" + code + "' type='" + type + "'><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>");
    }

    /**
     * The sessions a stanza to jid goes to: the session with that full JID, else every bound session
     * of the user; for {twincode id}@{service}.service.example those of the paired inbound's binder.
     */
    private List<ServerSession> targets(String jid) {

        List<ServerSession> list = new ArrayList<ServerSession>();
        if (isAddress(jid) && !DOMAIN.equals(domain(jid))) {
            Twincode twincode = null;
            try {
                twincode = twincodes.get(UUID.fromString(nodeOf(jid)));
            } catch (IllegalArgumentException exception) {
                // not a twincode address
            }
            Twincode inbound = twincode == null ? null : inbound(twincode);
            return inbound == null || inbound.bound == null ? list : targets(inbound.bound);
        }
        for (ServerSession s : sessions) {
            if (isAddress(jid) && s.user.equals(nodeOf(jid)) && s.jid.equals(jid)) {
                list.add(s);
            }
        }
        for (ServerSession s : list.isEmpty() && isAddress(jid) ? sessions : new ArrayList<ServerSession>()) {
            if (s.user.equals(nodeOf(jid))) {
                list.add(s);
            }
        }
        return list;
    }

    private List<ServerSession> available(String jid) {

        List<ServerSession> list = new ArrayList<ServerSession>();
        for (ServerSession s : targets(bare(jid))) {
            if (s.presence != null) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Puts from='{jid}' in the start tag of a stanza as the client wrote it (replacing any from).
     */
    private static String stamp(String raw, String from) {

        int end = raw.indexOf('>');
        String tag = raw.substring(0, end).replaceAll("\\s+from\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
        int name = 1;
        while (name < tag.length() && !Character.isWhitespace(tag.charAt(name)) && tag.charAt(name) != '/') {
            name++;
        }
        return tag.substring(0, name) + " from=\"" + Xml.esc(from) + "\"" + tag.substring(name) + raw.substring(end);
    }

    private static long newDate(long old) {

        return Math.max(System.currentTimeMillis(), old + 1);
    }

    private static synchronized File certificate() throws Exception {

        if (keystore == null) {
            File file = File.createTempFile("evroren-server", ".p12");
            file.delete();
            file.deleteOnExit();
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=ws." + DOMAIN,
                    "-ext", "SAN=dns:ws." + DOMAIN + ",dns:" + DOMAIN, "-keystore", file.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            keystore = file;
        }
        return keystore;
    }

    /**
     * The account of a user name or bare JID: lower-cased, node-escaped (escaped names stay as they are).
     */
    static String node(String name) {

        String n = name.toLowerCase(Locale.US);
        n = n.endsWith("@" + DOMAIN) ? n.substring(0, n.length() - DOMAIN.length() - 1) : n;
        StringBuilder sb = new StringBuilder();
        for (char c : n.toCharArray()) {
            int i = " \"&'/:<>@".indexOf(c);
            sb.append(i < 0 ? String.valueOf(c) : "\\" + new String[] { "20", "22", "26", "27", "2f", "3a", "3c", "3e", "40" }[i]);
        }
        return sb.toString();
    }

    private static boolean isAddress(String jid) {

        return jid != null && jid.indexOf('@') > 0 && (DOMAIN.equals(domain(jid)) || domain(jid).endsWith("." + DOMAIN));
    }

    private static String bare(String jid) {

        return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
    }

    private static String domain(String jid) {

        return bare(jid).substring(bare(jid).indexOf('@') + 1).toLowerCase(Locale.US);
    }

    private static String nodeOf(String jid) {

        return bare(jid).substring(0, Math.max(0, bare(jid).indexOf('@'))).toLowerCase(Locale.US);
    }
}
