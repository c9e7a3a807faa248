/*
 * Turns a parsed ping child element into an IqPacket.
 */
package org.evroren.device.android.evroren.xmpp.extensions.ping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the ping request of the server (XEP-0199, ping/urn:xmpp:ping).
 */
public class PingProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // The ping element carries no data, so nothing is read from the parser and a new empty
        // IqPacket is returned every time.
        return new IqPacket();
    }
}
