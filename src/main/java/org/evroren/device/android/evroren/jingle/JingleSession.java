/*
 * Holds one Jingle session's identity and media defaults, and builds and sends the stanzas for it
 * through the owning JingleSessionManager's connection. The constructor fills defaults for
 * anything missing, so every outgoing session-initiate carries a version, offers and frame limits.
 * Each send method creates a fresh JingleIq of type set with a new packet id, addressed from this
 * side to the peer. Only session-terminate also changes shared state, by removing the session from
 * the manager.
 */
package org.evroren.device.android.evroren.jingle;

import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JingleSession {

    //
    // Fields
    //

    private final String sid;
    private UUID uuid;
    private final String from;
    private final String to;
    private final String version;
    private final PeerConnectionService.Offer offer;
    private final PeerConnectionService.OfferToReceive offerToReceive;
    private final int maxReceivedFrameSize;
    private final int maxReceivedFrameRate;

    private JingleSessionManager manager;

    //
    // Methods
    //

    // getSid
    public
    String getSid() {

        return this.sid;
    }

    // getUuid
    public
    UUID getUuid() {

        return this.uuid;
    }

    // getTo
    public
    String getTo() {

        return this.to;
    }

    // getOffer
    public
    PeerConnectionService.Offer getOffer()
    {

        return this.offer;
    }

    //getOfferToReceive
    public
    PeerConnectionService.OfferToReceive getOfferToReceive()
    {

        return this.offerToReceive;
    }

    // JingleSession
    public
    JingleSession(JingleSessionManager manager, String sid, String from, String to, String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {

        super();

        this.manager = manager;

        this.sid = sid;
        try {
            // A sid in UUID text form gives the matching UUID. Any other sid, for example "abc",
            // makes fromString throw, and a random UUID is used instead, so uuid then has no link
            // to sid.
            this.uuid = UUID.fromString(sid);
        } catch (IllegalArgumentException ex) {
            this.uuid = UUID.randomUUID();
        }

        this.from = from;
        this.to = to;

        if (version == null)
            version = "1.0.0";
        this.version = version;

        // A null offer becomes a new object built with (true, true, false, false), and version
        // defaults to 1.0.0 the same way, matching the defaults in JingleSessionManager.processIq.
        if (offer == null)

            offer = new PeerConnectionService.Offer(true, true, false, false);

        this.offer = offer;

        if (offerToReceive == null)

            offerToReceive = new PeerConnectionService.OfferToReceive(true, true, false, false);

        this.offerToReceive = offerToReceive;

        // Zero marks an unset limit and is replaced by the service default; any other value is
        // kept, including Integer.MAX_VALUE from an unparseable element.
        if (maxReceivedFrameSize == 0)

            maxReceivedFrameSize = PeerConnectionService.DEFAULT_FRAME_SIZE;

        this.maxReceivedFrameSize = maxReceivedFrameSize;

        if (maxReceivedFrameRate == 0)

            maxReceivedFrameRate = PeerConnectionService.DEFAULT_FRAME_RATE;

        this.maxReceivedFrameRate = maxReceivedFrameRate;
    }

    // sendSessionInitiate
    public
    void sendSessionInitiate(String sdp)  {

        JingleIq iq = new JingleIq();
        iq.setPacketID(Packet.nextID());
        iq.setFrom(this.from);
        iq.setTo(this.to);
        iq.setType(IQ.Type.SET);

        iq.setAction("session-initiate");
        // The session-initiate carries the stored defaults, so it always includes offer and
        // offer-to-receive, and also both frame limits when video is requested.
        iq.setElement("sdp", sdp);
        iq.setSid(this.sid);
        iq.setElement("version", this.version);
        iq.setOffer(this.offer);
        iq.setOfferToReceive(this.offerToReceive);
        iq.setMaxReceivedFrameSize(this.maxReceivedFrameSize);
        iq.setMaxReceivedFrameRate(this.maxReceivedFrameRate);

        this.manager.getConnection().sendPacket(iq);
    }

    // sendSessionAccept
    public
    void sendSessionAccept(String sdp, String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {

        JingleIq iq = new JingleIq();
        iq.setPacketID(Packet.nextID());
        iq.setFrom(this.from);
        iq.setTo(this.to);
        iq.setType(IQ.Type.SET);
        iq.setAction("session-accept");
        iq.setElement("sdp", sdp);
        iq.setSid(this.sid);
        iq.setElement("version", version);
        // These are the caller's values, not the stored ones, so a null offer is simply left out
        // of the XML here.
        iq.setOffer(offer);
        iq.setOfferToReceive(offerToReceive);
        // The limits of the accepting side, not those received with the session-initiate.
        iq.setMaxReceivedFrameSize(maxReceivedFrameSize);
        iq.setMaxReceivedFrameRate(maxReceivedFrameRate);

        this.manager.getConnection().sendPacket(iq);
    }

    // sendSessionTerminate
    public
    void sendSessionTerminate(String reason) {

        JingleIq iq = new JingleIq();
        iq.setPacketID(Packet.nextID());
        iq.setFrom(this.from);
        iq.setTo(this.to);
        iq.setType(IQ.Type.SET);
        iq.setAction("session-terminate");
        // The reason string is written as an empty tag inside reason; for example, success gives
        // <reason><success/></reason>.
        iq.setElement("reason", reason);
        iq.setSid(this.sid);

        this.manager.getConnection().sendPacket(iq);

        // After removal, a later stanza with this sid no longer matches, and the manager would
        // create a new session for it.
        this.manager.removeSession(this);
    }

    // sendSessionUpdate
    public
    void sendSessionUpdate(String type, String sdp) {

        JingleIq iq = new JingleIq();
        iq.setPacketID(Packet.nextID());
        iq.setFrom(this.from);
        iq.setTo(this.to);
        iq.setType(IQ.Type.SET);
        iq.setAction("session-update");
        iq.setElement("sdp", sdp);
        iq.setElement("type", type);
        iq.setSid(this.sid);

        this.manager.getConnection().sendPacket(iq);
    }

    // sendTransportInfo
    public
    void sendTransportInfo(String id, int label, String candidate) {

        JingleIq iq = new JingleIq();
        iq.setPacketID(Packet.nextID());
        iq.setFrom(this.from);
        iq.setTo(this.to);
        iq.setType(IQ.Type.SET);
        iq.setAction("transport-info");
        iq.setElement("id", id);
        // The label is sent as decimal text, and the receiving manager parses it back with
        // Integer.parseInt.
        iq.setElement("label", Integer.toString(label));
        iq.setElement("candidate", candidate);
        iq.setSid(this.sid);

        this.manager.getConnection().sendPacket(iq);
    }
}
