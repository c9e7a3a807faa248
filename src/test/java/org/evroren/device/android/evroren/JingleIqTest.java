/*
 * Round-trips Jingle IQs: wire writes an IQ's child element as XML and parses it back with
 * JingleIqProvider, and the tests compare the fields before and after. One test walks every
 * TerminateReason through its string form in a reason element. The other sends a session-initiate
 * with sid, version, SDP text, offer flags and frame limits.
 */
package org.evroren.device.android.evroren;

import android.util.Xml;

import java.io.StringReader;

import org.evroren.device.android.evroren.jingle.JingleIq;
import org.evroren.device.android.evroren.jingle.JingleIqProvider;
import org.evroren.device.android.evroren.peer.CallConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Jingle IQ both ways: what JingleIq writes, JingleIqProvider reads back as it came.
 */
@RunWith(RobolectricTestRunner.class)
public class JingleIqTest {

    private static JingleIq wire(JingleIq iq) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Set before setInput, because XmlPullParser features must be set before parsing starts.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(iq.getChildElementXML()));
        // Moves from the document start to the root element, where parseIQ is handed the parser.
        parser.nextTag();
        return (JingleIq) new JingleIqProvider().parseIQ(parser);
    }

    @Test
    public void everyTerminateReasonReachesThePeer() throws Exception {
        for (PeerConnectionService.TerminateReason reason : PeerConnectionService.TerminateReason.values()) {
            JingleIq iq = new JingleIq();
            iq.setAction("session-terminate");
            // terminateReasonToString and parseTerminateReason must undo each other for every enum
            // value, or the peer would read a different reason.
            iq.setElement("reason", CallConnection.terminateReasonToString(reason));
            assertEquals(reason, CallConnection.parseTerminateReason(wire(iq).getElementText("reason")));
        }
    }

    @Test
    public void sessionInitiateWithVideoReachesThePeer() throws Exception {
        JingleIq iq = new JingleIq();
        iq.setAction("session-initiate");
        iq.setSid("011ab253-9d3c-4c8e-9f4e-5a2b7c1d0e6f");
        iq.setElement("version", "1.2.3");
        // The SDP holds newlines, '&', '<' and double quotes, so it only comes back equal if the
        // writer's escaping and the parser's unescaping match and the line breaks survive.
        iq.setElement("sdp", "v=0\na=fmtp:111 minptime=10&useinbandfec=1 <\"x\">\n");
        // Flags run audio, video, text, files, so this offer is video and files; the asserts below
        // check each flag.
        iq.setOffer(new PeerConnectionService.Offer(false, true, false, true));
        iq.setOfferToReceive(new PeerConnectionService.OfferToReceive(true, true, false, false));
        // 1280 * 720 = 921600 pixels, written and read back as one int.
        iq.setMaxReceivedFrameSize(1280 * 720);
        iq.setMaxReceivedFrameRate(15);

        JingleIq parsed = wire(iq);
        assertEquals("session-initiate", parsed.getAction());
        assertEquals("011ab253-9d3c-4c8e-9f4e-5a2b7c1d0e6f", parsed.getSid());
        assertEquals("1.2.3", parsed.getVersion());
        assertEquals("v=0\na=fmtp:111 minptime=10&useinbandfec=1 <\"x\">\n", parsed.getElementText("sdp"));
        assertFalse(parsed.getOffer().audio);
        assertTrue(parsed.getOffer().video);
        assertFalse(parsed.getOffer().text);
        assertTrue(parsed.getOffer().files);
        assertTrue(parsed.getOfferToReceive().audio);
        assertTrue(parsed.getOfferToReceive().video);
        assertFalse(parsed.getOfferToReceive().files);
        assertEquals(1280 * 720, parsed.getMaxReceivedFrameSize());
        assertEquals(15, parsed.getMaxReceivedFrameRate());
    }
}
