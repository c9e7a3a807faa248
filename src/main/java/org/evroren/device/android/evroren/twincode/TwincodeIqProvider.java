/*
 * Parses incoming "twincode" IQs in namespace "urn:xmpp:evroren:twincode:1", choosing the packet
 * class from the element's "service" attribute and letting that packet read the rest. A single
 * instance is registered with Smack's ProviderManager, and registration happens at most once per
 * process.
 */
package org.evroren.device.android.evroren.twincode;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.evroren.device.android.evroren.DirectoryBase;
import org.evroren.device.android.evroren.storage.factory.TwincodeFactoryIq;
import org.evroren.device.android.evroren.storage.inbound.TwincodeInboundIq;
import org.evroren.device.android.evroren.storage.outbound.TwincodeOutboundIQ;
import org.evroren.device.android.evroren.twincodeswitch.TwincodeSwitchPacket;
import org.xmlpull.v1.XmlPullParser;

/**
 * The Twincode IQ provider.
 *
 */
public class TwincodeIqProvider implements IQProvider {

    /**
     * Guards the check and creation of instance so that concurrent register calls add the provider
     * only once.
     */
    static Object LOCK = new Object();

    static TwincodeIqProvider instance = null;

    /**
     * Later calls find instance set and return without touching the ProviderManager.
     */
    public static void register() {

        synchronized(LOCK) {
            if (instance == null) {
                instance = new TwincodeIqProvider();
                ProviderManager.getInstance().addIQProvider("twincode", "urn:xmpp:evroren:twincode:1", instance);
            }
        }
    }

    public TwincodeIqProvider() {
    }

    @Override
    public IQ parseIQ(XmlPullParser parser) {
        DirectoryBase iq = null;

        // The attribute is read with an empty namespace, so only an unprefixed "service" attribute
        // on the current element is seen.
        String service = parser.getAttributeValue("", "service");
        // Values compare case-sensitively; for example "Inbound" matches no branch.
        if ("factory".equals(service)) {
            iq = new TwincodeFactoryIq();

        } else if ("inbound".equals(service)) {
            iq = new TwincodeInboundIq();

        } else if ("outbound".equals(service)) {
            iq = new TwincodeOutboundIQ();

        } else if ("switch".equals(service)) {
            iq = new TwincodeSwitchPacket();
        }

        // When the service is missing or unknown no parsing is done, and null is returned to
        // Smack.
        if (iq != null) {
            iq.parse(parser);
        }

        return iq;
    }


}
