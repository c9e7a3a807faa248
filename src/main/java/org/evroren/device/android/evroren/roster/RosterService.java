/*
 * Keeps an in-memory contact list for one XMPP connection, mirrors server roster, presence and
 * vCard traffic into it, and announces each change as an Android broadcast intent. onCreate builds
 * a packet listener, a filter and a roster listener; onConnect and onDisconnect attach and detach
 * the packet listener, and onSignIn seeds the contacts and attaches the roster listener, so
 * onCreate must run before the others. Contacts live in a map keyed by bare address and are also
 * placed into named groups, held both in a map by name and in a list kept in comparator order.
 * Every read or write of these collections takes the lock on this service, while roster lookups on
 * the connection are made before taking it.
 */
package org.evroren.device.android.evroren.roster;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.RosterInterface;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.AccountHash;

public class RosterService extends AbstractService implements RosterInterface {
    public static final String SERVICE_NAME = RosterService.SERVICE_NAMES[BaseService.BaseServiceId.ROSTER_SERVICE_ID.ordinal()];

    /**
     * Contact items keyed by bare address; the same item objects are shared with the groups below.
     */
    private HashMap buddies;
    /**
     * Groups keyed by group name; each group here also appears in sortedGroups.
     */
    private HashMap buddyGroups;
    /**
     * Same groups as buddyGroups, re-sorted with BuddyGroup.getComparator() whenever one is added.
     */
    private ArrayList sortedGroups;
    /**
     * Addresses that asked to subscribe but were not found in any group; the list does not skip
     * repeats.
     */
    private ArrayList unmatchedJids;
    private PacketListener packetListener;
    private PacketFilter packetFilter;
    private RosterListener rosterListener;

    public RosterService(EvrorenImpl evroren, Connection connection) {
        super(evroren, connection);

        setConfiguration(new RosterConfig());
        buddies = new HashMap();
        buddyGroups = new HashMap();
        sortedGroups = new ArrayList();
        unmatchedJids = new ArrayList();
    }

    /**
     * Any argument that is null or not a RosterConfig leaves the service disabled. A switched-on
     * config with no avatar also disables it and returns before storing anything, so the previous
     * configuration stays in place.
     */
    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {
        RosterConfig config = null;

        if (serviceConfiguration != null && serviceConfiguration instanceof RosterConfig) {
            // A fresh config is stored instead of the caller's object; when the service is off it
            // keeps RosterConfig's default avatar.
            config = new RosterConfig();

            if (serviceConfiguration.serviceOn) {

                /* Check avatar */
                RosterConfig rosterConfig = (RosterConfig) serviceConfiguration;
                if (rosterConfig.avatar == null) {
                    setEnabled(false);
                    return;
                }

                config.avatar = rosterConfig.avatar;
            }

            setConfiguration(config);
            setServiceOn(serviceConfiguration.serviceOn);
            setEnabled(true);

        } else {
            setEnabled(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (packet instanceof Presence) {
                    Presence presence = (Presence)packet;
                    // Subscription requests are handled here and not by the roster, since onSignIn
                    // puts the roster in manual subscription mode.
                    if (presence.getType().equals(Presence.Type.subscribe)) {
                        String from = presence.getFrom();

                        // A sender that is already a roster entry is accepted at once by replying
                        // "subscribed", sent from the address the request was sent to.
                        RosterEntry rostEntry = connection.getRoster().getEntry(from);
                        if (rostEntry != null) {
                            Presence subscribed = new Presence(Presence.Type.subscribed);
                            subscribed.setTo(from);
                            subscribed.setFrom(presence.getTo());
                            connection.sendPacket(subscribed);
                        } else {
                            // An unknown sender is only recorded and announced; no reply is sent
                            // here.
                            queueUnmatched(from);

                            Intent intent = new Intent();
                            intent.setAction("org.evroren.device.android.evroren.action.BUDDIES_UPDATED");
                            evroren.broadcast(intent);
                        }
                    } else if (presence.getType().equals(Presence.Type.available) || presence.getType().equals(Presence.Type.unavailable)) {
                        String from = presence.getFrom();
                        if (from == null) {
                            return;
                        }

                        // The sender is reduced to its address form, so all of one contact's
                        // resources update the same item.
                        String address = AccountHash.getAddress(from);
                        // Presence from our own account is ignored, so it never changes a
                        // contact's state.
                        if (address.equals(evroren.getBareJid())) {
                            return;
                        }

                        // Unknown addresses are ignored by setPresence, but the broadcast below is
                        // still sent for them.
                        Buddy.PresenceType presenceType = RosterItem.presenceOf(presence);
                        setPresence(address, presenceType);

                        Intent intent = new Intent();
                        intent.setAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
                        intent.putExtra("org.evroren.device.android.evroren.Jid", address);
                        // The presence is sent as the ordinal of Buddy.PresenceType, so receivers
                        // must decode it with the same enum order.
                        intent.putExtra("org.evroren.device.android.evroren.Presence", presenceType.ordinal());
                        evroren.broadcast(intent);
                    }
                }

                if (packet instanceof VCard) {
                    VCard vCard = (VCard)packet;

                    // The vCard sender is used as received for the map lookup, so it only matches
                    // when it equals a stored key.
                    String from = vCard.getFrom();
                    if (from == null) {
                        return;
                    }

                    // Replies from contacts who are not in the map are dropped without a
                    // broadcast.
                    if (!updateAvatar(from, vCard)) {
                        return;
                    }

                    /* Notify that the avatar was updated for someone */
                    Intent intent = new Intent();
                    intent.setAction("org.evroren.device.android.evroren.action.AVATAR_UPDATED");
                    intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                    evroren.broadcast(intent);
                }
            }
        };

        // Only Presence and VCard packets reach packetListener; every other packet type is
        // rejected.
        packetFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof Presence) {
                    return true;
                }
                if (packet instanceof VCard) {
                    return true;
                }
                return false;
            }
        };

        // Roster changes arrive as collections of address strings; each callback updates every
        // address first and then sends one broadcast for the whole batch.
        rosterListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection addresses) {
                Iterator it = addresses.iterator();
                while (it.hasNext()) {
                    String address = (String) it.next();
                    addBuddy(address);
                }

                Intent intent = new Intent();
                intent.setAction("org.evroren.device.android.evroren.action.BUDDIES_ADDED");
                evroren.broadcast(intent);
            }

            @Override
            public void entriesUpdated(Collection addresses) {
                Iterator it = addresses.iterator();
                while (it.hasNext()) {
                    String address = (String) it.next();
                    updateBuddy(address);
                }

                Intent intent = new Intent();
                intent.setAction("org.evroren.device.android.evroren.action.BUDDIES_UPDATED");
                evroren.broadcast(intent);
            }

            @Override
            public void entriesDeleted(Collection addresses) {
                Iterator it = addresses.iterator();
                while (it.hasNext()) {
                    String address = (String) it.next();
                    removeBuddy(address);
                }

                Intent intent = new Intent();
                intent.setAction("org.evroren.device.android.evroren.action.BUDDIES_DELETED");
                evroren.broadcast(intent);
            }

            // Unlike the packet listener, this path does not skip our own account.
            @Override
            public void presenceChanged(Presence presence) {
                String address;
                String from = presence.getFrom();
                if (from == null) {
                    return;
                }

                address = AccountHash.getAddress(from);
                Buddy.PresenceType presenceType = RosterItem.presenceOf(presence);
                setPresence(address, presenceType);

                Intent intent = new Intent();
                intent.setAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
                intent.putExtra("org.evroren.device.android.evroren.Jid", address);
                intent.putExtra("org.evroren.device.android.evroren.Presence", presenceType.ordinal());
                evroren.broadcast(intent);
            }
        };
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Packets reach the listener only between onConnect and onDisconnect.
        connection.addPacketListener(packetListener, packetFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        // Every contact is marked offline before the listener goes, since no presence can arrive
        // to correct them while disconnected.
        setAllOffline();
        connection.removePacketListener(packetListener);
    }

    @Override
    public void onSignIn() {
        super.onSignIn();

        // Manual mode hands incoming subscription requests to packetListener instead of letting
        // the roster answer them.
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        connection.getRoster().addRosterListener(rosterListener);

        // Existing entries are loaded after the listener is attached, so entries added meanwhile
        // go through entriesAdded; addBuddy reuses an item already in the map.
        Collection entries = connection.getRoster().getEntries();
        Iterator it = entries.iterator();
        while (it.hasNext()) {
            RosterEntry entry = (RosterEntry) it.next();
            addBuddy(entry.getUser());
        }
    }


    //
    // Implement interface: RosterInterface
    //

    /**
     * Get the nickname of the given contact.
     *
     * @param contact the contact address.
     * @return the nickname of the contact or null if the contact is not part of the roster.
     */
    @Override
    public String getAvatar(String contact)
    {
        // The contact is reduced to the same address form used as the map key before the lookup.
        String address = AccountHash.getAddress(contact);
        synchronized (this) {
            RosterItem item = (RosterItem)buddies.get(address);
            if (item != null) {
                return item.getNickname();
            } else {
                return null;
            }
        }
    }


    //
    // Implement private methods
    //

    private void addBuddy(String address) {

        // Roster state is read before taking the lock, so the connection is not queried while
        // other threads wait on it.
        Presence presence = connection.getRoster().getPresence(address);
        RosterEntry rostEntry = connection.getRoster().getEntry(address);

        synchronized (this) {
            RosterConfig config = (RosterConfig)getConfiguration();
            RosterItem item = (RosterItem)buddies.get(address);

            if (item == null) {
                // An existing item is kept as it is, so a repeated add neither resets its presence
                // nor replaces its avatar.
                item = new RosterItem(rostEntry, RosterItem.presenceOf(presence,rostEntry.getType()), config.avatar);
                buddies.put(address, item);
            }

            rostEntry.getGroups();
            Iterator it = rostEntry.getGroups().iterator();
            while (it.hasNext()) {
                RosterGroup group = (RosterGroup) it.next();
                String groupName = group.getName();
                BuddyGroup buddyGroup = (BuddyGroup)buddyGroups.get(groupName);
                if (buddyGroup == null) {
                    buddyGroup = new BuddyGroup(groupName);
                    buddyGroups.put(groupName, buddyGroup);
                    // A new group is appended and the whole list re-sorted, which keeps
                    // sortedGroups in comparator order after each insert.
                    sortedGroups.add(buddyGroup);
                    Collections.sort(sortedGroups, BuddyGroup.getComparator());
                }

                buddyGroup.addItem(item);
            }
        }

        /* Request the avatar */
        VCard iq = new VCard();
        iq.setTo(address);
        iq.setType(IQ.Type.GET);
        connection.sendPacket(iq);
    }

    /**
     * Returns false when the address has no item, which tells the caller to skip the broadcast.
     */
    private boolean updateAvatar(String address, VCard iq) {

        synchronized (this) {
            RosterItem item = (RosterItem)buddies.get(address);
            if (item == null) {
                return false;
            }
            item.setAvatar(iq);
            return true;
        }
    }

    /**
     * Takes the item out of the map and out of every group, then drops groups that end up empty;
     * unknown addresses change nothing.
     */
    private void removeBuddy(String address) {
        synchronized (this) {
            RosterItem item = (RosterItem)buddies.get(address);
            if (item == null) {
                return;
            }

            buddies.remove(address);

            Iterator it = sortedGroups.iterator();
            while (it.hasNext()) {
                BuddyGroup buddyGroup = (BuddyGroup)it.next();

                buddyGroup.removeItem(item);
                if (buddyGroup.isEmpty()) {
                    // Empty groups leave the name map here, but stay in sortedGroups until the
                    // pass below, because removing them now would break this iterator.
                    buddyGroups.remove(buddyGroup.getName());
                }
            }

            /* Remove all empty groups from the sorted structure */
            for (int i = sortedGroups.size() - 1; i >= 0; i--) {
                BuddyGroup buddyGroup = (BuddyGroup)sortedGroups.get(i);

                if (buddyGroup.isEmpty()) {
                    sortedGroups.remove(i);
                }
            }
        }
    }

    /**
     * Refreshes the nickname, adds the item to groups it has newly joined, re-sorts it within
     * groups it already had, then removes it from groups the entry no longer lists.
     */
    private void updateBuddy(String address) {
        RosterEntry rostEntry = connection.getRoster().getEntry(address);

        synchronized (this) {
            RosterItem item = (RosterItem)buddies.get(address);

            item.updateNickname(rostEntry);
            rostEntry.getGroups();
            Collection groups = rostEntry.getGroups();
            Iterator it = groups.iterator();
            while (it.hasNext()) {
                RosterGroup group = (RosterGroup)it.next();
                String groupName = group.getName();
                BuddyGroup buddyGroup = (BuddyGroup)buddyGroups.get(groupName);
                if (buddyGroup == null) {
                    buddyGroup = new BuddyGroup(groupName);
                    buddyGroups.put(groupName, buddyGroup);
                    sortedGroups.add(buddyGroup);
                    Collections.sort(sortedGroups, BuddyGroup.getComparator());
                }
                // Groups already holding this address are re-sorted instead of added to, since the
                // nickname change may move the item.
                if (buddyGroup.getItem(address) == null) {
                    buddyGroup.addItem(item);
                } else {
                    buddyGroup.resort(item);
                }
            }

            boolean isDirty = false;

            /* Check if the group don't contain anymore the item  */
            for (Iterator i = sortedGroups.iterator(); i.hasNext(); ) {
                BuddyGroup buddyGroup = (BuddyGroup)i.next();

                // Only groups that currently hold the address are checked against the entry's
                // group names.
                if (buddyGroup.getItem(address) != null) {
                    boolean found = false;
                    for (Iterator j = groups.iterator(); j.hasNext(); ) {
                        RosterGroup group = (RosterGroup) j.next();
                        String groupName = group.getName();

                        if (buddyGroup.getName().equals(groupName)) {
                            found = true;
                            break;
                        }
                    }

                    /* Remove the item from this group */
                    if (!found) {
                        buddyGroup.removeItem(item);
                        if (buddyGroup.isEmpty()) {
                            buddyGroups.remove(buddyGroup.getName());
                            // isDirty marks that at least one group became empty, which is the
                            // only case that needs sortedGroups compacted.
                            isDirty = true;
                        }
                    }
                }
            }

            if (!isDirty) {
                return;
            }

            /* Remove all empty groups from the sorted structure */
            for (int i = sortedGroups.size() - 1; i >= 0; i--) {
                BuddyGroup buddyGroup = (BuddyGroup)sortedGroups.get(i);

                if (buddyGroup.isEmpty()) {
                    sortedGroups.remove(i);
                }
            }
        }
    }

    /**
     * Only presence changes; items and groups remain, so the list survives a reconnect.
     */
    private void setAllOffline() {
        synchronized (this) {
            Iterator it = buddies.values().iterator();
            while (it.hasNext()) {
                RosterItem item = (RosterItem) it.next();
                item.setPresence(Buddy.PresenceType.OFFLINE);
            }
        }
    }

    /**
     * Addresses with no item are ignored, so presence from strangers is not stored.
     */
    private void setPresence(String address, Buddy.PresenceType presenceType) {

        synchronized (this) {
            RosterItem item = (RosterItem) buddies.get(address);
            if (item == null) {
                return;
            }
            item.setPresence(presenceType);
        }
    }

    /**
     * The address is recorded only when no group holds it, so a contact that belongs to no group
     * is queued as well.
     */
    private void queueUnmatched( String address) {

        synchronized (this) {
            for (Iterator groupsIt = sortedGroups.iterator(); groupsIt.hasNext();) {
                BuddyGroup buddyGroup = (BuddyGroup)groupsIt.next();

                RosterItem item = buddyGroup.getItem(address);
                if (item != null) {
                    return;
                }
            }
            unmatchedJids.add(address);
        }
    }
}
