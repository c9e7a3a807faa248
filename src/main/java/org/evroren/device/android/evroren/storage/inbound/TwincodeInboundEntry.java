/*
 * Holds an inbound twincode's id, modification date and attributes, writes it to a binary stream
 * and reads it back. serialize and deserialize share one layout: 16 bytes of id, 8 of date and a
 * 4-byte count, so the fixed part is 28 bytes, followed by each attribute through AbstractService.
 * A loaded entry gets refresh timestamp 0, and only the package-private setRefreshTimestamp
 * changes it. equals and hashCode use only the id and date. Observers get a
 * TwincodeInboundSnapshot that carries a copy of the attribute list.
 */
package org.evroren.device.android.evroren.storage.inbound;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService.Attribute;
import org.evroren.device.android.evroren.TwincodeInboundService.TwincodeInbound;

/**
 * An inbound twincode as the service caches and stores it.
 */
public class TwincodeInboundEntry {

    private UUID id;
    private long modificationDate;
    /**
     * System.nanoTime() of the last refresh; neither serialized nor used in equality.
     */
    private volatile long refreshTimestamp;
    /**
     * Raw list of Attribute; the constructor stores the caller's list itself, so changes the
     * caller makes later show up in serialize.
     */
    private List attributes;

    public TwincodeInboundEntry(UUID id, long modificationDate, long refreshTimestamp, List attributes) {
        this.id = id;
        this.modificationDate = modificationDate;
        this.refreshTimestamp = refreshTimestamp;
        this.attributes = attributes;
    }

    public UUID getId() {

        return id;
    }

    public long getModificationDate() {

        return modificationDate;
    }

    public long getRefreshTimestamp() {

        return refreshTimestamp;
    }

    void setRefreshTimestamp(long refreshTimestamp) {

        this.refreshTimestamp = refreshTimestamp;
    }

    /**
     * Layout: id high and low 64 bits, modification date, attribute count, attributes. Exceptions
     * are logged, not rethrown; false tells the caller the record was not written whole.
     */
    public boolean serialize(DataOutputStream out) {
        try {
            // A null id throws here before anything is written, and the catch turns it into false.
            out.writeLong(id.getMostSignificantBits());
            out.writeLong(id.getLeastSignificantBits());
            out.writeLong(modificationDate);
            // A failure at the count or at any attribute returns false with the earlier bytes
            // already in the stream.
            out.writeInt(attributes.size());
            for (Attribute attribute : (List<Attribute>) attributes) {
                AbstractService.serializeAttribute(attribute, out);
            }

            return true;
        } catch (Exception exception) {
            Log.e("TwincodeInboundEntry", "serialize exception=" + exception);
            return false;
        }
    }

    /**
     * Reads what serialize wrote, or returns null when it cannot. The refresh timestamp is 0, so a
     * loaded entry is stale.
     */
    public static TwincodeInboundEntry deserialize(DataInputStream in) {
        try {
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half, matching the write order.
            UUID id = new UUID(in.readLong(), in.readLong());
            long modificationDate = in.readLong();
            int count = in.readInt();
            List attributes = new ArrayList();
            // A negative count read from a damaged stream skips the loop and gives an empty list.
            // A stream that ends early throws, which is logged and gives null.
            for (int i = 0; i < count; i++) {
                attributes.add(AbstractService.deserializeAttribute(in));
            }

            return new TwincodeInboundEntry(id, modificationDate, 0, attributes);

        } catch (Exception exception) {
            Log.e("TwincodeInboundEntry", "deserialize exception=" + exception);

            return null;
        }
    }

    /**
     * Identity is the id plus the modification date.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {

            return true;
        }

        if ((object == null) || !(object instanceof TwincodeInboundEntry)) {

            return false;
        }

        TwincodeInboundEntry entry = (TwincodeInboundEntry) object;

        // Only the other entry's id is dereferenced here, so it must be non-null.
        return entry.id.equals(id) && entry.modificationDate == modificationDate;
    }

    @Override
    public int hashCode() {

        int result = 17;
        result = 31 * result + id.hashCode();
        // Same 64-to-32-bit fold as Long.hashCode: date 0x0000000100000002 yields 1 XOR 2 = 3,
        // added to 31 times the id part.
        result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));
        return result;
    }

    /**
     * View handed to observers, with a shallow copy of the attribute list.
     */
    static class TwincodeInboundSnapshot implements TwincodeInbound {

        private UUID id;
        private List attributes;

        public TwincodeInboundSnapshot(TwincodeInboundEntry entry) {
            id = entry.id;
            // Copying keeps the snapshot's list fixed when the entry's list changes; the Attribute
            // objects are still shared.
            attributes = new ArrayList(entry.attributes);
        }

        @Override
        public UUID getId() {

            return id;
        }

        @Override
        public TwincodeFacet getFacet() {

            return TwincodeFacet.INBOUND;
        }

        @Override
        public boolean isTwincodeFactory() {

            return false;
        }

        @Override
        public boolean isTwincodeInbound() {

            return true;
        }

        @Override
        public boolean isTwincodeOutbound() {

            return false;
        }

        @Override
        public boolean isTwincodeSwitch() {

            return false;
        }

        @Override
        public List getAttributes() {

            return attributes;
        }

        /**
         * Returns the value of the first attribute with this name, or null.
         */
        @Override
        public Object getAttribute(String name) {
            for (Attribute attribute : (List<Attribute>) attributes) {
                // Scans in list order, so when names repeat the earliest attribute wins; a null
                // name throws.
                if (name.equals(attribute.name)) {

                    return attribute.value;
                }
            }

            return null;
        }
    }
}
