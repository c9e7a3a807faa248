/*
 * Holds one switch record (a UUID, a modification date, a time stamp set by the service, and a raw
 * list of attributes) and writes it in a fixed binary form for storage. Two records are equal when
 * id and modification date match; the service uses this to tell a new copy from one it already
 * has. The nested snapshot copies the id, the date and the attribute list into a separate object
 * that is handed to observers.
 */
package org.evroren.device.android.evroren.twincodeswitch;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService.Attribute;
import org.evroren.device.android.evroren.Twincode.TwincodeFacet;
import org.evroren.device.android.evroren.TwincodeSwitchService.SwitchTwincode;

//
// Class that represents a twincode switch
//

/**
 * The Twincode Switch that is used by the TwincodeSwitchService
 */
public class TwincodeSwitch {

    /**
     * Together with modificationDate this is the record's identity in equals and hashCode, and it
     * is the storage key.
     */
    private UUID id;
    private long modificationDate;

    /**
     * Volatile because the service writes it through setTimeStamp under its own lock, while
     * toString reads it without any lock. It is left out of equals, hashCode and serialize.
     */
    private volatile long timeStamp;
    /**
     * Raw list whose elements are expected to be Attribute instances; each loop below casts on
     * use.
     */
    private List attributes;

    public TwincodeSwitch(UUID id, long modificationDate, long timeStamp, List attributes) {
        this.id = id;
        this.modificationDate = modificationDate;
        this.timeStamp = timeStamp;
        this.attributes = attributes;
    }

    public UUID getId() {

        return id;
    }

    public long getModificationDate() {

        return modificationDate;
    }

    /**
     * Package-private so only the service can mark a cached record as fresh.
     */
    void setTimeStamp(long timeStamp) {

        this.timeStamp = timeStamp;
    }

    /**
     * Binary layout: id high 64 bits, id low 64 bits, modification date, a 4-byte attribute count,
     * then each attribute. Any exception is logged and not rethrown; false tells the caller the
     * record was not written whole.
     */
    public boolean serialize(DataOutputStream binaryEncoder) {
        try {
            binaryEncoder.writeLong(id.getMostSignificantBits());
            binaryEncoder.writeLong(id.getLeastSignificantBits());
            binaryEncoder.writeLong(modificationDate);
            binaryEncoder.writeInt(attributes.size());
            // An element that is not an Attribute throws ClassCastException here, which the catch
            // turns into a false result.
            for (Attribute attribute : (List<Attribute>) attributes) {
                AbstractService.serializeAttribute(attribute, binaryEncoder);
            }

            return true;
        } catch (Exception exception) {
            Log.e("TwincodeSwitchImpl", "serialize exception=" + exception);
            return false;
        }
    }

    //
    // Override Object methods
    //

    /**
     * Identity is the id plus the modification date.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {

            return true;
        }

        if ((object == null) || !(object instanceof TwincodeSwitch)) {

            return false;
        }

        TwincodeSwitch twincodeSwitch = (TwincodeSwitch) object;

        // Time stamp and attributes are ignored, so two copies with the same id and date compare
        // equal even if their attributes differ.
        return twincodeSwitch.id.equals(id) && twincodeSwitch.modificationDate == modificationDate;
    }

    @Override
    public int hashCode() {

        int result = 17;
        result = 31 * result + id.hashCode();
        // Folds the 64-bit date into 32 bits by XORing its halves. For example, 0x0000000100000002
        // XOR 0x1 gives 0x0000000100000003, and the int cast keeps 3.
        result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));
        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("TwincodeSwitch");
        stringBuilder.append("\n");
        stringBuilder.append(" id:               ");
        stringBuilder.append(id);
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate: ");
        stringBuilder.append(modificationDate);
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:        ");
        stringBuilder.append(timeStamp);
        stringBuilder.append("\n");
        stringBuilder.append(" attributes:");
        stringBuilder.append("\n");

        for (Attribute attribute : (List<Attribute>) attributes) {
            stringBuilder.append("  ");
            stringBuilder.append(attribute.name);
            stringBuilder.append(" ");
            // Bitmap values print as "-" instead of their object text.
            if (attribute.value instanceof Bitmap) {
                stringBuilder.append("-");

            } else {
                stringBuilder.append(attribute.value);
            }
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Observer-facing view built from a record. It reports the SWITCH facet and answers true only
     * to isTwincodeSwitch.
     */
    static class TwincodeSwitchSnapshot implements SwitchTwincode {

        private UUID id;
        private long modificationDate;
        private List attributes;

        public TwincodeSwitchSnapshot(TwincodeSwitch twincodeSwitch) {
            id = twincodeSwitch.id;
            modificationDate = twincodeSwitch.modificationDate;
            // ArrayList's copy constructor copies the list but not the attribute objects. Adding
            // or removing entries on the record afterwards does not change the snapshot, but the
            // attributes themselves are shared.
            attributes = new ArrayList(twincodeSwitch.attributes);
        }

        //
        // Interface: Twincode
        //

        @Override
        public UUID getId() {

            return id;
        }

        @Override
        public TwincodeFacet getFacet() {

            return TwincodeFacet.SWITCH;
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

            return false;
        }

        @Override
        public boolean isTwincodeSwitch() {

            return true;
        }

        //
        // Interface: SwitchTwincode
        //

        @Override
        public List getAttributes() {

            return attributes;
        }

        @Override
        public Object getAttribute(String name) {
            // Linear search that returns the first name match, or null when there is none, so a
            // stored null value looks the same as a missing one. The name must be non-null because
            // name.equals is called.
            for (Attribute attribute : (List<Attribute>) attributes) {
                if (name.equals(attribute.name)) {

                    return attribute.value;
                }
            }

            return null;
        }

        //
        // Override Object methods
        //

        @Override
        public boolean equals(Object object) {
            if (this == object) {

                return true;
            }

            // A TwincodeSwitch is never equal to a snapshot, even with the same id and date.
            if ((object == null) || !(object instanceof TwincodeSwitchSnapshot)) {

                return false;
            }

            TwincodeSwitchSnapshot twincodeSwitch = (TwincodeSwitchSnapshot) object;
            if (!twincodeSwitch.id.equals(id) || twincodeSwitch.modificationDate != modificationDate) {

                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {

            int result = 17;
            result = 31 * result + id.hashCode();
            result = 31 * result + (int) (modificationDate ^ (modificationDate >>> 32));
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("TwincodeSwitchId: ");
            sb.append(id);

            return sb.toString();
        }
    }
}
