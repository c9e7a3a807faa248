/*
 * Handles twincode factory answers from the server. The packet listener, attached between
 * onConnect and onDisconnect, reads each TwincodeFactoryIq's action and routes it to one handler
 * per action. Get, refresh and update answers go through a replace-then-compare step, so an
 * unchanged record only has its timestamp refreshed. A create always stores and notifies, and a
 * delete removes by id. Status 2 get and refresh answers carry no record and only refresh a
 * timestamp. The database callbacks pass SQLite on to TwincodeFactoryStore.
 */
package org.evroren.device.android.evroren.storage.factory;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.TwincodeFactoryService;
import org.evroren.device.android.evroren.TwincodeFactoryService.Observer;
import org.evroren.device.android.evroren.TwincodeFactoryService.TwincodeFactoryServiceConfiguration;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.XmlValue;
import org.evroren.device.android.evroren.twincode.TwincodeIqProvider;
import org.evroren.device.android.evroren.storage.factory.TwincodeRecord.TwincodeSnapshot;

/**
 * Keeps twincodes received from the server in an in-memory map, persists them through
 * TwincodeFactoryStore, and reports each result to every observer on the observer executor. The
 * map is only touched under this object's lock; store writes and observer dispatch happen outside
 * it.
 */
public class TwincodeFactoryServiceImpl extends AbstractService implements TwincodeFactoryService {

    /**
     * Indexes SERVICE_NAMES by the ordinal of TWINCODE_FACTORY_SERVICE_ID, so the array order has
     * to match the enum order.
     */
    public static final String serviceName = TwincodeFactoryService.SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_FACTORY_SERVICE_ID.ordinal()];
    private final String domainServiceName;

    private PacketFilter packetFilter;
    /**
     * Maps a twincode UUID to its TwincodeRecord. It is a raw HashMap, so every read is cast back
     * to TwincodeRecord.
     */
    private HashMap twincodes;
    private PacketListener packetListener;
    private TwincodeFactoryStore store;

    public TwincodeFactoryServiceImpl(final EvrorenImpl evrorenImpl, final Connection connection) {
        super(evrorenImpl, connection);

        // Installs a default configuration so the service has one before configure is called.
        setConfiguration(new TwincodeFactoryServiceConfiguration());
        store = new TwincodeFactoryStore();
        domainServiceName = serviceName + "." + evrorenImpl.getDomain();
        this.twincodes = new HashMap();
        // Only TwincodeFactoryIq packets reach the listener, so the cast inside it cannot fail.
        this.packetFilter = new PacketFilter() {
             @Override
             public boolean accept(Packet packet) {
                 return packet instanceof TwincodeFactoryIq;
             }
         };
        this.packetListener = new PacketListener() {
             @Override
             public void processPacket(final Packet packet) {

                 TwincodeFactoryIq twincodeIQ = (TwincodeFactoryIq) packet;
                 String action = twincodeIQ.getAction();
                 // An action that matches none of the branches below is ignored without any reply
                 // or notification.
                 final long requestId = twincodeIQ.getRequestId();

                 // An error answer goes to every observer and leaves the cache and the store
                 // unchanged.
                 if ("evroren:twincode:factory:on-error".equals(action)) {
                     for (final BaseService.ServiceObserver serviceObserver : getObservers()) {
                         // Code and parameter are read inside the loop, once per observer, and
                         // captured by that observer's task.
                         final EvrorenException.ErrorCode errorCode = twincodeIQ.getErrorCode("code");
                         final String errorParameter = twincodeIQ.getString("parameter");
                         evroren.getObserverExecutor().execute(new Runnable() {
                             public void run() {
                                 ((Observer) serviceObserver).onError(requestId, errorCode, errorParameter);
                             }
                         });
                     }
                 } else {

                     if ("evroren:twincode:factory:on-get-twincode".equals(action)) {
                         // A status 2 answer carries only the id and modification date. It refreshes
                         // the cached record's timestamp instead of replacing the record.
                         if (twincodeIQ.getStatus() == 2) {
                             UUID twincodeId = twincodeIQ.getUUID("id");
                             long modificationDate = twincodeIQ.getLong("modification-date");
                             TwincodeFactoryServiceImpl.this.touchTwincode(twincodeId, modificationDate);
                         } else {
                             TwincodeRecord twincodeRecord = TwincodeFactoryServiceImpl.this.parseTwincode(twincodeIQ);
                             TwincodeFactoryServiceImpl.this.onGetTwincode(requestId, twincodeRecord);
                         }
                     } else if ("evroren:twincode:factory:on-refresh-twincode".equals(action)) {
                         if (twincodeIQ.getStatus() == 2) {
                             UUID twincodeId = twincodeIQ.getUUID("id");
                             long modificationDate = twincodeIQ.getLong("modification-date");
                             TwincodeFactoryServiceImpl.this.touchRefreshedTwincode(twincodeId, modificationDate);
                         } else {
                             TwincodeRecord twincodeRecord = TwincodeFactoryServiceImpl.this.parseTwincode(twincodeIQ);
                             TwincodeFactoryServiceImpl.this.onRefreshTwincode(requestId, twincodeRecord);
                         }
                     } else if ("evroren:twincode:factory:on-create-twincode".equals(action)) {
                         // Create and update answers are always parsed in full; only get and
                         // refresh answers check for status 2.
                         TwincodeRecord twincodeRecord = TwincodeFactoryServiceImpl.this.parseTwincode(twincodeIQ);
                         TwincodeFactoryServiceImpl.this.onCreateTwincode(requestId, twincodeRecord);
                     } else if ("evroren:twincode:factory:on-delete-twincode".equals(action)) {
                         // A delete answer carries only the id, so no record is parsed.
                         UUID twincodeId = twincodeIQ.getUUID("id");

                         // Delete has no status check, so a status 2 delete answer is handled like
                         // any other.
                         TwincodeFactoryServiceImpl.this.onDeleteTwincode(requestId, twincodeId);
                     } else if ("evroren:twincode:factory:on-update-twincode".equals(action)) {
                         TwincodeRecord twincodeRecord = TwincodeFactoryServiceImpl.this.parseTwincode(twincodeIQ);
                         TwincodeFactoryServiceImpl.this.onUpdateTwincode(requestId, twincodeRecord);
                     }
                 }
             }
         };
    }

    public void configure(BaseService.ServiceConfiguration baseServiceConfiguration) {
        // A null configuration or one of another type disables the service.
        if (baseServiceConfiguration != null && baseServiceConfiguration instanceof TwincodeFactoryServiceConfiguration) {
            setConfiguration(new TwincodeFactoryServiceConfiguration());
            setServiceOn(baseServiceConfiguration.serviceOn);
            setEnabled(true);
            setCacheExpireTimeout(baseServiceConfiguration.cacheExpireTimeout);
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once at creation, before onConnect adds the listener.
        TwincodeIqProvider.register();
    }

    @Override
    public void onConnect() {
        super.onConnect();
        // Added on every connect and removed on disconnect, so a reconnect does not leave a second
        // listener on the connection.
        connection.addPacketListener(this.packetListener, this.packetFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Only the listener is removed. The cache and the store keep their contents across a
        // disconnect and reconnect.
        connection.removePacketListener(this.packetListener);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase sqLiteDatabase) {
        super.onCreateDatabase(sqLiteDatabase);
        store.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgradeDatabase(sqLiteDatabase, oldVersion, newVersion);

        // The store drops and recreates its table here, so every cached twincode row is lost on a
        // schema upgrade.
        store.upgradeTable(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase sqLiteDatabase) {
        // Binds the store to the opened database. The store has no database until one of the three
        // database callbacks has run.
        store.ensureTable(sqLiteDatabase);
    }


    //
    // Private TwincodeFactoryService implementation
    //

    private TwincodeRecord parseTwincode(TwincodeFactoryIq iq) {
        // Builds a new record from the IQ without touching the cache, so it needs no lock.
        UUID twincodeId = iq.getUUID("id");
        long modificationDate = iq.getLong("modification-date");
        UUID twincodeIn = iq.getUUID("twincode-inbound-id");
        UUID twincodeOut = iq.getUUID("twincode-outbound-id");
        UUID twincodeSwitch = iq.getUUID("twincode-switch-id");
        ArrayList attributeList = new ArrayList();
        XmlValue attributesNode = iq.getElement("attributes");
        // An absent attributes element yields an empty attribute list, not an error.
        if (attributesNode != null && attributesNode.isReadOnly()) {
            ConfigElementList attributesList = (ConfigElementList)attributesNode;
            List elementList = attributesList.getElements();
            Iterator iterator = elementList.iterator();

            while(iterator.hasNext()) {
                XmlValue element = (XmlValue)iterator.next();
                ConfigValue attribute;
                // Hidden elements become string or bitmap attributes, and other types are skipped.
                // Empty elements become name-only attributes. Anything else is ignored.
                if (element.isHidden()) {
                    attribute = (ConfigValue)element;
                    // Matching is by getType's tag name. Example: <list><string
                    // name="a">x</string><long name="n">3</long><value name="v"/></list> yields a
                    // StringAttribute a and a ValueAttribute v, and nothing for n.
                    if ("string".equals(attribute.getType())) {
                        attributeList.add(new BaseService.StringAttribute(attribute.getName(), attribute.getStringValue()));
                    } else if ("bitmap".equals(attribute.getType())) {
                        attributeList.add(new BaseService.BitmapAttribute(attribute.getName(), attribute.getBitmap()));
                    }
                } else if (element.isEmpty()) {
                    attributeList.add(new BaseService.ValueAttribute(element.getName()));
                }
            }
        }

        // The refresh timestamp comes from nanoTime. It only supports elapsed-time comparisons and
        // is not a wall-clock date.
        return new TwincodeRecord(twincodeId, modificationDate, System.nanoTime(), twincodeIn, twincodeOut, twincodeSwitch, attributeList);
    }

    /**
     * Only a cached record with the same modification date is touched. Unknown ids and records
     * with a different date are left alone.
     */
    private void touchTwincode(UUID twincodeId, long modificationDate) {
        synchronized(this) {
            // Lookup and timestamp write share one lock, so a concurrent replace cannot slip
            // between them.
            TwincodeRecord twincodeRecord = (TwincodeRecord)this.twincodes.get(twincodeId);
            if (twincodeRecord != null && twincodeRecord.getModificationDate() == modificationDate) {
                twincodeRecord.setRefreshTimestamp(System.nanoTime());
            }
        }

    }

    /**
     * The new record always replaces the cached one. If it equals the old record, only its
     * timestamp is refreshed, with no store write and no observer call.
     */
    private void onGetTwincode(final long requestId, final TwincodeRecord twincodeRecord) {
        TwincodeRecord oldTwincodeRecord;
        // Get and put share one lock, so two answers for the same id each see the record the other
        // left. The comparison below runs without the lock.
        synchronized(this) {
            oldTwincodeRecord = (TwincodeRecord)this.twincodes.get(twincodeRecord.getUuid());
            this.twincodes.put(twincodeRecord.getUuid(), twincodeRecord);
        }

        // Whether anything changed is decided by TwincodeRecord.equals. Example: the cache holds R
        // with date 7 and an equal R' arrives. R' replaces R, touchTwincode finds R' with date 7
        // and refreshes its timestamp, and neither the store nor the observers hear of it.
        if (oldTwincodeRecord != null && oldTwincodeRecord.equals(twincodeRecord)) {
            // The record touched here is the new one just put in the map.
            this.touchTwincode(twincodeRecord.getUuid(), twincodeRecord.getModificationDate());
        } else {

            // The record is persisted before observers are notified, and observers get a
            // TwincodeSnapshot rather than the cached record.
            this.store.storeTwincode(twincodeRecord);
            // The snapshot is built once, after the store write, and shared by every observer
            // task.
            final TwincodeSnapshot twincodeSnapshot = new TwincodeSnapshot(twincodeRecord);
            // Each task casts its observer to Observer, so every registered observer has to
            // implement it.
            for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                evroren.getObserverExecutor().execute(new Runnable() {
                    public void run() {
                        ((Observer) serviceObserver).onGetTwincode(requestId, twincodeSnapshot);
                    }
                });
            }
        }

    }

    /**
     * Same rule as touchTwincode, applied to refresh answers.
     */
    private void touchRefreshedTwincode(UUID twincodeId, long modificationDate) {
        synchronized(this) {
            TwincodeRecord twincodeRecord = (TwincodeRecord)this.twincodes.get(twincodeId);
            if (twincodeRecord != null && twincodeRecord.getModificationDate() == modificationDate) {
                twincodeRecord.setRefreshTimestamp(System.nanoTime());
            }
        }

    }

    /**
     * Same replace-then-compare flow as onGetTwincode, but it notifies onRefreshTwincode.
     */
    private void onRefreshTwincode(final long requestId, final TwincodeRecord twincodeRecord) {
        TwincodeRecord oldTwincodeRecord;
        // Uses the same locked get-and-put as onGetTwincode.
        synchronized(this) {
            oldTwincodeRecord = (TwincodeRecord)this.twincodes.get(twincodeRecord.getUuid());
            this.twincodes.put(twincodeRecord.getUuid(), twincodeRecord);
        }
        // An equal record goes to touchRefreshedTwincode, which applies the same date check as
        // touchTwincode.
        if (oldTwincodeRecord != null && oldTwincodeRecord.equals(twincodeRecord)) {
            this.touchRefreshedTwincode(twincodeRecord.getUuid(), twincodeRecord.getModificationDate());
        } else {
            // Persists through storeTwincode, the same call as the get path.
            this.store.storeTwincode(twincodeRecord);
            final TwincodeSnapshot twincodeSnapshot = new TwincodeSnapshot(twincodeRecord);
            for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                evroren.getObserverExecutor().execute(new Runnable() {
                    public void run() {
                        ((Observer) serviceObserver).onRefreshTwincode(requestId, twincodeSnapshot);
                    }
                });
            }
        }
    }

    /**
     * No equality check: a create always stores the record and notifies observers.
     */
    final void onCreateTwincode(final long requestId, final TwincodeRecord twincodeRecord) {
        // An id that is already cached is overwritten here, and observers are told even if the
        // record is identical.
        synchronized (this) {
            twincodes.put(twincodeRecord.getUuid(), twincodeRecord);
        }
        // The store write comes before any observer task is queued, as in the other handlers.
        this.store.storeTwincode(twincodeRecord);
        final TwincodeSnapshot twincodeSnapshot = new TwincodeSnapshot(twincodeRecord);
        for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                public void run() {
                    ((Observer) serviceObserver).onCreateTwincode(requestId, twincodeSnapshot);
                }
            });
        }
    }

    /**
     * Runs the same way whether or not the id was cached, and observers are always notified.
     */
    private void onDeleteTwincode(final long requestId, final UUID twincodeId) {
        synchronized(this) {
            // Removing an id that is not cached leaves the map unchanged; the store delete and the
            // notifications run either way.
            this.twincodes.remove(twincodeId);
        }
        this.store.deleteTwincode(twincodeId);

        for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                public void run() {
                    ((Observer) serviceObserver).onDeleteTwincode(requestId, twincodeId);
                }
            });
        }
    }

    /**
     * Unlike get and refresh, this writes through updateTwincode. That call only rewrites an
     * existing row and never inserts one.
     */
    final void onUpdateTwincode(final long requestId, final TwincodeRecord twincodeRecord) {
        TwincodeRecord oldTwincodeRecord;
        synchronized(this) {
            // Uses the same locked get-and-put as onGetTwincode.
            oldTwincodeRecord = (TwincodeRecord)this.twincodes.get(twincodeRecord.getUuid());
            this.twincodes.put(twincodeRecord.getUuid(), twincodeRecord);
        }
        // A missing old record counts as a change, so the first update seen for an id always
        // reaches the store and the observers.
        if (oldTwincodeRecord != null && oldTwincodeRecord.equals(twincodeRecord)) {
            // An unchanged update is handled like a repeated get answer, through touchTwincode.
            this.touchTwincode(twincodeRecord.getUuid(), twincodeRecord.getModificationDate());
        } else {
            this.store.updateTwincode(twincodeRecord);
            final TwincodeSnapshot twincodeSnapshot = new TwincodeSnapshot(twincodeRecord);
            for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                evroren.getObserverExecutor().execute(new Runnable() {
                    public void run() {
                        ((Observer) serviceObserver).onUpdateTwincode(requestId, twincodeSnapshot);
                    }
                });
            }
        }

    }
}
