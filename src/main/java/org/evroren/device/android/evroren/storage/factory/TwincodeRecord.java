/*
 * Holds a factory twincode's id, modification date and the ids of its inbound, outbound and switch
 * twincodes, and writes them to a DataOutputStream in a fixed binary layout. Equality and hashing
 * use only the id and modification date, so two records of one twincode with different
 * modification dates are different. Observers get a TwincodeSnapshot instead of the record. The
 * snapshot copies the attribute list when it is made, but the attribute objects themselves are
 * shared. The refresh timestamp changes only through the package-private setter and is not part of
 * the stored form.
 */
package org.evroren.device.android.evroren.storage.factory;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService.Attribute;
import org.evroren.device.android.evroren.TwincodeFactoryService.TwincodeFactory;

/**
 * A factory twincode, with the ids of the inbound, outbound and switch twincodes it made.
 */
public class TwincodeRecord {

    private UUID id;
    private long modificationDate;
    /**
     * System.nanoTime() of the last refresh; neither serialized nor used in equality.
     */
    private volatile long refreshTimestamp;
    private UUID twincodeInboundId;
    private UUID twincodeOutboundId;
    private UUID twincodeSwitchId;
    /**
     * Raw list whose elements serialize and TwincodeSnapshot.getAttribute cast to Attribute; the
     * constructor keeps the caller's list without copying it.
     */
    private List attributes;

    public TwincodeRecord(UUID id, long modificationDate, long refreshTimestamp, UUID twincodeInboundId, UUID twincodeOutboundId, UUID twincodeSwitchId, List attributes) {
        this.id = id;
        this.modificationDate = modificationDate;
        this.refreshTimestamp = refreshTimestamp;
        this.twincodeInboundId = twincodeInboundId;
        this.twincodeOutboundId = twincodeOutboundId;
        this.twincodeSwitchId = twincodeSwitchId;
        this.attributes = attributes;
    }

    public UUID getUuid() {

        return id;
    }

    public long getModificationDate() {

        return modificationDate;
    }

    /**
     * Package-private, so only code in this package moves the refresh time; the field is volatile,
     * so the new value is visible to other threads without a lock.
     */
    void setRefreshTimestamp(long refreshTimestamp) {

        this.refreshTimestamp = refreshTimestamp;
    }

    /**
     * Layout: id, modification date, inbound, outbound and switch ids (a null id as two zero
     * longs), attribute count, attributes. Exceptions are logged, not rethrown; false tells the
     * caller the record was not written whole.
     */
    public boolean serialize(DataOutputStream out) {
        try {
            writeUUID(out, id);
            out.writeLong(modificationDate);
            writeUUID(out, twincodeInboundId);
            writeUUID(out, twincodeOutboundId);
            writeUUID(out, twincodeSwitchId);
            // The count goes before the attributes so a reader knows how many to read. A null list
            // throws here; the exception is caught and false is returned, with the ids and date
            // already written left in the stream.
            out.writeInt(attributes.size());
            for (Attribute attribute : (List<Attribute>) attributes) {
                AbstractService.serializeAttribute(attribute, out);
            }

            return true;
        } catch (Exception exception) {
            Log.e("TwincodeRecord", "serialize exception=" + exception);
            return false;
        }
    }

    /**
     * Always writes 16 bytes, most significant half first, so the layout keeps a fixed length
     * whichever ids are null. A null id and a UUID whose two halves are zero produce the same
     * bytes.
     */
    private static void writeUUID(DataOutputStream out, UUID uuid) throws IOException {
        if (uuid != null) {
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
        } else {
            out.writeLong(0);
            out.writeLong(0);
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

        if ((object == null) || !(object instanceof TwincodeRecord)) {

            return false;
        }

        TwincodeRecord twincodeRecord = (TwincodeRecord) object;

        // The other record's id is dereferenced, so records compared here are expected to have a
        // non-null id.
        return twincodeRecord.id.equals(id) && twincodeRecord.modificationDate == modificationDate;
    }

    @Override
    public int hashCode() {

        int result = 17;
        result = 31 * result + id.hashCode();
        // Folds the 64-bit date into 32 bits: for 0x0000000100000002 the high half 1 XOR the low
        // half 2 gives 3.
        result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));
        return result;
    }

    /**
     * View handed to observers, with a shallow copy of the attribute list.
     */
    static class TwincodeSnapshot implements TwincodeFactory {

        private UUID id;
        private List attributes;

        public TwincodeSnapshot(TwincodeRecord twincodeRecord) {
            id = twincodeRecord.id;
            // A new ArrayList, so later adds or removes on the record's list don't show up in the
            // snapshot; a null list throws here.
            attributes = new ArrayList(twincodeRecord.attributes);
        }

        @Override
        public UUID getId() {

            return id;
        }

        @Override
        public TwincodeFacet getFacet() {

            return TwincodeFacet.FACTORY;
        }

        @Override
        public boolean isTwincodeFactory() {

            return true;
        }

        @Override
        public boolean isTwincodeInbound() {

            return false;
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
                // Calling name.equals means a null name throws, while attributes whose name is
                // null are simply skipped.
                if (name.equals(attribute.name)) {

                    return attribute.value;
                }
            }

            return null;
        }
    }
}
