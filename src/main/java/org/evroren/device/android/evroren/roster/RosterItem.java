/*
 * Represents one roster contact for display: its JID and nickname from a Smack RosterEntry, a
 * presence state and an avatar bitmap. The static presenceOf methods map a Smack Presence,
 * optionally together with the subscription type, onto the app's PresenceType, which the
 * constructor or setPresence then takes. The shared comparator orders items by nickname. Each
 * instance takes a sequence number from a class-wide counter.
 */
package org.evroren.device.android.evroren.roster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Comparator;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.evroren.device.android.evroren.RosterInterface.Buddy.PresenceType;
import org.evroren.device.android.evroren.util.AccountHash;

class RosterItem {

    private static Comparator comparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            return compareByNickname((RosterItem) o1, (RosterItem) o2);
        }

        // Uses String.compareTo, so the order is case-sensitive by UTF-16 code unit. For example,
        // "Zed" sorts before "amy".
        public int compareByNickname(RosterItem item1, RosterItem item2) {
            // A null nickname sorts as an empty one.
            return (item1.nickname == null ? "" : item1.nickname).compareTo(item2.nickname == null ? "" : item2.nickname);
        }
    };
    
    /**
     * Post-increment in the constructor means the first item gets 0, the next gets 1, and so on.
     */
    private static long instanceCounter = 0;
    private long sequenceNumber;

    private String jid;
    private String nickname;
    private Bitmap avatar;
    private PresenceType presence;
    
    static PresenceType presenceOf(Presence smackPresence) {

        // Any presence type other than available counts as offline, whatever its mode.
        if(smackPresence.getType() != Presence.Type.available) 
            return (PresenceType.OFFLINE);

        // A missing mode means plain availability, so null is mapped the same way as available and
        // chat.
        if(smackPresence.getMode() == null 
            || smackPresence.getMode() == Presence.Mode.available
            || smackPresence.getMode() == Presence.Mode.chat)        
            return (PresenceType.AVAILABLE);
        
        if(smackPresence.getMode() == Presence.Mode.away
            || smackPresence.getMode() == Presence.Mode.xa)
            return (PresenceType.BUSY);

        if(smackPresence.getMode() == Presence.Mode.dnd)
            return (PresenceType.DND);

        return PresenceType.OFFLINE;
    }
    
    static PresenceType presenceOf(Presence smackPresence, RosterPacket.ItemType subscription) {

        // When the contact is not available, only a mutual (both) subscription reports offline.
        // Every other subscription value, including null, reports pending; for example, a contact
        // with subscription "to" or "none" shows as pending.
        if(smackPresence.getType() != Presence.Type.available) {
            if(subscription == RosterPacket.ItemType.both) return (PresenceType.OFFLINE);
            return (PresenceType.PENDING);
        }

        if(smackPresence.getMode() == null
            || smackPresence.getMode() == Presence.Mode.available
            || smackPresence.getMode() == Presence.Mode.chat)            
            return (PresenceType.AVAILABLE);


        if(smackPresence.getMode() == Presence.Mode.away
            || smackPresence.getMode() == Presence.Mode.xa)
            return (PresenceType.BUSY);

        if(smackPresence.getMode() == Presence.Mode.dnd)
            return (PresenceType.DND);

        return PresenceType.OFFLINE;
    }
    
    static Comparator getComparator() {
        return comparator;
    }

    RosterItem(RosterEntry entry, PresenceType presence, Bitmap avatar) {
        sequenceNumber = instanceCounter++;
        this.jid = entry.getUser();
        this.nickname = entry.getName();
        
        this.presence = presence;
        this.avatar = avatar;
    }

    String getJid() {
        return jid;
    }

    String getNickname() {
        return nickname;
    }

    void setPresence(PresenceType presence) {
        this.presence = presence;
    }

    /**
     * Leaves the current avatar unchanged when the vCard has no image bytes; otherwise it decodes
     * the bytes and passes the bitmap through AccountHash.createAvatar.
     */
    void setAvatar(VCard vcard) {
        byte[] bytes = vcard.getAvatar();
        if(bytes != null)
            avatar = AccountHash.createAvatar(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
    
    void updateNickname(RosterEntry entry) {
        // Ignores entries for any other user, so only an entry with a matching JID can rename this
        // item.
        if(!jid.equals(entry.getUser())) return;
        nickname = entry.getName();
    }

}
