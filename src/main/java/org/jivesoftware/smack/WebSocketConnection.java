/*
 * Runs an XMPP session over one WebSocket: connect opens the socket, sends a BOSH session-creation
 * body and blocks on a semaphore until SessionListener sees the server's first session body. The
 * login methods then drive SASL, whose challenge, success and failure frames arrive in onMessage
 * on the socket thread. Outgoing stanzas are wrapped in BOSH bodies and written in submit order by
 * one send thread, while received stanzas go to collectors on the socket thread and to listeners
 * on one listener thread. A scheduler runs the inactivity heartbeat and the ack timeout, and the
 * three teardown paths share the disconnecting flag and clear session state under lock.
 */
package org.jivesoftware.smack;

import android.util.Log;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XMPP connection that carries BOSH body frames over a WebSocket. It adds stream-management acks,
 * a round-trip estimate and an inactivity heartbeat that closes a silent session.
 */
public class WebSocketConnection extends Connection {

    /**
     * Largest text frame the socket accepts, in bytes.
     */
    private final int MAX_BUFFER_SIZE = 64 * 1024 * 1024;
    /**
     * Used twice, as the open timeout and as the wait for the server's session body, so a connect
     * that gets no reply can block for up to 120 seconds in total.
     */
    private final int CONNECT_TIMEOUT_SECONDS = 60;
    /**
     * The heartbeat period, also sent as the wait attribute in milliseconds.
     */
    private final int WAIT_SECONDS = 720;
    /**
     * 720 * 1000 = 720000. The same value is set as the socket's idle limit and sent as the body's
     * wait attribute, so the socket's idle window matches the heartbeat period.
     */
    private final int WAIT_MILLIS = WAIT_SECONDS * 1000;

    /**
     * Static, so each new connection replaces the client factory held by the class. The client
     * field keeps the client obtained from it in this instance's constructor.
     */
    private static WebSocketClientFactory clientFactory;
    /**
     * Every connect on this instance opens its socket through this client.
     */
    private final WebSocketClient client;
    /**
     * Holds the listener of the socket opened last. Listener callbacks compare themselves with it
     * and drop events when they are not current, and disconnect sets it to null.
     */
    private AtomicReference<SessionListener> listenerRef;

    /**
     * Guards the joint update of connected, authenticated, sessionId, authId and saslSucceeded, as
     * well as the heartbeat check and the round-trip estimate.
     */
    private Object lock = new Object();
    /**
     * Set by connect before the server has answered, and cleared by every teardown, by the
     * heartbeat and by the ack timer. The login and send methods check it first.
     */
    private volatile boolean connected = false;
    /**
     * Set by the login methods right after SASL returns, and cleared only by the teardown paths.
     */
    private volatile boolean authenticated = false;

    /**
     * Starts with no permits and is released once per session creation. connect waits on it.
     */
    private Semaphore sessionSignal;
    /**
     * True while one of the three teardown paths runs. The compareAndSet at their start lets the
     * first caller proceed and turns the others away.
     */
    private AtomicBoolean disconnecting;
    /**
     * The socket that frames are written to. CloseTask, resetSession and resetSessionOnError clear
     * it, and a null value makes SendTask drop its frame.
     */
    private AtomicReference<WebSocket.Connection> sessionRef;
    /**
     * Null until the server's first session body arrives and after every teardown. Sending
     * requires it.
     */
    private volatile String sessionId;
    /**
     * The authid attribute of the first session body, returned by getConnectionID.
     */
    private volatile String authId;
    /**
     * Set when the server sends success and cleared by every teardown. onMessage uses it to decide
     * whether stream features still notify the creation listeners.
     */
    private volatile boolean saslSucceeded = false;
    /**
     * Holds at most one pending heartbeat task. Each scheduling and each teardown swaps it out and
     * cancels the previous one.
     */
    private AtomicReference<ScheduledFuture> heartbeatFuture;
    /**
     * Set by onMessage for every accepted frame, and read and cleared by the heartbeat task under
     * lock.
     */
    private volatile boolean heartbeatReceived = false;
    /**
     * One parser for the whole connection. onMessage gives it each frame as new input, and
     * parseFeatures continues from the position onMessage has reached inside that frame.
     */
    private final XmlPullParser parser;

    /**
     * The full JID set by the last login. The teardown paths leave it as it is.
     */
    private volatile String user;
    private volatile Roster roster;
    /**
     * Created lazily by getAccountManager.
     */
    private EvrorenAccountManager accountManager;

    /**
     * Counts the Message, Presence and IQ packets passed to sendPacket. connect resets it to zero.
     */
    private AtomicLong sentCount;
    /**
     * Counts the message, iq and presence elements received. sendAck reports it as h, and connect
     * resets it.
     */
    private AtomicLong receivedCount;
    /**
     * Millisecond time of the last accepted frame, zero until the first one. sendPacket compares
     * it with the current time to decide whether to request an ack.
     */
    private AtomicLong lastActivityTime;
    /**
     * The single thread that writes every frame, so frames leave in the order they were submitted.
     */
    private final ExecutorService sendExecutor;
    /**
     * The single thread that runs PacketDispatchTask, which keeps receive listeners off the socket
     * thread.
     */
    private final ExecutorService listenerExecutor;
    /**
     * The single thread for the heartbeat and the ack timeout. Their tasks call disconnect from
     * this thread.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Holds at most one armed ack timeout. handleAck and the teardowns swap it out and cancel it.
     */
    private AtomicReference<ScheduledFuture> ackTimeoutFuture;
    /**
     * Zero until the first ack round trip has been measured. Until then no ack timeout is armed.
     */
    private volatile long roundTripTime;

    /**
     * Create the connection: initialize the WebSocket client and the XML parser.
     * @param configuration the connection configuration.
     *
     * Exceptions:
     *   XMPPException: errors while starting the WebSocket client or creating the XML parser.
     */
    public WebSocketConnection(WebSocketConfiguration configuration) throws XMPPException {
        super(configuration);
        // Installs the subclass so that loginWithOAuth2 and loginWithDevice can cast it and narrow
        // the mechanisms. It is in place before connect calls init on it.
        this.saslAuthentication = new EvrorenSASLAuthentication(this);

        //
        // Step 1: initialize the WebSocket layer.
        //

        try {

            clientFactory = new WebSocketClientFactory();
            // The trust flag is applied before start, so the started factory and every client it
            // creates use it.
            clientFactory.getSslContextFactory().setTrustAll(configuration.isTrustAll());
            clientFactory.start();

        } catch(Exception exception) {
            Log.e("WebSocketConnection", "start exception=" + exception);
            // A failure here ends the constructor before the executors and the parser are created,
            // so no partly built connection is returned.
            throw new XMPPException(exception);
        }

        // The client is taken only after the factory has been configured and started.
        this.client = clientFactory.newWebSocketClient();
        this.listenerRef = new AtomicReference<SessionListener>(null);
        this.sessionRef = new AtomicReference<WebSocket.Connection>(null);
        this.sendExecutor = Executors.newSingleThreadExecutor();
        this.listenerExecutor = Executors.newSingleThreadExecutor();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.sessionSignal = new Semaphore(0);
        this.disconnecting = new AtomicBoolean(false);
        this.heartbeatFuture = new AtomicReference<ScheduledFuture>(null);

        //
        // Initialize the XML parser
        //

        try {
            final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

            // Namespace processing is needed for onMessage's getNamespace("stream") check on the
            // body element and for reading the namespaced SASL and stream-management elements.
            xmlPullParserFactory.setNamespaceAware(true);
            this.parser = xmlPullParserFactory.newPullParser();
            // If the parser does not support the feature, setFeature throws
            // XmlPullParserException, which the catch below turns into XMPPException.
            this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        } catch (XmlPullParserException parserException) {
            Log.e("WebSocketConnection", "start exception=" + parserException);
            throw new XMPPException(parserException);
        }

        //
        // Step 2: initialize our channel context.
        //

        this.sentCount = new AtomicLong();
        this.receivedCount = new AtomicLong();
        this.lastActivityTime = new AtomicLong();
        this.ackTimeoutFuture = new AtomicReference<ScheduledFuture>(null);
    }

    /**
     * Get the roster associated with this connection.
     *
     * @return the roster associated with the connection.
     */
    @Override
    public Roster getRoster() {
        // Null until the first login creates it, and null again after any teardown.
        return roster;
    }

    /**
     * Get the real full qualified JID of the connection.
     *
     * @return the real full qualified JID of the connection.
     */
    @Override
    public String getUser() {
        // Null until a login, then the JID that login produced.
        return user;
    }

    /**
     * Tells whether the connection is open.
     *
     * @return true if the connection is open.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Test if the connection is authenticated and open.
     *
     * @return true if the connection is open and authenticated.
     */
    @Override
    public boolean isAuthenticated() {
        // Both flags are cleared by every teardown, so this is false after a disconnect even
        // though user keeps its value.
        if (!connected || !authenticated) {
            return false;
        }
        return true;
    }

    /**
     * Test if the connection is not authenticated.
     *
     * @return true if the connection is not authenticated.
     */
    @Override
    public boolean isAnonymous() {
        // Only authenticated is tested, so this is also true before any login and after a
        // teardown. It turns false after loginAnonymously, because that method sets authenticated
        // as well.
        return !authenticated;
    }

    /**
     * Get the stream id that the server gave with the session (the BOSH authid).
     *
     * @return the stream id, or null while no session exists.
     */
    @Override
    public String getConnectionID() {
        return authId;
    }

    /**
     * The WebSocket is always opened with wss.
     *
     * @return true.
     */
    @Override
    public boolean isSecureConnection() {
        return true;
    }

    /**
     * Stream compression is not supported.
     *
     * @return false.
     */
    @Override
    public boolean isUsingCompression() {
        return false;
    }

    /**
     * Get the account manager, which also updates the account attributes.
     *
     * @return the account manager of this connection.
     */
    @Override
    public synchronized EvrorenAccountManager getAccountManager() {
        // Synchronized so that application threads and the socket thread, which reaches this from
        // parseFeatures on a register feature, share one manager.
        if (accountManager == null) {
            accountManager = new EvrorenAccountManager(this);
        }
        return accountManager;
    }

    /**
     * Open and create the connection.
     *
     * Exceptions:
     *   XMPPException: errors while opening the WebSocket.
     */
    @Override
    public void connect() throws XMPPException {

        //
        // Step 1: initialize the XMPP layer.
        //

        saslAuthentication.init();

        //
        // Step 2: open the WebSocket.
        //

        SessionListener listener;
        WebSocket.Connection socket;
        try {
            listener = new SessionListener();
            // Blocks for up to 60 seconds for the handshake, and the new listener receives this
            // socket's events. Any failure, a timeout included, is rethrown before any connection
            // field has been changed.
            socket = this.client.open(((WebSocketConfiguration) config).getURI(), listener, CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch(Exception exception) {
            Log.e("WebSocketConnection", "open: exception=" + exception);

            throw new XMPPException(exception);
        }

        // 64 * 1024 * 1024 = 67108864 bytes is the largest incoming text frame this socket
        // accepts.
        socket.setMaxTextMessageSize(MAX_BUFFER_SIZE);
        // Setting the idle limit to WAIT_MILLIS lets the socket stay idle for a full heartbeat
        // period.
        socket.setMaxIdleTime(WAIT_MILLIS);
        // Stored before the opening body is sent, so the server's reply passes the listener check
        // in onMessage. Replacing it also makes events from the previous socket ignored.
        this.listenerRef.set(listener);
        // From here on SendTask and CloseTask act on this socket.
        this.sessionRef.set(socket);

        // Reset sent/received count.
        this.sentCount.getAndSet(0);
        // Both stream-management counters restart at zero for every newly opened socket.
        this.receivedCount.getAndSet(0);

        //
        // Step 3: BOSH protocol.  Now get the needed informations from XMPP: features, mechanisms.
        //

        StringBuilder builder = new StringBuilder();
        builder.append("<body content='text/xml; charset=utf-8'");
        builder.append(" hold='1'");
        // The opening rid comes from Packet.nextID, while stanza bodies later use the packet's own
        // id.
        builder.append(" rid='" + Packet.nextID() + "'");
        builder.append(" to='" + config.getServiceName() + "'");
        // The evroren attributes carry the configuration values as they were given, under the
        // prefix declared further down.
        builder.append(" evroren:version='" + ((WebSocketConfiguration) config).getVersion() + "'");
        builder.append(" evroren:service-id='" + ((WebSocketConfiguration) config).getServiceId() + "'");
        builder.append(" evroren:application-id='" + ((WebSocketConfiguration) config).getApplicationId() + "'");
        builder.append(" evroren:api-key='" + ((WebSocketConfiguration) config).getApiKey() + "'");
        builder.append(" evroren:access-token='" + ((WebSocketConfiguration) config).getAccessToken() + "'");
        builder.append(" secure='true'");
        // 720000 milliseconds, the same period the heartbeat uses.
        builder.append(" wait='" + WAIT_MILLIS + "'");
        builder.append(" xml:lang='en'");
        builder.append(" xmpp:version='1.0'");
        builder.append(" xmlns='http://jabber.org/protocol/httpbind'");
        builder.append(" xmlns:xmpp='urn:xmpp:xbosh'");
        builder.append(" xmlns:evroren='urn:xmpp:evroren'");
        builder.append(" />");

        // Immediately consider the socket is opened.
        this.connected = true;

        // connected was set to true just before, because sendPacket and the acks refuse frames
        // while it is false. Replies to this opening frame can queue sends through sendRaw before
        // connect returns.
        try {
            // Written directly on the calling thread rather than through the send executor, so a
            // write failure is seen here and leads to an immediate disconnect.
            socket.sendMessage(builder.toString());
        } catch(Exception exception) {
            Log.e("WebSocketConnection", "onOpen: exception=" + exception);
            disconnect();
        }

        // Wait for the server to create the session.
        try {
            // The result is not checked. If no session arrives within 60 seconds, connect returns
            // with sessionId still null, and sendPacket then throws IllegalStateException.
            this.sessionSignal.tryAcquire(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch(Exception exception) {
            // An interrupt during the wait is caught here and ends in a teardown instead of
            // propagating to the caller.
            Log.e("WebSocketConnection", "onOpen: exception=" + exception);
            disconnect();
        }
    }

    /**
     * Disconnects the connection.
     *
     * @param presence the presence packet to send during shutdown.
     */
    @Override
    public void disconnect(Presence presence) {

        // The disconnecting flag lets only one of disconnect, resetSession and resetSessionOnError
        // run at a time. A concurrent call returns at once. The flag is cleared at the end so that
        // a later teardown can run.
        if (!this.disconnecting.compareAndSet(false, true)) {
            // A caller that loses the race returns before the teardown it asked for has finished.
            return;
        }

        // The timers are cancelled first so that neither the heartbeat nor the ack timeout starts
        // another teardown. cancel(false) lets a run already in progress finish, and that run's
        // disconnect call returns at once because of the flag.
        ScheduledFuture future = this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = this.ackTimeoutFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        //
        // Step 1: send the last unavailable presence.
        //

        if (isAuthenticated()) {
            // The presence is sent before the state is cleared, because sendPacket throws once
            // connected is false or sessionId is null.
            try {
                // A null presence makes sendPacket throw NullPointerException, which is caught and
                // logged like any other failure, so the teardown goes on.
                sendPacket(presence);

            } catch(Exception exception) {
                Log.e("WebSocketConnection", "disconnect: exception=" + exception);
            }
        }

        //
        // Step 2: close the WebSocket session and reset the state.
        //

        synchronized (this.lock) {
            // The sender is single-threaded, so the close is queued behind frames already
            // submitted.
            this.sendExecutor.submit(new CloseTask());
            // Clearing the listener makes the old socket's late messages and close event ignored.
            this.listenerRef.set(null);
            this.connected = false;
            this.authenticated = false;
            // With sessionId null, sendPacket refuses new stanzas at once, and sendAck and
            // requestAck drop theirs silently.
            this.sessionId = null;
            this.authId = null;
            this.saslSucceeded = false;
        }

        //
        // Step 3: cleanup the XMPP layer.
        //

        if (roster != null) {
            // Once the roster is dropped, the next login builds a new one.
            roster.cleanup();
            roster = null;
        }

        // Each connection listener runs in turn. An exception from one is logged and the rest are
        // still called.
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosed();
            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "disconnect exception=" + exception);
            }
        }

        // Cleared last so that a teardown started during this one is refused rather than
        // interleaved.
        this.disconnecting.set(false);
    }

    /**
     * Logs in to the server. If resource is null, then the server will
     * generate one.
     *
     * @param username the username.
     * @param password the password.
     * @param resource the resource.
     * @throws IllegalStateException if not connected to the server.
     */
    @Override
    public void login(String username, String password, String resource) throws XMPPException {
        // connected becomes true before the session body arrives, so this check can pass while
        // connect is still waiting. The session itself is not checked here.
        if (!connected) {
            Log.e("WebSocketConnection", "login mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        // A second login returns without contacting the server, even when it is given other
        // credentials.
        if (authenticated) {
            return;
        }

        // Uses the server's full mechanism list, and the overriding authenticate runs init first.
        // A failure throws XMPPException and leaves authenticated false and user unchanged.
        String jid = saslAuthentication.authenticate(username, password, resource);
        // The flag is set before roster creation and the availability presence, and before user is
        // filled in.
        authenticated = true;
        // A JID returned by the server takes precedence over one built from the arguments.
        if (jid != null) {
            user = jid;

            // Update the configuration from the JID returned by the authentication.
            config.setServiceName(StringUtils.parseServer(user));
        } else {
            // When authentication returns no JID, the full JID is built from the username, the
            // service name and the optional resource.
            user = username + "@" + getServiceName();
            // For username u, service name svc and resource r, user becomes u@svc/r. With a null
            // resource it is u@svc.
            if (resource != null) {
                user += "/" + resource;
            }
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            // The roster is kept across logins and is dropped only by the teardown paths.
            roster = new Roster(this);
            if (config.isRosterLoadedAtLogin()) {
                roster.reload();
            }
        }
        if (config.isSendPresence()) {
            // Indicate availability after login.
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Logs in to the server anonymously.
     *
     * @throws IllegalStateException if not connected to the server.
     */
    @Override
    public void loginAnonymously() throws XMPPException {
        if (!connected) {
            Log.e("WebSocketConnection", "loginAnonymously mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        // The server's JID is taken as it is, and the service name is then derived from it with
        // parseServer.
        user = saslAuthentication.authenticateAnonymously();
        authenticated = true;
        config.setServiceName(StringUtils.parseServer(user));

        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Logs into the server using a OAuth 2.0 token.
     *
     * @param username     the user.
     * @param accessToken  the OAuth 2.0 access token.
     * @param resource     the resource (application).
     * @throws IllegalStateException if not connected to the server.
     */
    public void loginWithOAuth2(String username, String accessToken, String resource) throws XMPPException {
        // Same guards as login: a closed connection throws, and an already authenticated one
        // returns silently.
        if (!connected) {
            Log.e("WebSocketConnection", "oAuth2SignIn mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        // The cast holds because the constructor installed EvrorenSASLAuthentication. Only XOAUTH2
        // is offered for this attempt, and the server's list is restored afterwards.
        String jid = ((EvrorenSASLAuthentication) saslAuthentication).oAuth2Authenticate(username, accessToken, resource);
        authenticated = true;
        if (jid != null) {
            user = jid;

            // Update the configuration from the JID returned by the authentication.
            config.setServiceName(StringUtils.parseServer(user));
        } else {
            // Same fallback JID as login: username@serviceName, plus /resource when a resource is
            // given.
            user = username + "@" + getServiceName();
            if (resource != null) {
                user += "/" + resource;
            }
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            roster = new Roster(this);
            if (config.isRosterLoadedAtLogin()) {
                roster.reload();
            }
        }
        if (config.isSendPresence()) {
            // Indicate availability after login.
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Logs in to the server using a device token that was generated by the server.
     *
     * @param username the username.
     * @param token the device token
     * @param resource the resource.
     * @throws IllegalStateException if not connected to the server.
     */
    public void loginWithDevice(String username, String token, String resource) throws XMPPException {
        if (!connected) {
            Log.e("WebSocketConnection", "deviceSignIn mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        // Only DEVICE is offered for this attempt, and the token is passed in the password
        // position of the SASL exchange.
        String jid = ((EvrorenSASLAuthentication) saslAuthentication).deviceAuthenticate(username, token, resource);
        authenticated = true;
        if (jid != null) {
            user = jid;

            // Update the configuration from the JID returned by the authentication.
            config.setServiceName(StringUtils.parseServer(user));
        } else {
            // With no JID returned, device sign-in stops here: it leaves user unset, creates no
            // roster and sends no presence, although authenticated is already true.
            return;
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            roster = new Roster(this);
            if (config.isRosterLoadedAtLogin()) {
                roster.reload();
            }
        }
        if (config.isSendPresence()) {
            // Indicate availability after login.
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Sends the specified packet to the connection.
     *
     * @param packet the packet to send
     */
    @Override
    public void sendPacket(Packet packet) {

        //
        // Step 1: reject the stanza if session or connection are closed.
        //

        String sid = sessionId;

        // sessionId is read once into sid, so the frame is built with the same value that was
        // checked.
        if (!connected || sid == null) {
            Log.e("WebSocketConnection",
                    "sendPacket mIsConnected=" + connected + " sessionId=" + sid);
            throw new IllegalStateException("Not connected to server.");
        }
        // The packet is checked only after the connection, so a null packet on a closed connection
        // gets IllegalStateException rather than NullPointerException.
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }

        if (isAuthenticated()) {
            long now = System.currentTimeMillis();
            // An ack is requested when more than 60000 ms have passed since lastActivityTime, and
            // only while authenticated.
            if ((now - this.lastActivityTime.get()) > 60000) {
                // Queued before the stanza, so the request leaves first. For example, a last frame
                // at 100000 ms and a send at 170000 ms give 70000, which is over the limit.
                // lastActivityTime moves only when a frame is received, so every send stays over
                // the limit until the server answers.
                requestAck();
            }
        }
        // Interceptors run before the stanza is serialized below, so changes they make appear in
        // the frame.
        firePacketInterceptors(packet);

        //
        // Step 2: send the stanza.
        //

        if (packet instanceof Message) {
            // Only Message, Presence and IQ stanzas add to sentCount.
            this.sentCount.getAndIncrement();

        } else if (packet instanceof Presence) {
            this.sentCount.getAndIncrement();

        } else if (packet instanceof IQ) {
            // Packets of any other type are still sent but not counted.
            this.sentCount.getAndIncrement();
        }

        // For example, sid s1 and packet id p1 give a body with sid='s1' and rid='p1' that wraps
        // the stanza's XML.
        StringBuilder builder = new StringBuilder();
        builder.append("<body content='text/xml; charset=utf-8' sid='");
        builder.append(sid);
        builder.append("' rid='");
        // The packet id is used as the rid of the body.
        builder.append(packet.getPacketID());
        builder.append("' xmlns='http://jabber.org/protocol/httpbind'>");
        builder.append(packet.toXML());
        builder.append("</body>");

        // All frames go through one single-threaded executor, so they reach the socket in submit
        // order.
        sendExecutor.submit(new SendTask(builder.toString()));
        // Sending listeners fire once the frame is queued, before it is written, so they run even
        // if the write later fails.
        firePacketSendingListeners(packet);
    }

    /**
     * Send raw message.
     *
     * @param message message to send.
     */
    private void sendRaw(final String message) {
        // There is no connection check here. The frame is queued as it is and is dropped only if
        // the socket reference is gone when it runs.
        sendExecutor.submit(new SendTask(message));
    }

    /**
     * Send an acknowledgment.
     */
    private void sendAck() {

        //
        // Step 1: drop the stanza if session or connection are closed.
        //

        String sid = sessionId;

        // Unlike sendPacket, a closed connection makes the ack disappear silently instead of
        // throwing.
        if (!connected || sid == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<body content='text/xml; charset=utf-8' sid='");
        builder.append(sid);
        builder.append("' rid='");
        // The ack body takes a fresh rid rather than a stanza id.
        builder.append(Packet.nextID());
        builder.append("' xmlns='http://jabber.org/protocol/httpbind'>");

        builder.append("<a xmlns='urn:xmpp:sm:3' h='");
        // h carries the number of message, iq and presence elements received since connect reset the
        // counter.
        builder.append(Long.toString(this.receivedCount.get()));
        // After five received stanzas, for example, the frame carries h='5'.
        builder.append("'/>");

        builder.append("</body>");

        sendExecutor.submit(new SendTask(builder.toString()));
    }

    /**
     * Request an acknowledgment.
     */
    private void requestAck() {

        //
        // Step 1: drop the stanza if session or connection are closed.
        //

        String sid = sessionId;

        // Returning here also means no timer is armed while there is no session.
        if (!connected || sid == null) {
            return;
        }

        // Close the connection if the acknowledgment does not arrive in time.
        if (this.ackTimeoutFuture.get() == null && this.roundTripTime != 0) {
            // Only one ack timer is pending at a time, and none is armed until a round trip has
            // been measured. The delay is twice the estimate with a 4000 ms floor: an estimate of
            // 1500 ms waits 4000 ms, and one of 3000 ms waits 6000 ms. If another thread stored a
            // timer in between, the displaced one is cancelled.
            final ScheduledFuture future = this.ackTimeoutFuture.getAndSet(this.scheduler.schedule(new Runnable() {

                // Clearing connected first makes the isAuthenticated check in disconnect fail, so
                // an unanswered ack ends the session without an unavailable presence.
                public void run() {
                    connected = false;
                    disconnect();
                }
            }, Math.max(4000, this.roundTripTime * 2), TimeUnit.MILLISECONDS));
            if (future != null) {
                future.cancel(false);
            }
        }
        StringBuilder builder = new StringBuilder();
        // This body carries a sid but no rid.
        builder.append("<body content='text/xml; charset=utf-8'");
        builder.append(" sid='");
        builder.append(sid);
        builder.append("' xmlns='http://jabber.org/protocol/httpbind'>");

        builder.append("<r xmlns='urn:xmpp:sm:3' id='");
        // The send time in milliseconds is used as the request id. handleAck reads it back from
        // the answer's id to measure the round trip.
        builder.append(Long.toString(System.currentTimeMillis()));
        builder.append("'/>");

        builder.append("</body>");

        // Goes through the same single send thread, behind any frame already queued.
        sendExecutor.submit(new SendTask(builder.toString()));
    }

    /**
     * Handles an a element from the server. timestampString is its id attribute, which is null
     * when the attribute is absent.
     */
    private void handleAck(String timestampString) {

        //
        // Step 1: reset the timeout.
        //

        ScheduledFuture future = this.ackTimeoutFuture.getAndSet(null);
        // Any answer disarms the ack timer before the delay is computed, even one whose id cannot
        // be parsed.
        if (future != null) {
            future.cancel(false);
        }

        //
        // Step 2: compute the ACK delay
        //

        long timestamp = 0;
        // A missing or non-numeric id makes parseLong throw. The timestamp then stays 0 and the
        // estimate is left unchanged.
        try {
            // Example: an id of 1000000 and an answer read at 1000250 give a delay of 250 ms.
            timestamp = Long.parseLong(timestampString);
        } catch (Exception exception) {
            // ignore exception
        }
        // An id of 0 is treated like an unparseable one and adds no sample.
        if (timestamp != 0) {
            updateRoundTrip(System.currentTimeMillis() - timestamp);
        }
    }

    /**
     * Dispatch a packet received from the WebSocket.
     *
     * @param packet received packet.
     */
    private void dispatchPacket(final Packet packet) {

        //
        // Step 1: pass the packet to the registered handlers.
        //

        for (PacketCollector collector : getPacketCollectors()) {
            // Packet collectors run synchronously on the socket thread, before the asynchronous
            // dispatch.
            collector.processPacket(packet);
        }

        //
        // Step 2: dispatch the message in the listener thread.
        //

        if (listenerExecutor != null) {
            // The recvListeners run on one listener thread, so they see packets in arrival order.
            listenerExecutor.submit(new PacketDispatchTask(packet));
        }
    }

    /**
     * Parse the stream features.
     */
    private void parseFeatures() throws Exception {

        // A local alias for the shared parser, which onMessage has just positioned on the features
        // start tag.
        final XmlPullParser xmppParser = parser;
        boolean done = false;

        // This reads from the shared parser's current position until the closing features tag.
        // StartTLS and compression are only logged.
        while (!done) {
            // Any exception from the parser propagates to onMessage, which logs it and
            // disconnects.
            int parserEvent = xmppParser.next();

            if (parserEvent == XmlPullParser.START_TAG) {
                if (xmppParser.getName().equals("starttls")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("mechanisms")) {
                    // Goes through the EvrorenSASLAuthentication override, which keeps this list
                    // so it can be restored after a narrowed login.
                    getSASLAuthentication().setAvailableSASLMethods(PacketParserUtils.parseMechanisms(xmppParser));
                } else if (xmppParser.getName().equals("bind")) {
                    getSASLAuthentication().bindingRequired();
                } else if (xmppParser.getName().equals("session")) {
                    getSASLAuthentication().sessionsSupported();
                } else if (xmppParser.getName().equals("compression")) {
                    Log.e("WebSocketConnection", "parseFeatures: compression not supported");

                } else if (xmppParser.getName().equals("register")) {
                    // This may create the account manager here, on the socket thread.
                    getAccountManager().setSupportsAccountCreation(true);
                }

            } else if (parserEvent == XmlPullParser.END_TAG) {
                if (xmppParser.getName().equals("starttls")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("required")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("features")) {
                    // Only the closing features tag ends the loop, and onMessage's loop then
                    // carries on after it.
                    done = true;
                }
            }
        }
    }

    /**
     * Close the connection when nothing was received during the wait period.
     */
    private void scheduleHeartbeat() {
        // getAndSet keeps exactly one pending heartbeat: any earlier one is cancelled. Each run
        // reschedules itself, so the check repeats every WAIT_SECONDS.
        final ScheduledFuture future = this.heartbeatFuture.getAndSet(this.scheduler.schedule(new Runnable() {

            public void run() {
                // heartbeatReceived is set by every incoming frame. A period with no frame at all
                // clears connected, and the task then calls disconnect() instead of rescheduling.
                synchronized (lock) {
                    // Example: a frame that arrives 100 s after scheduling is seen by the 720 s
                    // check, which clears the flag. With nothing more arriving, the 1440 s check
                    // finds the flag false. A silent session is thus closed between 720 and 1440
                    // seconds after its last frame.
                    if (heartbeatReceived) {
                        heartbeatReceived = false;
                    } else {
                        connected = false;
                    }
                }

                // connected can also be false because of another teardown. disconnect is then
                // called anyway and returns at once if a teardown is still running.
                if (connected) {
                    scheduleHeartbeat();
                } else {
                    // disconnect cancels heartbeatFuture, which still holds this running task.
                    // cancel(false) does not interrupt it.
                    disconnect();
                }
            }
        }, WAIT_SECONDS, TimeUnit.SECONDS));
        if (future != null) {
            future.cancel(false);
        }
    }

    /**
     * Terminate the session when the listener is closed.  This method is called by the SessionListener
     * when the WebSocket is closed.
     */
    private void resetSession() {

        // Unlike disconnect, no close is queued here, since this runs from the socket's own close
        // event.
        if (!this.disconnecting.compareAndSet(false, true)) {
            // A close event that arrives while another teardown is under way is dropped here.
            return;
        }

        // The same timer cancellation as in disconnect, so no timer starts a second teardown after
        // this one.
        ScheduledFuture future = this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = this.ackTimeoutFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        // The flags and session identifiers are cleared together under the lock that also guards
        // session creation and the round-trip estimate. The closed socket is dropped so that
        // frames still queued are discarded.
        synchronized (this.lock) {
            this.sessionRef.set(null);
            this.connected = false;
            this.authenticated = false;
            this.sessionId = null;
            this.authId = null;
            this.saslSucceeded = false;
        }

        //
        // Step 3: cleanup the XMPP layer.
        //

        if (roster != null) {
            // As in disconnect, the roster is dropped and the next login creates a new one.
            roster.cleanup();
            roster = null;
        }

        // Listeners are told the connection closed, just as for a requested disconnect. An
        // exception from one is logged and the rest still run.
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosed();
            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "disconnect exception=" + exception);
            }
        }

        // Cleared last, as in disconnect, so a teardown requested while this one runs is refused
        // rather than interleaved.
        this.disconnecting.set(false);
    }

    /**
     * Terminate the session when the send operation fails.  This method is called by the SendTask.run
     * method.
     */
    private void resetSessionOnError() {

        // This runs on the send thread after a failed write. Frames still queued then find no
        // session and are dropped.
        if (!this.disconnecting.compareAndSet(false, true)) {
            // If a teardown is already running, the failed write ends with the log line in
            // SendTask.
            return;
        }

        ScheduledFuture future = this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = this.ackTimeoutFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        synchronized (this.lock) {
            // Dropping the socket reference makes every frame still queued on the send thread
            // return without writing.
            this.sessionRef.set(null);
            this.connected = false;
            this.authenticated = false;
            this.sessionId = null;
            this.authId = null;
            this.saslSucceeded = false;
        }

        //
        // Step 3: cleanup the XMPP layer.
        //

        if (roster != null) {
            roster.cleanup();
            roster = null;
        }

        // Listeners receive connectionClosed here too. An exception from one is logged and the
        // rest are still called.
        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosed();
            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "disconnect exception=" + exception);
            }
        }

        this.disconnecting.set(false);
    }

    /**
     * Called only from handleAck, with a measured delay in milliseconds.
     */
    private void updateRoundTrip(final long delay) {
        synchronized (this.lock) {
            // Zero means no sample yet, so the first measured delay is taken as is.
            if (this.roundTripTime == 0) {
                // A first sample of 0 ms leaves the estimate at zero, so requestAck still arms no
                // timer.
                this.roundTripTime = delay;
            } else {
                // Exponential moving average with weight 1/8 for the new sample. For example, an
                // estimate of 800 ms and a new delay of 1600 ms give (1600 + 7 * 800) / 8 = 900
                // ms. Integer division truncates toward zero.
                this.roundTripTime = (delay + 7 * this.roundTripTime) / 8;
            }
        }
    }

    //
    // The call back events.
    //

    /**
     * Asynchronous task to properly close the WebSocket session.
     */
    private class CloseTask implements Runnable {

        /**
         * Construct a new asynchronous task.
         */
        public CloseTask() {

        }

        /**
         * Close the WebSocket session.
         */
        @Override
        public void run() {

            // It runs even though connected was cleared when it was queued: the session queued for
            // closing is closed. getAndSet makes sure the session is closed at most once.
            WebSocket.Connection session = WebSocketConnection.this.sessionRef.getAndSet(null);
            // Null when a reset path or an earlier CloseTask already took the socket, in which
            // case there is nothing to close.
            if (session == null) {
                return;
            }

            try {
                // Closing fires the old listener's onClose, which is ignored once disconnect has
                // cleared listenerRef.
                session.close();

            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "close: exception=" + exception);
            }
        }
    }

    /**
     * Asynchronous task to properly send a frame on the WebSocket session.
     */
    private class SendTask implements Runnable {

        /**
         * The complete frame text, built by the caller.
         */
        private String message;

        /**
         * Construct a new asynchronous task to send a message on the WebSocket session.
         *
         * @param message message to send.
         */
        public SendTask(String message) {

            this.message = message;
        }

        /**
         * Send the message on the WebSocket session.
         */
        @Override
        public void run() {

            // Frames queued before a teardown still go out (such as the goodbye presence); once
            // the session was closed or lost, the reference is null and queued frames are
            // discarded.
            WebSocket.Connection webSocketSession = WebSocketConnection.this.sessionRef.get();
            if (webSocketSession == null) {
                return;
            }

            try {
                // Any exception from the write, an I/O failure for example, ends the session
                // below.
                webSocketSession.sendMessage(message);

            } catch (Exception exception) {
                Log.e("WebSocketConnection", "sendMessage: exception=" + exception);

                // Runs the teardown on this send thread. Frames queued after the failed one then
                // find no socket and are dropped.
                resetSessionOnError();
            }
        }
    }

    /**
     * Asynchronous task to properly dispatch an incoming packet on the listener thread.
     */
    private class PacketDispatchTask implements Runnable {

        private Packet packet;

        /**
         * Construct a new asynchronous task to dispatch an incoming packet.
         *
         * @param packet received packet to dispatch on the listener thread.
         */
        public PacketDispatchTask(Packet packet) {

            this.packet = packet;
        }

        /**
         * Dispatch the incoming packet on the listener thread.
         */
        @Override
        public void run() {

            // This runs on the listener executor, off the socket thread.
            for (Connection.ListenerWrapper listener : WebSocketConnection.this.recvListeners.values()) {
                // Every receive listener wrapper is handed the same packet object, which was
                // parsed once on the socket thread.
                listener.notifyListener(this.packet);
            }
        }
    }

    /**
     * Websocket session listener to handle session creation, closing and text messages.
     */
    private class SessionListener implements WebSocket.OnTextMessage {

        /**
         * Method invoked when the session has been opened.
         *
         * @param websocketSession web socket session.
         */
        @Override
        public void onOpen(WebSocket.Connection websocketSession) {

            // The heartbeat starts only when the socket reports the session open.
            scheduleHeartbeat();
        }

        /**
         * Method invoked when the session has been closed.
         *
         * @param statusCode closing status code.
         * @param reason     closing reason.
         */
        @Override
        public void onClose(int statusCode, String reason) {

            // Close events from a listener replaced by a later open, or cleared by disconnect, are
            // ignored. This keeps an old socket from resetting the current session.
            if (this != WebSocketConnection.this.listenerRef.get()) {
                return;
            }

            // Runs the teardown on the socket's own event thread, without sending a presence or
            // queuing a close.
            resetSession();
        }

        /**
         * Method invoked when a message is received on the session.
         *
         * @param message message string content.
         */
        @Override
        public void onMessage(String message) {

            //
            // Step 1: check the session is still valid.
            //
            if (this != WebSocketConnection.this.listenerRef.get()) {
                // Frames from a replaced or cleared listener are dropped before they can count as
                // a heartbeat.
                return;
            }

            // Any frame counts as a heartbeat, even one that fails to parse.
            WebSocketConnection.this.heartbeatReceived = true;
            // This timestamp drives the 60 second ack check in sendPacket.
            WebSocketConnection.this.lastActivityTime.set(System.currentTimeMillis());

            //
            // Step 2: parse the responses, features, authentication status.
            //

            try {
                // Setting new input resets the shared parser to the start of this frame.
                WebSocketConnection.this.parser.setInput(new StringReader(message));
            } catch (Exception exception) {
                Log.e("WebSocketConnection", "WebSocketIn.onMessage: exception=" + exception);
                disconnect();
            }

            final XmlPullParser xmppParser = WebSocketConnection.this.parser;
            int parserEvent;

            try {
                // Right after setInput the event is START_DOCUMENT, so the first pass matches
                // nothing and next moves on to the outer body.
                parserEvent = xmppParser.getEventType();

                // The loop visits every start tag in the frame, nested ones included. Elements
                // handed to the parse helpers or to nextText are consumed by them, so the loop
                // resumes after their end tags.
                do {
                    if (parserEvent == XmlPullParser.START_TAG) {
                        // The body wrapper's own attributes carry the session ids, and its
                        // children are handled on later passes of the loop.
                        if (xmppParser.getName().equals("body")) {
                            String newAuthId = null;
                            String newSessionId = null;
                            // An absent attribute leaves its value null. If an attribute repeats,
                            // the last occurrence wins.
                            for (int index = 0; index < xmppParser.getAttributeCount(); index++) {
                                // Attributes are matched by local name only, whatever their
                                // namespace.
                                if (xmppParser.getAttributeName(index).equals("authid")) {
                                    newAuthId = xmppParser.getAttributeValue(index);
                                } else if (xmppParser.getAttributeName(index).equals("sid")) {
                                    newSessionId = xmppParser.getAttributeValue(index);
                                }
                            }

                            //
                            // Session has been created by the server.
                            //
                            if (WebSocketConnection.this.sessionId == null &&
                                    "http://etherx.jabber.org/streams".equals(xmppParser.getNamespace("stream"))) {
                                // Only the first body that declares the stream namespace prefix
                                // sets the session. Later bodies never overwrite sessionId. The
                                // release is what wakes connect.
                                synchronized (WebSocketConnection.this.lock) {
                                    // Both ids are written under lock, and the teardowns clear
                                    // them under the same lock, so the two cannot interleave.
                                    WebSocketConnection.this.sessionId = newSessionId;
                                    WebSocketConnection.this.authId = newAuthId;
                                    // One permit is released per session creation, and connect
                                    // takes it.
                                    WebSocketConnection.this.sessionSignal.release();
                                }
                            }

                        } else {
                            if (xmppParser.getName().equals("features")) {
                                // parseFeatures moves the shared parser past the closing features
                                // tag.
                                parseFeatures();
                                // Notify the listeners while the SASL authentication has not succeeded yet.
                                if (!WebSocketConnection.this.saslSucceeded) {
                                    // Listeners are notified only before SASL success. The
                                    // features that follow the stream restart therefore do not
                                    // notify them a second time.
                                    for (ConnectionCreationListener connectionListener : WebSocketConnection.getConnectionCreationListeners()) {
                                        // The static creation listeners of Connection receive this
                                        // connection once the features of a session not yet
                                        // authenticated have been read.
                                        connectionListener.connectionCreated(WebSocketConnection.this);
                                    }
                                }
                            } else if (xmppParser.getName().equals("challenge")) {
                                // The server is challenging the SASL authentication made by the client
                                String challengeData = xmppParser.nextText();
                                // Collectors see the challenge before the SASL handler answers it.
                                dispatchPacket(new SASLMechanism.Challenge(challengeData));

                                getSASLAuthentication().challengeReceived(challengeData);
                            } else if (xmppParser.getName().equals("failure")) {
                                // SASL authentication failed and the server has sent a failure stanza
                                SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(xmppParser);
                                // The failure reaches the collectors first, and the SASL handler
                                // is then given its condition.
                                dispatchPacket(failure);

                                getSASLAuthentication().authenticationFailed(failure.getCondition());
                            } else if (xmppParser.getName().equals("success")) {
                                // nextText consumes the success element together with any text it
                                // carries.
                                dispatchPacket(new SASLMechanism.Success(xmppParser.nextText()));

                                // This flag must be set before the restart, because the features
                                // that follow it are checked against it.
                                WebSocketConnection.this.saslSucceeded = true;
                                // The SASL handler is told of the success before the restart body
                                // is queued.
                                getSASLAuthentication().authenticated();

                                // Restart the stream after a successful authentication.
                                StringBuilder builder = new StringBuilder();
                                // The stream restart is a raw body with xmpp:restart, not a
                                // stanza. It goes through sendRaw so that it is not wrapped and
                                // counted like one.
                                builder.append("<body");
                                builder.append(" rid='" + Packet.nextID() + "'");
                                // Uses the session id set by the first session body.
                                builder.append(" sid='" + WebSocketConnection.this.sessionId + "'");
                                builder.append(" to='" + WebSocketConnection.this.config.getServiceName() + "'");
                                builder.append(" xml:lang='en'");
                                builder.append(" xmpp:restart='true'");
                                builder.append(" xmlns='http://jabber.org/protocol/httpbind'");
                                builder.append(" xmlns:xmpp='urn:xmpp:xbosh'");
                                builder.append(" />");
                                // Queued on the send thread, behind any frame already submitted.
                                sendRaw(builder.toString());
                            } else if (xmppParser.getName().equals("message")) {
                                // Only message, iq and presence add to receivedCount. This count
                                // is what sendAck reports as h.
                                WebSocketConnection.this.receivedCount.getAndIncrement();
                                // The count is raised before parsing, so a stanza that fails to
                                // parse still counts toward h.
                                dispatchPacket(PacketParserUtils.parseMessage(xmppParser));
                            } else if (xmppParser.getName().equals("iq")) {
                                WebSocketConnection.this.receivedCount.getAndIncrement();
                                // parseIQ is also given this connection.
                                dispatchPacket(PacketParserUtils.parseIQ(xmppParser, WebSocketConnection.this));
                            } else if (xmppParser.getName().equals("presence")) {
                                WebSocketConnection.this.receivedCount.getAndIncrement();
                                dispatchPacket(PacketParserUtils.parsePresence(xmppParser));
                            } else if (xmppParser.getName().equals("a")) {
                                // The id is read with an empty namespace. It is null when absent,
                                // and handleAck treats that as unparseable.
                                handleAck(xmppParser.getAttributeValue("", "id"));
                            } else if (xmppParser.getName().equals("r")) {
                                // Each r element from the server is answered at once with the
                                // current received count.
                                sendAck();
                            } else if (xmppParser.getName().equals("error")) {
                                // The exception leaves the parse loop through the catch below,
                                // which logs it and calls disconnect().
                                throw new XMPPException(PacketParserUtils.parseStreamError(xmppParser));
                            }
                        }
                    }
                    // After the end tag of the outer body, next returns END_DOCUMENT and the loop
                    // ends.
                    parserEvent = xmppParser.next();
                } while (parserEvent != XmlPullParser.END_DOCUMENT);
            } catch (Exception exception) {
                Log.e("WebSocketConnection", "onMessage: exception=" + exception);
                // Any parse failure or stream error tears the connection down from the socket
                // thread.
                disconnect();
            }
        }
    }
}
