/*
 * Tracks Jingle sessions by sid and routes incoming JingleIq packets on a Smack connection to
 * them. start registers a packet listener. For each JingleIq with a sid, the listener finds or
 * creates the session, acknowledges the IQ, fills defaults and calls the single
 * JingleSessionListener for the action. Sessions leave the table on an incoming terminate or when
 * sendSessionTerminate is called, so removal is shared with JingleSession. setListener must be
 * called before start, because processIq calls the listener without a null check.
 */
package org.evroren.device.android.evroren.jingle;

import java.util.Hashtable;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JingleSessionManager {

    //
    // Fields
    //

    private PacketFilter packetFilter;

    private PacketListener packetListener;

    /**
     * Keyed by sid; as a Hashtable, each put and remove is synchronized, whether it comes from the
     * packet thread or from callers.
     */
    private Map sessions = new Hashtable();

    private Connection connection;

    private JingleSessionListener listener;

    //
    // Methods
    //

    // getConnection
    public
    Connection getConnection() {

        return this.connection;
    }

    // setListener
    public
    void  setListener(JingleSessionListener listener) {

        this.listener = listener;
    }

    // JingleSessionManager
    public
    JingleSessionManager (Connection connection) {

        this.connection = connection;

        this.packetFilter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {

                return  (packet instanceof JingleIq);
            }
        };

        this.packetListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {

                JingleIq iq = (JingleIq)packet;

                String sid = iq.getSid();
                // Stanzas without a sid are dropped without an acknowledgement.
                if (sid != null) {
                    JingleSession session = (JingleSession)(sessions.get(sid));

                    // Any action with an unknown sid creates a session, not only session-initiate.
                    // The addresses are swapped so that the new session sends from the local jid
                    // to the peer.
                    if (session == null) {
                        // iq.getTo() is the local jid
                        // iq.getFrom() is the peer jid
                        createSession(iq.getTo(), iq.getFrom(), sid, iq.getVersion(), iq.getOffer(), iq.getOfferToReceive(), iq.getMaxReceivedFrameSize(), iq.getMaxReceivedFrameRate());
                        session = (JingleSession)(sessions.get(sid));
                    }

                    processIq(session, iq);
                }
            }
        };
    }

    // start
    public
    void start() {

        this.connection.addPacketListener(packetListener, packetFilter);
    }

    // stop
    public
    void stop() {

        this.connection.removePacketListener(packetListener);
    }

    public
    JingleSession createSession(String from, String to, String sid, String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {
        JingleSession session = new JingleSession(this, sid, from, to, version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);
        sessions.put(session.getSid(), session);

        return session;
    }

    public
    void removeSession(JingleSession session) {

        sessions.remove(session.getSid());
    }

    /**
     * The result IQ is sent before the listener runs, so the peer is acknowledged even if the
     * callback throws.
     */
    public
    void processIq(JingleSession session, JingleIq iq) {

        // ack
        this.getConnection().sendPacket(IQ.createResultIQ(iq));

        String action = iq.getAction();

        String version = iq.getVersion();
        if (version == null) version = "1.0.0";

        PeerConnectionService.Offer offer = iq.getOffer();
        if (offer == null) offer = new PeerConnectionService.Offer(true, true, false, false);

        PeerConnectionService.OfferToReceive offerToReceive = iq.getOfferToReceive();
        if (offerToReceive == null) offerToReceive = new PeerConnectionService.OfferToReceive(true, true, false, false);

        int maxReceivedFrameSize = iq.getMaxReceivedFrameSize();
        // Same defaults as the JingleSession constructor: an absent frame element leaves zero in
        // the IQ, and that zero becomes the service default here.
        if (maxReceivedFrameSize == 0) maxReceivedFrameSize = PeerConnectionService.DEFAULT_FRAME_SIZE;

        int maxReceivedFrameRate = iq.getMaxReceivedFrameRate();
        if (maxReceivedFrameRate == 0) maxReceivedFrameRate = PeerConnectionService.DEFAULT_FRAME_RATE;

        // Unknown actions are ignored after the acknowledgement. For transport-info, the label
        // must be decimal text, as sendTransportInfo writes it; otherwise Integer.parseInt throws
        // NumberFormatException.
        if ("session-initiate".equals(action))
            this.listener.onSessionInitiate(session, iq.getElementText("sdp"), version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);

        else if ("session-accept".equals(action))
            this.listener.onSessionAccept(session, iq.getElementText("sdp"), version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);

        else if ("session-update".equals(action))
            this.listener.onSessionUpdate(session, iq.getElementText("type"), iq.getElementText("sdp"));

        else if ("session-terminate".equals(action)) {
            this.listener.onSessionTerminate(session, iq.getElementText("reason"));
            // The session is removed after the callback, so it is still registered while
            // onSessionTerminate runs.
            this.sessions.remove(session.getSid());

        } else if ("transport-info".equals(action))
            this.listener.onTransportInfo(session, iq.getElementText("id"), Integer.parseInt(iq.getElementText("label")), iq.getElementText("candidate"));
    }
}
