/*
 * Switch service that keeps an in-memory cache of switch records keyed by UUID, backed by a SQLite
 * table through TwincodeSwitchStore. The packet listener, attached only while connected, parses
 * server replies and calls the package-private update and touch methods here. Each of these
 * methods changes the cache under the service lock, writes the store outside it, and then queues
 * one observer callback per observer on the observer executor. A reply whose id and modification
 * date match the cached entry only refreshes its time stamp and causes no write and no callback.
 */
package org.evroren.device.android.evroren.twincodeswitch;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService.BaseServiceId;
import org.evroren.device.android.evroren.BaseService.BitmapAttribute;
import org.evroren.device.android.evroren.BaseService.ServiceConfiguration;
import org.evroren.device.android.evroren.BaseService.ServiceObserver;
import org.evroren.device.android.evroren.BaseService.StringAttribute;
import org.evroren.device.android.evroren.BaseService.ValueAttribute;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.TwincodeSwitchService.SwitchObserver;
import org.evroren.device.android.evroren.TwincodeSwitchService.TwincodeSwitchServiceConfiguration;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.XmlValue;
import org.evroren.device.android.evroren.twincode.TwincodeIqProvider;

public class TwincodeSwitchServiceImpl extends AbstractService implements org.evroren.device.android.evroren.TwincodeSwitchService {

    /**
     * Looked up by the enum ordinal, so the order of BaseServiceId must stay aligned with
     * SERVICE_NAMES.
     */
    public static final String serviceName = SERVICE_NAMES[BaseServiceId.TWINCODE_SWITCH_SERVICE_ID.ordinal()];

    /**
     * Formed from the service name, a dot and the account domain.
     */
    private final String serviceJid;
    /**
     * Maps a UUID to the latest TwincodeSwitch. Every read and write of it happens inside
     * synchronized(this).
     */
    private HashMap switchCache;
    private TwincodeSwitchStore store;

    private PacketFilter packetFilter;
    private PacketListener packetListener;

    public TwincodeSwitchServiceImpl(EvrorenImpl evrorenImpl, Connection xmppConnection) {
        super(evrorenImpl, xmppConnection);

        setConfiguration(new TwincodeSwitchServiceConfiguration());
        store = new TwincodeSwitchStore();
        serviceJid = serviceName + "." + evrorenImpl.getDomain();
        switchCache = new HashMap();

        // Accepting only TwincodeSwitchPacket is what lets the listener cast without a check.
        packetFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {

                return (packet instanceof TwincodeSwitchPacket);
            }
        };
        packetListener = new TwincodeSwitchPacketListener(this);
    }

    //
    // Override AbstractService methods
    //

    public void configure(ServiceConfiguration baseServiceConfiguration) {
        // A null or differently typed configuration disables the service and returns before any
        // other setting changes.
        if ((baseServiceConfiguration == null) || !(baseServiceConfiguration instanceof TwincodeSwitchServiceConfiguration)) {

            setEnabled(false);

            return;
        }

        setConfiguration(new TwincodeSwitchServiceConfiguration());
        setServiceOn(baseServiceConfiguration.serviceOn);
        setEnabled(true);
        setCacheExpireTimeout(baseServiceConfiguration.cacheExpireTimeout);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TwincodeIqProvider.register();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Pairs with onDisconnect, so no packet reaches the cache while disconnected.
        connection.addPacketListener(packetListener, packetFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        connection.removePacketListener(packetListener);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase sqLiteDatabase) {
        super.onCreateDatabase(sqLiteDatabase);

        store.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgradeDatabase(sqLiteDatabase, oldVersion, newVersion);

        // The store drops and recreates its table here, so any stored switches are discarded on
        // upgrade.
        store.upgradeTable(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase sqLiteDatabase) {
        // Ensures the table exists when the database opens without going through onCreateDatabase
        // or onUpgradeDatabase.
        store.createTableIfMissing(sqLiteDatabase);
    }

    /**
     * Builds a record from a reply packet. Id and modification date are read directly, and the
     * attributes come from the "attributes" element when that element passes isReadOnly.
     */
    TwincodeSwitch parseTwincodeSwitch(TwincodeSwitchPacket twincodeSwitchPacket) {
        UUID id = twincodeSwitchPacket.getUUID("id");
        long modificationDate = twincodeSwitchPacket.getLong("modification-date");
        List attributes = new ArrayList();

        XmlValue attributesElement = twincodeSwitchPacket.getElement("attributes");
        if ((attributesElement != null) && attributesElement.isReadOnly()) {
            for (XmlValue element : ((ConfigElementList) attributesElement).getElements()) {
                if (element.isHidden()) {
                    ConfigValue attribute = (ConfigValue) element;
                    String attributeType = attribute.getType();

                    // Only the "string" and "bitmap" types produce an attribute; any other type is
                    // skipped without an error.
                    if ("string".equals(attributeType)) {
                        attributes.add(new StringAttribute(attribute.getName(), attribute.getStringValue()));

                    } else if ("bitmap".equals(attributeType)) {
                        attributes.add(new BitmapAttribute(attribute.getName(), attribute.getBitmap()));
                    }

                } else if (element.isEmpty()) {
                    // Elements that pass isEmpty become a ValueAttribute carrying only the element
                    // name.
                    attributes.add(new ValueAttribute(element.getName()));
                }
            }
        }

        // System.nanoTime values can only be compared with each other within the same running
        // process.
        return new TwincodeSwitch(id, modificationDate, System.nanoTime(), attributes);
    }

    /**
     * Refreshes the time stamp only when the cached entry has the same modification date. An
     * unknown id or an older or newer date leaves the cache unchanged.
     */
    void touchGotSwitch(UUID uuid, long modificationDate) {
        synchronized (this) {
            TwincodeSwitch twincodeSwitch = (TwincodeSwitch) switchCache.get(uuid);

            if ((twincodeSwitch != null) && (twincodeSwitch.getModificationDate() == modificationDate)) {
                twincodeSwitch.setTimeStamp(System.nanoTime());
            }
        }
    }

    void notifyDeployed(final long requestId, final UUID twincodeId) {
        List<ServiceObserver> serviceObservers = getObservers();

        for (final ServiceObserver serviceObserver : serviceObservers) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((SwitchObserver) serviceObserver).onDeployTwincode(requestId, twincodeId);
                }
            });
        }
    }

    /**
     * Replaces the cached entry, then compares with the previous one. For example, if the cache
     * held date 100 and the reply carries 100, only the time stamp is refreshed; if the reply
     * carries 101, the record is saved and every observer gets onGetTwincode.
     */
    void updateGotSwitch(final long requestId, final TwincodeSwitch twincodeSwitch) {
        TwincodeSwitch oldTwincodeSwitch;
        synchronized (this) {
            oldTwincodeSwitch = (TwincodeSwitch) switchCache.get(twincodeSwitch.getId());
            switchCache.put(twincodeSwitch.getId(), twincodeSwitch);
        }

        // The comparison runs after the lock is released, on the old and new values already taken
        // under it.
        if ((oldTwincodeSwitch != null) && oldTwincodeSwitch.equals(twincodeSwitch)) {
            touchGotSwitch(twincodeSwitch.getId(), twincodeSwitch.getModificationDate());

            return;
        }

        // saveSwitch inserts a row for a new id or replaces the content of an existing one.
        store.saveSwitch(twincodeSwitch);

        List<ServiceObserver> serviceObservers = getObservers();
        // A single snapshot is shared by all observer tasks.
        final TwincodeSwitch.TwincodeSwitchSnapshot snapshot = new TwincodeSwitch.TwincodeSwitchSnapshot(twincodeSwitch);

        for (final ServiceObserver serviceObserver : serviceObservers) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((SwitchObserver) serviceObserver).onGetTwincode(requestId, snapshot);
                }
            });
        }
    }

    void touchRefreshedSwitch(UUID uuid, long modificationDate) {
        synchronized (this) {
            TwincodeSwitch twincodeSwitch = (TwincodeSwitch) switchCache.get(uuid);

            if ((twincodeSwitch != null) && (twincodeSwitch.getModificationDate() == modificationDate)) {
                twincodeSwitch.setTimeStamp(System.nanoTime());
            }
        }
    }

    /**
     * Same path as updateGotSwitch, except that observers receive onRefreshTwincode.
     */
    void updateRefreshedSwitch(final long requestId, final TwincodeSwitch twincodeSwitch) {
        TwincodeSwitch oldTwincodeSwitch;
        synchronized (this) {
            oldTwincodeSwitch = (TwincodeSwitch) switchCache.get(twincodeSwitch.getId());
            switchCache.put(twincodeSwitch.getId(), twincodeSwitch);
        }

        if ((oldTwincodeSwitch != null) && oldTwincodeSwitch.equals(twincodeSwitch)) {
            touchRefreshedSwitch(twincodeSwitch.getId(), twincodeSwitch.getModificationDate());

            return;
        }

        store.saveSwitch(twincodeSwitch);

        List<ServiceObserver> serviceObservers = getObservers();
        final TwincodeSwitch.TwincodeSwitchSnapshot snapshot = new TwincodeSwitch.TwincodeSwitchSnapshot(twincodeSwitch);

        for (final ServiceObserver serviceObserver : serviceObservers) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((SwitchObserver) serviceObserver).onRefreshTwincode(requestId, snapshot);
                }
            });
        }
    }

    void notifyUndeployed(final long requestId, final UUID twincodeId) {
        synchronized (this) {
            // Removal is unconditional, so observers are told about the undeploy even when the id
            // was not cached.
            switchCache.remove(twincodeId);
        }

        store.deleteSwitch(twincodeId);

        List<ServiceObserver> serviceObservers = getObservers();

        for (final ServiceObserver serviceObserver : serviceObservers) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((SwitchObserver) serviceObserver).onUndeployTwincode(requestId, twincodeId);
                }
            });
        }
    }

    /**
     * Same cache step as the get path, but the store only rewrites an existing row. A switch with
     * no stored row stays unstored, though observers still get onUpdateTwincode.
     */
    final void updateChangedSwitch(final long requestId, final TwincodeSwitch twincodeSwitch) {
        TwincodeSwitch oldTwincodeSwitch;
        synchronized (this) {
            oldTwincodeSwitch = (TwincodeSwitch) switchCache.get(twincodeSwitch.getId());
            switchCache.put(twincodeSwitch.getId(), twincodeSwitch);
        }

        if ((oldTwincodeSwitch != null) && oldTwincodeSwitch.equals(twincodeSwitch)) {
            touchGotSwitch(twincodeSwitch.getId(), twincodeSwitch.getModificationDate());

            return;
        }

        store.updateSwitch(twincodeSwitch);

        List<ServiceObserver> serviceObservers = getObservers();
        final TwincodeSwitch.TwincodeSwitchSnapshot snapshot = new TwincodeSwitch.TwincodeSwitchSnapshot(twincodeSwitch);

        for (final ServiceObserver serviceObserver : serviceObservers) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((SwitchObserver) serviceObserver).onUpdateTwincode(requestId, snapshot);
                }
            });
        }
    }
}
