/*
 * Holds an outbound twincode's id, modification date, access time and attributes, and writes it to
 * and reads it from a binary stream. write and read share one layout: 16 bytes of id, 8 of date
 * and a 4-byte count, then each attribute through AbstractService. The access time is kept in
 * memory only. It is set through the package-private setAccessTime, and a twincode that was read
 * starts at 0. Observers get a TwincodeCopy whose attribute list is copied at construction, and
 * equality uses only the id and date.
 */
package org.evroren.device.android.evroren.storage.outbound;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.TwincodeOutboundService;

/**
 * An outbound twincode as the service caches and stores it.
 */
public class CachedTwincode {

    private UUID uuid;
    private long modificationDate;
    /**
     * System.nanoTime() of the last access; neither serialized nor used in equality.
     */
    private volatile long accessTime;
    /**
     * Typed list; the constructor stores the caller's list without copying it.
     */
    private List<BaseService.Attribute> attributes;

    public CachedTwincode(UUID uuid, long modificationDate, long accessTime, List<BaseService.Attribute> attributes) {
        this.uuid = uuid;
        this.modificationDate = modificationDate;
        this.accessTime = accessTime;
        this.attributes = attributes;
    }

    public UUID getUuid() {

        return uuid;
    }

    public long getModificationDate() {

        return modificationDate;
    }

    public long getAccessTime() {

        return accessTime;
    }

    /**
     * Volatile field, so a time set here on one thread is seen by getAccessTime on another without
     * a lock.
     */
    void setAccessTime(long accessTime) {

        this.accessTime = accessTime;
    }

    /**
     * Layout: id high and low 64 bits, modification date, attribute count, attributes. Exceptions
     * are logged, not rethrown; false tells the caller the record was not written whole.
     */
    public boolean write(DataOutputStream out) {
        try {
            // A null uuid throws here before any byte is written; the catch reports false.
            out.writeLong(uuid.getMostSignificantBits());
            out.writeLong(uuid.getLeastSignificantBits());
            out.writeLong(modificationDate);
            // If the list is null or an attribute cannot be written, false comes back with the id
            // and date already in the stream.
            out.writeInt(attributes.size());
            for (BaseService.Attribute attribute : attributes) {
                AbstractService.serializeAttribute(attribute, out);
            }

            return true;
        } catch (Exception exception) {
            Log.e("CachedTwincode", "write exception=" + exception);
            return false;
        }
    }

    /**
     * Reads what write wrote, or returns null when it cannot. The access time is 0, so a loaded
     * twincode is stale.
     */
    public static CachedTwincode read(DataInputStream in) {
        try {
            // Arguments are evaluated left to right, so the first long read is the most
            // significant half, as write put it.
            UUID uuid = new UUID(in.readLong(), in.readLong());
            long modificationDate = in.readLong();
            int count = in.readInt();
            List<BaseService.Attribute> attributes = new ArrayList<BaseService.Attribute>();
            // A negative count skips the loop and gives an empty list; a stream that ends early
            // throws, which is logged and turned into null.
            for (int i = 0; i < count; i++) {
                attributes.add(AbstractService.deserializeAttribute(in));
            }

            return new CachedTwincode(uuid, modificationDate, 0, attributes);

        } catch (Exception exception) {
            Log.e("CachedTwincode", "read exception=" + exception);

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

        if ((object == null) || !(object instanceof CachedTwincode)) {

            return false;
        }

        CachedTwincode twincode = (CachedTwincode) object;

        // Two instances of one twincode with different modification dates are not equal, so a set
        // of this class keeps both.
        return twincode.uuid.equals(uuid) && twincode.modificationDate == modificationDate;
    }

    @Override
    public int hashCode() {

        int result = 17;
        result = 31 * result + uuid.hashCode();
        // Folds the date as Long.hashCode does: 0x0000000100000002 becomes 1 XOR 2 = 3.
        result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));
        return result;
    }

    /**
     * View handed to observers, with a shallow copy of the attribute list.
     */
    static class TwincodeCopy implements TwincodeOutboundService.TwincodeOutbound {

        private UUID id;
        private List attributes;

        public TwincodeCopy(CachedTwincode twincode) {
            id = twincode.uuid;
            // Copies the list so adds and removes on the cached twincode don't reach observers;
            // the attributes themselves stay shared.
            attributes = new ArrayList(twincode.attributes);
        }

        @Override
        public UUID getId() {

            return id;
        }

        @Override
        public TwincodeFacet getFacet() {

            return TwincodeFacet.OUTBOUND;
        }

        @Override
        public boolean isTwincodeFactory() {

            return false;
        }

        @Override
        public boolean isTwincodeInbound() {

            return false;
        }

        @Override
        public boolean isTwincodeOutbound() {

            return true;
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
            for (BaseService.Attribute attribute : (List<BaseService.Attribute>) attributes) {
                // The first match in list order wins; a null name throws on name.equals.
                if (name.equals(attribute.name)) {

                    return attribute.value;
                }
            }

            return null;
        }
    }
}
