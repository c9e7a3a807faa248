/*
 * Groups roster items under a name and keeps a JID lookup table and a list sorted by the item
 * comparator side by side. addItem and removeItem change both together, and resort re-sorts the
 * list after a caller changes an item. The static comparator orders groups by name. Hashtable
 * calls lock individually, but nothing here makes a pair of updates atomic.
 */
package org.evroren.device.android.evroren.roster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

class BuddyGroup {
    
    private static long creationCounter = 0;
    private static Comparator comparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return compareByName((BuddyGroup) o1, (BuddyGroup) o2);
        }

        // A null name makes the comparison throw.
        public int compareByName(BuddyGroup group1, BuddyGroup group2) {
            return group1.name.compareTo(group2.name);
        }
    };
    
    static Comparator getComparator() {
        return comparator;
    }
    
    private long sequenceNumber;
    private String name;
    /**
     * Hashtable rejects null keys, so an item with a null jid throws in addItem.
     */
    private Hashtable itemsByJid;
    private ArrayList items;

    BuddyGroup(String name) {
        // Each new group takes the counter's current value and then increments it, so the first
        // group gets 0 and the next gets 1.
        sequenceNumber = creationCounter++;
        this.name = name;
        itemsByJid = new Hashtable();
        items = new ArrayList();
    }
    
    String getName() {
        return name;
    }
    
    RosterItem getItem(String jid) {
        return (RosterItem) itemsByJid.get(jid);
    }

    /**
     * Checks the table, which holds the same items as the list as long as both are changed only
     * through addItem and removeItem.
     */
    boolean isEmpty() {
        return itemsByJid.isEmpty();
    }

    void addItem(RosterItem item) {

        // Items with a JID already present are ignored. Each accepted add re-sorts items by
        // nickname, so the list stays ordered.
        if(itemsByJid.get(item.getJid()) == null) {
            itemsByJid.put(item.getJid(), item);
            items.add(item);
            Collections.sort(items, RosterItem.getComparator());
        }
    }

    void removeItem(RosterItem item) {
        itemsByJid.remove(item.getJid());
	// The removal from items matches by equals. The same instance that was added must be passed.
	items.remove(item);
    }

    /**
     * Call after an item's nickname changes, since items must stay ordered by nickname.
     */
    void resort(RosterItem item) {
        // Re-sorts the whole list in place. itemsByJid is keyed by JID, so it needs no change when
        // a nickname changes.
        Collections.sort(items, RosterItem.getComparator());
    }
}
