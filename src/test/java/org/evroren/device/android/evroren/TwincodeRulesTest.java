/*
 * Checks that a DirectoryBase IQ written with getChildElementXML parses back through
 * TwincodeIqProvider with the same action, request id, attributes and nested property list. It
 * also checks that CachedTwincode and TwincodeInboundEntry blobs read back equal and
 * byte-identical. parse drives the provider the way Smack does and checks where it leaves the
 * parser. blob writes whichever of the two records it is given.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.StringProperty;
import org.evroren.device.android.evroren.property.XmlValue;
import org.evroren.device.android.evroren.storage.factory.TwincodeFactoryIq;
import org.evroren.device.android.evroren.storage.inbound.TwincodeInboundEntry;
import org.evroren.device.android.evroren.storage.inbound.TwincodeInboundIq;
import org.evroren.device.android.evroren.storage.outbound.CachedTwincode;
import org.evroren.device.android.evroren.storage.outbound.TwincodeOutboundIQ;
import org.evroren.device.android.evroren.twincode.TwincodeIq;
import org.evroren.device.android.evroren.twincode.TwincodeIqProvider;
import org.evroren.device.android.evroren.twincodeswitch.TwincodeSwitchPacket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the twincode jobs rest on: the XML of DirectoryBase and the blob forms of the records.
 */
@RunWith(RobolectricTestRunner.class)
public class TwincodeRulesTest {

    @Test
    public void directoryBaseXmlBothWays() throws Exception {
        UUID id = UUID.randomUUID();
        TwincodeOutboundIQ iq = new TwincodeOutboundIQ();
        iq.setRequestId(42);
        iq.setAction("evroren:twincode:outbound:invoke-twincode");
        iq.setAttribute("id", id);
        // Quotes, ampersand and angle brackets must be escaped on write and restored on parse, or
        // the round trip breaks.
        iq.setAttribute("action", "ring & <call> \"now\"");
        iq.setAttribute("modification-date", 7L);
        iq.setAttribute("deployed", true);
        // Written as a plain string but read back through getErrorCode, so the name must match an
        // ErrorCode constant.
        iq.setAttribute("code", "NOT_AUTHORIZED_OPERATION");
        ConfigElementList list = new ConfigElementList("attributes");
        list.addAttributes(Arrays.asList(new BaseService.StringAttribute("s", "a'b"), new BaseService.LongAttribute("n", -5),
                new BaseService.ValueAttribute("flag"), new BaseService.BitmapAttribute("avatar",
                        Bitmap.createBitmap(new int[] { Color.RED }, 1, 1, Bitmap.Config.ARGB_8888))));
        // A property with a null name must also come back with a null name, as checked for the
        // fifth value below.
        list.add(new StringProperty(null, "unnamed"));
        iq.addElement(list);

        // Parsing goes through the provider alone, so the class of the result depends only on the
        // XML.
        DirectoryBase parsed = parse(iq.getChildElementXML());
        assertTrue(parsed instanceof TwincodeOutboundIQ);
        assertEquals("evroren:twincode:outbound:invoke-twincode", parsed.getAction());
        assertEquals(42, parsed.getRequestId());
        assertEquals(id, parsed.getUUID("id"));
        assertEquals("ring & <call> \"now\"", parsed.getString("action"));
        assertEquals(7, parsed.getLong("modification-date"));
        assertTrue(parsed.getBoolean("deployed"));
        assertEquals(EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION, parsed.getErrorCode("code"));
        assertNull(parsed.getUUID("missing"));
        // The full reply's status (6) differs from the status of the short replies parsed in the
        // loop below (2).
        assertEquals(6, parsed.getStatus());

        List<XmlValue> values = ((ConfigElementList) parsed.getElement("attributes")).getElements();
        // The four attributes come first, in the order they were added, then the unnamed property.
        assertEquals(5, values.size());
        assertEquals("a'b", ((ConfigValue) values.get(0)).getStringValue());
        assertEquals(-5, ((ConfigValue) values.get(1)).getLong());
        // A ValueAttribute without a value parses back as an empty element that still keeps its
        // name.
        assertTrue(values.get(2).isEmpty());
        assertEquals("flag", values.get(2).getName());
        assertNotNull(((ConfigValue) values.get(3)).getBitmap());
        assertNull(values.get(4).getName());
        assertEquals("unnamed", ((ConfigValue) values.get(4)).getStringValue());

        // The service attribute picks the IQ class each service's listener accepts.
        String[] services = { "factory", "inbound", "switch" };
        // Indexed in step with services, so classes[i] is the class expected for services[i].
        Class<?>[] classes = { TwincodeFactoryIq.class, TwincodeInboundIq.class, TwincodeSwitchPacket.class };
        for (int i = 0; i < services.length; i++) {
            TwincodeIq reply = new TwincodeIq();
            reply.setService(services[i]);
            reply.setAttribute("id", id);
            reply.setAttribute("modification-date", 1L);
            // A reply carrying only id and modification-date still has to pick its class from the
            // service attribute.
            DirectoryBase shortReply = parse(reply.getChildElementXML());
            assertEquals(classes[i], shortReply.getClass());
            assertEquals(2, shortReply.getStatus());
        }
    }

    @Test
    public void recordBlobsReadBackEqual() throws Exception {
        UUID id = UUID.randomUUID();
        List attributes = Arrays.asList(new BaseService.StringAttribute("name", "alpha"), new BaseService.BitmapAttribute("avatar",
                Bitmap.createBitmap(new int[] { Color.RED }, 1, 1, Bitmap.Config.ARGB_8888)), new BaseService.LongAttribute("n", 7),
                new BaseService.ValueAttribute("flag"));

        // The third argument is the access time, which the blob does not keep.
        CachedTwincode cached = new CachedTwincode(id, 5, System.nanoTime(), attributes);
        byte[] blob = blob(cached, null);
        CachedTwincode read = CachedTwincode.read(new DataInputStream(new ByteArrayInputStream(blob)));
        assertEquals(cached, read);
        // The time comes back as 0, so the equality above cannot depend on it.
        assertEquals(0, read.getAccessTime());
        // Rewriting the record that was read gives exactly the same bytes.
        assertArrayEquals(blob, blob(read, null));
        // A blob cut to 20 bytes reads as null instead of throwing.
        assertNull(CachedTwincode.read(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(blob, 20)))));

        TwincodeInboundEntry entry = new TwincodeInboundEntry(id, 5, System.nanoTime(), attributes);
        blob = blob(null, entry);
        TwincodeInboundEntry readEntry = TwincodeInboundEntry.deserialize(new DataInputStream(new ByteArrayInputStream(blob)));
        assertEquals(entry, readEntry);
        // The refresh timestamp is not kept in the blob either; it reads back as 0.
        assertEquals(0, readEntry.getRefreshTimestamp());
        assertArrayEquals(blob, blob(null, readEntry));
        assertNull(TwincodeInboundEntry.deserialize(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(blob, 20)))));
    }

    /**
     * Exactly one argument is expected to be non-null; the CachedTwincode is written whenever it
     * is given.
     */
    private static byte[] blob(CachedTwincode twincode, TwincodeInboundEntry entry) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (twincode != null) {
            twincode.write(new DataOutputStream(out));
        } else {
            entry.serialize(new DataOutputStream(out));
        }
        return out.toByteArray();
    }

    /**
     * Parses as Smack does: the provider gets the parser on the start tag and leaves it on the end tag.
     */
    private static DirectoryBase parse(String xml) throws Exception {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        // With namespace processing on, getName returns the local name "twincode", which the
        // end-tag check relies on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        // Moves from START_DOCUMENT to the twincode start tag, where the provider expects to
        // begin.
        parser.next();
        DirectoryBase iq = (DirectoryBase) new TwincodeIqProvider().parseIQ(parser);
        // The provider must consume everything up to and including its own end tag, or Smack would
        // misread the next packet.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("twincode", parser.getName());
        return iq;
    }
}
