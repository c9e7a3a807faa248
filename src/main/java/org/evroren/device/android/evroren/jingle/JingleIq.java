/*
 * Models one Jingle IQ stanza and turns it into XML. The stanza carries the action and sid
 * attributes, free-form text children, media offer flags and receive frame limits. Senders fill it
 * through setters, and Smack calls getChildElementXML when the packet is written. JingleIqProvider
 * fills the same setters when such a stanza is parsed. Text children share one map keyed by
 * element name, while offer, offer-to-receive and the two frame limits have their own fields and
 * their own serialization rules.
 */
package org.evroren.device.android.evroren.jingle;

import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.packet.IQ;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JingleIq extends IQ {

    //
    // Fields
    //

    private String action;
    private String sid;
    /**
     * Zero when never set or when no frame element was parsed; receivers treat zero as absent and
     * substitute a default.
     */
    private int maxReceivedFrameSize;
    private int maxReceivedFrameRate;
    /**
     * Text children keyed by element name, such as sdp, version or reason; the values are Strings
     * even though the map is raw. Because this is a HashMap, its iteration order, not insertion
     * order, decides the order of the children in the XML.
     */
    private HashMap elements  = new HashMap();
    private PeerConnectionService.Offer offer;
    private PeerConnectionService.OfferToReceive offerToReceive;

    //
    // Methods
    //

    // getAction
    public String getAction() {

        return this.action;
    }

    // setAction
    public void setAction(String action) {

        this.action = action;
    }

    // getSid
    public String getSid() {

        return this.sid;
    }

    // setSid
    public void setSid(String sid) {

        this.sid = sid;
    }

    // getVersion
    public String getVersion() {

        // Version travels as an ordinary text child, so it is read from the element map; it is
        // null when no version element was set or parsed.
        return (String) this.getElement("version");
    }

    // setOffer
    public void setOffer(PeerConnectionService.Offer offer) {

        this.offer = offer;
    }

    // getOffer
    public PeerConnectionService.Offer getOffer() {

        return offer;
    }

    // setOfferToReceive
    public void setOfferToReceive(PeerConnectionService.OfferToReceive offerToReceive) {

        this.offerToReceive = offerToReceive;
    }

    // getOfferToReceive
    public PeerConnectionService.OfferToReceive getOfferToReceive() {

        return this.offerToReceive;
    }

    // setMaxReceivedFrameSize
    public void setMaxReceivedFrameSize(int maxReceivedFrameSize) {

        this.maxReceivedFrameSize = maxReceivedFrameSize;
    }

    // getMaxReceivedFrameSize
    public int getMaxReceivedFrameSize() {

        return this.maxReceivedFrameSize;
    }

    // setMaxReceivedFrameRate
    public void setMaxReceivedFrameRate(int maxReceivedFrameRate) {

        this.maxReceivedFrameRate = maxReceivedFrameRate;
    }

    // getMaxReceivedFrameRate
    public int getMaxReceivedFrameRate() {

        return this.maxReceivedFrameRate;
    }

    // getElement
    public Object getElement(String key) {

        return this.elements.get(key);
    }

    // getElementText
    public String getElementText(String key) {

        return (String)this.elements.get(key);
    }

    // setElement
    public void setElement(String key, String text) {

        this.elements.put(key,  text);
    }

    // escape XML special characters in text and attribute values
    private static String escape(String text) {

        if (text == null) return null;
        // The ampersand must be replaced first, otherwise the entities added by the later
        // replacements would be escaped again; for example a<b&c becomes a&lt;b&amp;c. Double
        // quotes are escaped because attribute values are written inside double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // getChildElementXML
    @Override
    public String getChildElementXML()
    {

        // Builds the jingle payload by hand; for example, action session-terminate, sid abc and
        // reason success give <jingle xmlns="urn:xmpp:jingle:1" action="session-terminate"
        // sid="abc" ><reason><success/></reason></jingle>.
        StringBuilder result = new StringBuilder();

        result.append("<jingle xmlns=\"urn:xmpp:jingle:1\" ");

        // Each attribute is left out entirely when null and is followed by a space when present,
        // so the opening tag always ends with a space before the closing bracket.
        if (this.action != null) {
            result.append("action=\"");
            result.append(escape(this.action));
            result.append("\" ");
        }

        if (this.sid != null) {
            result.append("sid=\"");
            result.append(escape(this.sid));
            result.append("\" ");
        }

        result.append(">");

        // candidate, id, label, sdp, type, version and reason elements
        Iterator keys = this.elements.keySet().iterator();
        while (keys.hasNext()) {
            result.append("<");
            String name = (String) keys.next();
            result.append(name);
            result.append(">");
            String value = (String) this.elements.get(name);

            boolean isReason = "reason".equals(name);

            /*
             * reason is typically not a single-tag element, e.g.
             *
             * <reason><success/></reason>
             */

            if (isReason) result.append("<");

            // A reason value becomes a tag name rather than text, so it is written unescaped
            // between the < and /> added around it.
            result.append(isReason ? value : escape(value));

            // close the reason element
            if (isReason) result.append("/>");  // end <success/>

            result.append("</");
            result.append(name);
            result.append(">");
        }

        // offer element
        if (this.offer != null) {
            String name = "offer";

            result.append("<");
            result.append(name);
            result.append(">");

            // Each true flag becomes an empty child element; with all flags false an empty offer
            // element is still written, and the provider reads that back as an all-false offer.
            if (this.offer.audio) {
                result.append("<audio/>");
            }

            if (this.offer.video) {
                result.append("<video/>");
            }

            if (this.offer.text) {
                result.append("<text/>");
            }

            if (this.offer.files) {
                result.append("<files/>");
            }

            result.append("</");
            result.append(name);
            result.append(">");
        }

        // offer-to-receive element
        if (this.offerToReceive != null) {
            String name = "offer-to-receive";

            result.append("<");
            result.append(name);
            result.append(">");

            if (this.offerToReceive.audio) {
                result.append("<audio/>");
            }

            if (this.offerToReceive.video) {
                result.append("<video/>");
            }

            if (this.offerToReceive.text) {
                result.append("<text/>");
            }

            if (this.offerToReceive.files) {
                result.append("<files/>");
            }

            result.append("</");
            result.append(name);
            result.append(">");
        }

        // max-received-frame-size / max-received-frame-rate element
        if ((this.offerToReceive != null) && this.offerToReceive.video) {
            // Frame limits are written only when the receiver asks for video; otherwise they are
            // left out and the reading side sees zero.
            String name = "max-received-frame-size";

            result.append("<");
            result.append(name);
            result.append(">");

            result.append(Integer.toString(this.maxReceivedFrameSize));

            result.append("</");
            result.append(name);
            result.append(">");

            // max-received-frame-rate element
            name = "max-received-frame-rate";

            result.append("<");
            result.append(name);
            result.append(">");

            result.append(Integer.toString(this.maxReceivedFrameRate));

            result.append("</");
            result.append(name);
            result.append(">");
        }

        result.append("</jingle>");

        return result.toString();
    }
}
