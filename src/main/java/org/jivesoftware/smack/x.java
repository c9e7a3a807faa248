package org.jivesoftware.smack;

import android.util.Log;

import java.io.StringReader;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XMPP connection that carries BOSH body frames over a WebSocket. It adds stream-management acks,
 * a round-trip estimate and an inactivity heartbeat that closes a silent session.
 */
public class x extends Connection {

    /**
     * 64 * 1024 * 1024 = 67108864 bytes, passed to the socket in open.
     */
    private final int MAX_BUFFER_SIZE = 64 * 1024 * 1024;
    private final int CONNECT_TIMEOUT_SECONDS = 60;
    /**
     * 720 seconds, which is 12 minutes. This is the heartbeat period, and it is also used for the
     * wait attribute in milliseconds.
     */
    private final int WAIT_SECONDS = 720;
    /**
     * 720 * 1000 = 720000.
     */
    private final int WAIT_MILLIS = WAIT_SECONDS * 1000;

    /**
     * Static, so each new x replaces the client held by the class. The factory field keeps the one
     * obtained in this instance's constructor.
     */
    private static org.a.a.d.g sharedClient;
    private final org.a.a.d.f factory;
    private AtomicReference listenerRef;

    private Object lock = new Object();
    private volatile boolean connected = false;
    private volatile boolean authenticated = false;

    /**
     * Starts with no permits and is released once per session creation. open waits on it.
     */
    private Semaphore sessionSignal;
    private AtomicBoolean disconnecting;
    private AtomicReference sessionRef;
    /**
     * Null until the server's first session body arrives and after every teardown. Sending
     * requires it.
     */
    private volatile String sessionId;
    private volatile String authId;
    private volatile boolean saslSucceeded = false;
    private AtomicReference heartbeatFuture;
    private volatile boolean heartbeatReceived = false;
    private final XmlPullParser parser;

    private volatile String user;
    private volatile o roster;

    private AtomicLong sentCount;
    private AtomicLong receivedCount;
    private AtomicLong lastActivityTime;
    private final ExecutorService sendExecutor;
    private final ExecutorService listenerExecutor;
    private final ScheduledExecutorService scheduler;
    private AtomicReference ackTimeoutFuture;
    /**
     * Zero until the first ack round trip has been measured. Until then no ack timeout is armed.
     */
    private volatile long roundTripTime;

    /**
     * Create the connection: initialize the WebSocket client and the XML parser.
     * @param configuration the connection configuration.
     *
     * Exceptions:
     *   ab: errors while starting the WebSocket client or creating the XML parser.
     */
    public x(aa configuration) {
        super(configuration);

        //
        // Step 1: initialize the WebSocket layer.
        //

        try {

            sharedClient = new org.a.a.d.g();
            sharedClient.a().b(configuration.b());
            sharedClient.j();

        } catch(Exception exception) {
            Log.e("WebSocketConnection", "start exception=" + exception);
            throw new ab(exception);
        }

        // The factory is taken only after the client has been configured and started.
        this.factory = sharedClient.e();
        this.listenerRef = new AtomicReference((Object) null);
        this.sessionRef = new AtomicReference((Object) null);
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
            final XmlPullParserFactory xmlPullParserFactory;
            xmlPullParserFactory = XmlPullParserFactory.newInstance();

            xmlPullParserFactory.setNamespaceAware(true);
            this.parser = xmlPullParserFactory.newPullParser();
            this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        } catch (XmlPullParserException parserException) {
            Log.e("WebSocketConnection", "start exception=" + parserException);
            throw new ab(parserException);
        }

        //
        // Step 2: initialize our channel context.
        //

        this.sentCount = new AtomicLong();
        this.receivedCount = new AtomicLong();
        this.lastActivityTime = new AtomicLong();
        this.ackTimeoutFuture = new AtomicReference((Object) null);
    }

    /**
     * Get the roster associated with this connection.
     *
     * @return the roster associated with the connection.
     */
    @Override
    public o i() {
        return roster;
    }

    /**
     * Get the real full qualified JID of the connection.
     *
     * @return the real full qualified JID of the connection.
     */
    @Override
    public String c() {
        return user;
    }

    /**
     * Tells whether the connection is open.
     *
     * @return true if the connection is open.
     */
    @Override
    public boolean d() {
        return connected;
    }

    /**
     * Test if the connection is authenticated and open.
     *
     * @return true if the connection is open and authenticated.
     */
    @Override
    public boolean e() {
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
    public boolean f() {
        return !authenticated;
    }

    /**
     * Open and create the connection.
     *
     * Exceptions:
     *   ab: errors while opening the WebSocket.
     */
    public void open() {

        //
        // Step 1: initialize the XMPP layer.
        //

        h.init();

        //
        // Step 2: open the WebSocket.
        //

        SessionListener listener;
        org.a.a.d.d.a_2 socket;
        try {
            listener = new SessionListener();
            socket = this.factory.a(((aa) j).f(), listener, CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch(Exception exception) {
            Log.e("WebSocketConnection", "open: exception=" + exception);

            throw new ab(exception);
        }

        socket.b(MAX_BUFFER_SIZE);
        socket.a(WAIT_MILLIS);
        this.listenerRef.set(listener);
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
        String id = Packet.nextID();
        builder.append(" rid='" + id + "'");
        builder.append(" to='" + j.a() + "'");
        builder.append(" evroren:version='" + ((aa) j).k() + "'");
        builder.append(" evroren:service-id='" + ((aa) j).i() + "'");
        builder.append(" evroren:application-id='" + ((aa) j).j() + "'");
        builder.append(" evroren:api-key='" + ((aa) j).g() + "'");
        builder.append(" evroren:access-token='" + ((aa) j).h() + "'");
        builder.append(" secure='true'");
        builder.append(" wait='" + WAIT_MILLIS + "'");
        builder.append(" xml:lang='en'");
        builder.append(" xmpp:version='1.0'");
        builder.append(" xmlns='http://jabber.org/protocol/httpbind'");
        builder.append(" xmlns:xmpp='urn:xmpp:xbosh'");
        builder.append(" xmlns:evroren='urn:xmpp:evroren'");
        builder.append(" />");

        // Immediately consider the socket is opened.
        this.connected = true;

        // connected was set to true just before, because SendTask drops every frame while it is
        // false. Replies to this opening frame can queue sends through sendRaw before open
        // returns.
        try {
            socket.a(builder.toString());
        } catch(Exception exception) {
            Log.e("WebSocketConnection", "onOpen: exception=" + exception);
            k();
        }

        // Wait for the server to create the session.
        try {
            // The result is not checked. If no session arrives within 60 seconds, open returns
            // with sessionId still null, and a(Packet) then throws IllegalStateException.
            this.sessionSignal.tryAcquire(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

        } catch(Exception exception) {
            Log.e("WebSocketConnection", "onOpen: exception=" + exception);
            k();
        }
    }

    /**
     * Disconnects the connection.
     *
     * @param presence the presence packet to send during shutdown.
     */
    @Override
    public void a(org.jivesoftware.smack.packet.g presence) {

        // The disconnecting flag lets only one of disconnect, resetSession and resetSessionOnError
        // run at a time. A concurrent call returns at once. The flag is cleared at the end so that
        // a later teardown can run.
        if (!this.disconnecting.compareAndSet(false, true)) {
            return;
        }

        ScheduledFuture future = (ScheduledFuture) this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = (ScheduledFuture) this.ackTimeoutFuture.getAndSet((Object) null);
        if (future != null) {
            future.cancel(false);
        }

        //
        // Step 1: send the last unavailable presence.
        //

        if (e()) {
            // The presence is sent before the state is cleared, because a(Packet) throws once
            // connected is false or sessionId is null.
            try {
                a((Packet) presence);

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
            this.sessionId = null;
            this.authId = null;
            this.saslSucceeded = false;
        }

        //
        // Step 3: cleanup the XMPP layer.
        //

        if (roster != null) {
            roster.e();
            roster = null;
        }

        for (j state : (Collection<j>) m()) {
            try {
                state.a();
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
    public void a(String username, String password, String resource) {
        if (!connected) {
            Log.e("WebSocketConnection", "login mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        String authenticatedRealm = h.authenticate(username, password, resource);
        // The flag is set before roster creation and the availability presence, and before user is
        // filled in.
        authenticated = true;
        if (authenticatedRealm != null) {
            user = authenticatedRealm;

            // Update the configuration from the JID returned by the authentication.
            j.a(org.jivesoftware.smack.e.e.b(user));
        } else {
            // When authentication returns no JID, the full JID is built from the username, a() and
            // the optional resource.
            user = username + "@" + a();
            if (resource != null) {
                user += "/" + resource;
            }
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            // The roster is kept across logins and is dropped only by the teardown paths.
            roster = new o(this);
            if (j.d()) {
                roster.b();
            }
        }
        if (j.e()) {
            // Indicate availability after login.
            a((Packet) new org.jivesoftware.smack.packet.g(org.jivesoftware.smack.packet.g.b.available));
        }
    }

    /**
     * Logs into the server using a OAuth 2.0 token.
     *
     * @param username     the user.
     * @param refreshToken the refresh token.
     * @param resource     the resource (application).
     * @throws IllegalStateException if not connected to the server.
     */
    @Override
    public void b(String username, String refreshToken, String resource) {
        if (!connected) {
            Log.e("WebSocketConnection", "oAuth2SignIn mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        String authenticatedRealm = h.oAuth2Authenticate(username, refreshToken, resource);
        authenticated = true;
        if (authenticatedRealm != null) {
            user = authenticatedRealm;

            // Update the configuration from the JID returned by the authentication.
            j.a(org.jivesoftware.smack.e.e.b(user));
        } else {
            user = username + "@" + a();
            if (resource != null) {
                user += "/" + resource;
            }
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            roster = new o(this);
            if (j.d()) {
                roster.b();
            }
        }
        if (j.e()) {
            // Indicate availability after login.
            a((Packet) new org.jivesoftware.smack.packet.g(org.jivesoftware.smack.packet.g.b.available));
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
    @Override
    public void c(String username, String token, String resource) {
        if (!connected) {
            Log.e("WebSocketConnection", "deviceSignIn mIsConnected=" + connected);
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            return;
        }

        String authenticatedRealm = h.deviceAuthenticate(username, token, resource);
        authenticated = true;
        if (authenticatedRealm != null) {
            user = authenticatedRealm;

            // Update the configuration from the JID returned by the authentication.
            j.a(org.jivesoftware.smack.e.e.b(user));
        } else {
            // With no JID returned, device sign-in stops here: it leaves user unset, creates no
            // roster and sends no presence, although authenticated is already true.
            return;
        }

        // Create the roster if there is none yet.
        if (roster == null) {
            roster = new o(this);
            if (j.d()) {
                roster.b();
            }
        }
        if (j.e()) {
            // Indicate availability after login.
            a((Packet) new org.jivesoftware.smack.packet.g(org.jivesoftware.smack.packet.g.b.available));
        }
    }

    /**
     * Sends the specified packet to the connection.
     *
     * @param packet the packet to send
     */
    @Override
    public void a(Packet packet) {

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
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }

        if (e()) {
            long t = System.currentTimeMillis();
            // An ack is requested when more than 60000 ms have passed since lastActivityTime, and
            // only while authenticated.
            if ((t - this.lastActivityTime.get()) > 60000) {
                requestAck();
            }
        }
        c(packet);

        //
        // Step 2: send the stanza.
        //

        if (packet instanceof org.jivesoftware.smack.packet.f) {
            // Only stanzas of types f, g and d add to sentCount.
            this.sentCount.getAndIncrement();

        } else if (packet instanceof org.jivesoftware.smack.packet.g) {
            this.sentCount.getAndIncrement();

        } else if (packet instanceof org.jivesoftware.smack.packet.d) {
            this.sentCount.getAndIncrement();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<body content='text/xml; charset=utf-8' sid='");
        builder.append(sid);
        builder.append("' rid='");
        String id = packet.getPacketID();
        // The packet id is used as the rid of the body.
        builder.append(id);
        builder.append("' xmlns='http://jabber.org/protocol/httpbind'>");
        builder.append(packet.toXML());
        builder.append("</body>");

        // All frames go through one single-threaded executor, so they reach the socket in submit
        // order.
        sendExecutor.submit(new SendTask(builder.toString()));
        b(packet);
    }

    /**
     * Send raw message.
     *
     * @param message message to send.
     */
    private void sendRaw(final String message) {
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

        if (!connected || sid == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("<body content='text/xml; charset=utf-8' sid='");
        builder.append(sid);
        builder.append("' rid='");
        String id = Packet.nextID();
        builder.append(id);
        builder.append("' xmlns='http://jabber.org/protocol/httpbind'>");

        builder.append("<a xmlns='urn:xmpp:sm:3' h='");
        // h carries the number of message, iq and presence elements received since open reset the
        // counter.
        builder.append(Long.toString(this.receivedCount.get()));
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

        if (!connected || sid == null) {
            return;
        }

        // Close the connection if the acknowledgment does not arrive in time.
        if (this.ackTimeoutFuture.get() == null && this.roundTripTime != 0) {
            // Only one ack timer is pending at a time, and none is armed until a round trip has
            // been measured. The delay is twice the estimate with a 4000 ms floor: an estimate of
            // 1500 ms waits 4000 ms, and one of 3000 ms waits 6000 ms. If another thread stored a
            // timer in between, the displaced one is cancelled.
            final ScheduledFuture future = (ScheduledFuture) this.ackTimeoutFuture.getAndSet(this.scheduler.schedule(new Runnable() {

                public void run() {
                    connected = false;
                    k();
                }
            }, Math.max(4000, this.roundTripTime * 2), TimeUnit.MILLISECONDS));
            if (future != null) {
                future.cancel(false);
            }
        }
        StringBuilder builder = new StringBuilder();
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

        sendExecutor.submit(new SendTask(builder.toString()));
    }

    private void handleAck(String timestampString) {

        //
        // Step 1: reset the timeout.
        //

        ScheduledFuture future = (ScheduledFuture) this.ackTimeoutFuture.getAndSet((Object) null);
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
            timestamp = Long.parseLong(timestampString);
        } catch (Exception exception) {
            // ignore exception
        }
        if (timestamp != 0) {
            updateRoundTrip(System.currentTimeMillis() - timestamp);
        }
    }

    /**
     * Dispatch a packet received from the WebSocket.
     *
     * @param message received packet message.
     */
    private void dispatchPacket(final Packet message) {

        //
        // Step 1: pass the packet to the registered handlers.
        //

        for (l listener : (Collection<l>) n()) {
            // Handlers from n() run synchronously on the socket thread, before the asynchronous
            // dispatch.
            listener.a(message);
        }

        //
        // Step 2: dispatch the message in the listener thread.
        //

        if (listenerExecutor != null) {
            // The listeners in d run on one listener thread, so they see packets in arrival order.
            listenerExecutor.submit(new PacketDispatchTask(message));
        }
    }

    /**
     * Parse the stream features.
     */
    private void parseFeatures() throws Exception {

        final XmlPullParser xmppParser = parser;
        boolean done = false;

        // This reads from the shared parser's current position until the closing features tag.
        // StartTLS and compression are only logged.
        while (!done) {
            int parserEvent = xmppParser.next();

            if (parserEvent == XmlPullParser.START_TAG) {
                if (xmppParser.getName().equals("starttls")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("mechanisms")) {
                    j().setAvailableSASLMethods(org.jivesoftware.smack.e.b.c(xmppParser));
                } else if (xmppParser.getName().equals("bind")) {
                    j().bindingRequired();
                } else if (xmppParser.getName().equals("session")) {
                    j().sessionsSupported();
                } else if (xmppParser.getName().equals("compression")) {
                    Log.e("WebSocketConnection", "parseFeatures: compression not supported");

                } else if (xmppParser.getName().equals("register")) {
                    g().a(true);
                }

            } else if (parserEvent == XmlPullParser.END_TAG) {
                if (xmppParser.getName().equals("starttls")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("required")) {
                    Log.e("WebSocketConnection", "parseFeatures: starttls not supported");

                } else if (xmppParser.getName().equals("features")) {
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
        final ScheduledFuture future = (ScheduledFuture) this.heartbeatFuture.getAndSet(this.scheduler.schedule(new Runnable() {

            public void run() {
                // heartbeatReceived is set by every incoming frame. A period with no frame at all
                // clears connected, and the task then calls k() instead of rescheduling.
                synchronized (lock) {
                    if (heartbeatReceived) {
                        heartbeatReceived = false;
                    } else {
                        connected = false;
                    }
                }

                if (connected) {
                    scheduleHeartbeat();
                } else {
                    k();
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
            return;
        }

        ScheduledFuture future = (ScheduledFuture) this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = (ScheduledFuture) this.ackTimeoutFuture.getAndSet((Object) null);
        if (future != null) {
            future.cancel(false);
        }

        // The flags and session identifiers are cleared together under the lock that also guards
        // session creation and the round-trip estimate.
        synchronized (this.lock) {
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
            roster.e();
            roster = null;
        }

        for (j state : (Collection<j>) m()) {
            try {
                state.a();
            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "disconnect exception=" + exception);
            }
        }

        this.disconnecting.set(false);
    }

    /**
     * Terminate the session when the send operation fails.  This method is called by the SendTask.run
     * method.
     */
    private void resetSessionOnError() {

        // This runs on the send thread after a failed write. Frames still queued then find
        // connected false and are dropped.
        if (!this.disconnecting.compareAndSet(false, true)) {
            return;
        }

        ScheduledFuture future = (ScheduledFuture) this.heartbeatFuture.getAndSet(null);
        if (future != null) {
            future.cancel(false);
        }

        future = (ScheduledFuture) this.ackTimeoutFuture.getAndSet((Object) null);
        if (future != null) {
            future.cancel(false);
        }

        synchronized (this.lock) {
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
            roster.e();
            roster = null;
        }

        for (j state : (Collection<j>) m()) {
            try {
                state.a();
            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "disconnect exception=" + exception);
            }
        }

        this.disconnecting.set(false);
    }

    private void updateRoundTrip(final long delay) {
        synchronized (this.lock) {
            // Zero means no sample yet, so the first measured delay is taken as is.
            if (this.roundTripTime == 0) {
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

            // Once disconnected, the reference is dropped without closing the session.
            if (!x.this.connected) {
                x.this.sessionRef.set(null);
                return;
            }

            // getAndSet makes sure the session is closed at most once.
            org.a.a.d.d.a_2 session = (org.a.a.d.d.a_2) x.this.sessionRef.getAndSet(null);
            if (session == null) {
                return;
            }

            try {
                session.a();

            } catch (final Exception exception) {
                Log.e("WebSocketConnection", "close: exception=" + exception);
            }
        }
    }

    /**
     * Asynchronous task to properly send a frame on the WebSocket session.
     */
    private class SendTask implements Runnable {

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

            // While disconnected, the session reference is dropped so that queued frames are
            // discarded.
            if (!x.this.connected) {
                x.this.sessionRef.set(null);
                return;
            }

            org.a.a.d.d.a_2 webSocketSession = (org.a.a.d.d.a_2) x.this.sessionRef.get();
            if (webSocketSession == null) {
                return;
            }

            try {
                webSocketSession.a(message);

            } catch (Exception exception) {
                Log.e("WebSocketConnection", "sendMessage: exception=" + exception);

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
            for (Connection.b listener : (Collection<Connection.b>) x.this.d.values()) {
                listener.a(this.packet);
            }
        }
    }

    /**
     * Websocket session listener to handle session creation, closing and text messages.
     */
    private class SessionListener implements org.a.a.d.d.f {

        /**
         * Method invoked when the session has been opened.
         *
         * @param websocketSession web socket session.
         */
        @Override
        public void a(org.a.a.d.d.a_2 websocketSession) {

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
        public void a(int statusCode, String reason) {

            // Close events from a listener replaced by a later open, or cleared by disconnect, are
            // ignored. This keeps an old socket from resetting the current session.
            if (this != x.this.listenerRef.get()) {
                return;
            }

            resetSession();
        }

        /**
         * Method invoked when a message is received on the session.
         *
         * @param message message string content.
         */
        @Override
        public void a(String message) {

            //
            // Step 1: check the session is still valid.
            //
            if (this != x.this.listenerRef.get()) {
                return;
            }

            // Any frame counts as a heartbeat, even one that fails to parse.
            x.this.heartbeatReceived = true;

            //
            // Step 2: parse the responses, features, authentication status.
            //

            try {
                x.this.parser.setInput(new StringReader(message));
            } catch (Exception exception) {
                Log.e("WebSocketConnection", "WebSocketIn.onMessage: exception=" + exception);
                k();
            }

            final XmlPullParser xmppParser = x.this.parser;
            int parserEvent;

            try {
                parserEvent = xmppParser.getEventType();

                do {
                    if (parserEvent == XmlPullParser.START_TAG) {
                        if (xmppParser.getName().equals("body")) {
                            String newAuthId = null;
                            String newSessionId = null;
                            // An absent attribute leaves its value null. If an attribute repeats,
                            // the last occurrence wins.
                            for (int index = 0; index < xmppParser.getAttributeCount(); index++) {
                                if (xmppParser.getAttributeName(index).equals("authid")) {
                                    newAuthId = xmppParser.getAttributeValue(index);
                                } else if (xmppParser.getAttributeName(index).equals("sid")) {
                                    newSessionId = xmppParser.getAttributeValue(index);
                                }
                            }

                            //
                            // Session has been created by the server.
                            //
                            if (x.this.sessionId == null &&
                                    "http://etherx.jabber.org/streams".equals(xmppParser.getNamespace("stream"))) {
                                // Only the first body that declares the stream namespace prefix
                                // sets the session. Later bodies never overwrite sessionId. The
                                // release is what wakes open.
                                synchronized (x.this.lock) {
                                    x.this.sessionId = newSessionId;
                                    x.this.authId = newAuthId;
                                    x.this.sessionSignal.release();
                                }
                            }

                        } else {
                            if (xmppParser.getName().equals("features")) {
                                parseFeatures();
                                // Notify the listeners while the SASL authentication has not succeeded yet.
                                if (!x.this.saslSucceeded) {
                                    // Listeners are notified only before SASL success. The
                                    // features that follow the stream restart therefore do not
                                    // notify them a second time.
                                    for (i connectionListener : (Collection<i>) x.l()) {
                                        connectionListener.a(x.this);
                                    }
                                }
                            } else if (xmppParser.getName().equals("challenge")) {
                                // The server is challenging the SASL authentication made by the client
                                String challengeData = xmppParser.nextText();
                                dispatchPacket(new SASLMechanism.Challenge(challengeData));

                                j().challengeReceived(challengeData);
                            } else if (xmppParser.getName().equals("failure")) {
                                // SASL authentication failed and the server has sent a failure stanza
                                SASLMechanism.Failure failure = org.jivesoftware.smack.e.b.e(xmppParser);
                                dispatchPacket(failure);

                                j().authenticationFailed(failure.getCondition());
                            } else if (xmppParser.getName().equals("success")) {
                                dispatchPacket(new SASLMechanism.Success(xmppParser.nextText()));

                                // This flag must be set before the restart, because the features
                                // that follow it are checked against it.
                                x.this.saslSucceeded = true;
                                j().authenticated();

                                // Restart the stream after a successful authentication.
                                StringBuilder builder = new StringBuilder();
                                // The stream restart is a raw body with xmpp:restart, not a
                                // stanza. It goes through sendRaw so that it is not wrapped and
                                // counted like one.
                                builder.append("<body");
                                String id = Packet.nextID();
                                builder.append(" rid='" + id + "'");
                                builder.append(" sid='" + x.this.sessionId + "'");
                                builder.append(" to='" + x.this.j.a() + "'");
                                builder.append(" xml:lang='en'");
                                builder.append(" xmpp:restart='true'");
                                builder.append(" xmlns='http://jabber.org/protocol/httpbind'");
                                builder.append(" xmlns:xmpp='urn:xmpp:xbosh'");
                                builder.append(" />");
                                sendRaw(builder.toString());
                            } else if (xmppParser.getName().equals("message")) {
                                // Only message, iq and presence add to receivedCount. This count
                                // is what sendAck reports as h.
                                x.this.receivedCount.getAndIncrement();
                                dispatchPacket(org.jivesoftware.smack.e.b.a(xmppParser));
                            } else if (xmppParser.getName().equals("iq")) {
                                x.this.receivedCount.getAndIncrement();
                                dispatchPacket(org.jivesoftware.smack.e.b.a(xmppParser, x.this));
                            } else if (xmppParser.getName().equals("presence")) {
                                x.this.receivedCount.getAndIncrement();
                                dispatchPacket(org.jivesoftware.smack.e.b.b(xmppParser));
                            } else if (xmppParser.getName().equals("a")) {
                                handleAck(xmppParser.getAttributeValue("", "id"));
                            } else if (xmppParser.getName().equals("r")) {
                                sendAck();
                            } else if (xmppParser.getName().equals("error")) {
                                // The exception leaves the parse loop through the catch below,
                                // which logs it and calls k().
                                throw new ab(org.jivesoftware.smack.e.b.f(xmppParser));
                            }
                        }
                    }
                    parserEvent = xmppParser.next();
                } while (parserEvent != XmlPullParser.END_DOCUMENT);
            } catch (Exception exception) {
                Log.e("WebSocketConnection", "onMessage: exception=" + exception);
                k();
            }
        }
    }
}
