/*
 * A received ping as an IQ whose child element, when written out, is the empty XEP-0199 ping
 * element.
 */
package org.evroren.device.android.evroren.xmpp.extensions.ping;

import org.jivesoftware.smack.packet.IQ;

/**
 * A ping request (XEP-0199) received from the server.
 */
public class IqPacket extends IQ {

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
