/*
 * Builds the reply to a received IQ request: a result that reuses the request's packet id, so the
 * sender can match the reply to its request.
 */
package org.evroren.device.android.evroren.xmpp.extensions.ping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * The answer to a request: an empty result with the id of the request. The caller sets the
 * addresses.
 */
public class ForwardedIqPacket extends IQ {

    public ForwardedIqPacket(Packet request) {
        setPacketID(request.getPacketID());
        setType(IQ.Type.RESULT);
    }

    @Override
    public String getChildElementXML() {
        // Null means the result carries no child element.
        return null;
    }
}
