/*
 * Sends twincode requests as SET IQs addressed to the service domain and keeps the answers in two
 * layers: an in-memory map and the DAO table. Replies come back through
 * TwincodeOutboundPacketListener, which calls parseTwincode, the touch methods and the notify
 * methods here; these update the map and the table and then tell observers through the observer
 * executor. onConnect and onDisconnect add and remove that listener. The database callbacks hand
 * the SQLite database to the DAO before any lookup can reach storage. Staleness is judged from
 * nanosecond access times compared against the expire timeout and the evict time set by evictAll.
 */
package org.evroren.device.android.evroren.storage.outbound;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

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
import org.evroren.device.android.evroren.TwincodeOutboundService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.property.BitmapProperty;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.LongProperty;
import org.evroren.device.android.evroren.property.StringProperty;
import org.evroren.device.android.evroren.property.XmlValue;
import org.evroren.device.android.evroren.twincode.TwincodeIqProvider;

/**
 * Implementation of the TwincodeOutboundService interface.
 */
public class TwincodeOutboundServiceImpl extends AbstractService implements TwincodeOutboundService {

    /**
     * The name is looked up in SERVICE_NAMES by the ordinal of this service's id and is the first
     * label of the domain built in the constructor.
     */
    public static final String serviceName = SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID.ordinal()];

    private TwincodeOutboundDao twincodeDao;
    private final String domain;
    /**
     * Shared between request methods on callers' threads and reply handling on the connection
     * thread; every read and write of it holds the lock on this service.
     */
    private HashMap<UUID, CachedTwincode> twincodes;
    private PacketFilter packetFilter;
    private PacketListener packetListener;

    public TwincodeOutboundServiceImpl(EvrorenImpl evroren, final Connection connection) {

        super(evroren, connection);

        setConfiguration(new TwincodeOutboundServiceConfiguration());
        this.twincodeDao = new TwincodeOutboundDao();
        // Every IQ is addressed to this domain, and getPeerId builds peer ids from it.
        this.domain = serviceName + "." + evroren.getDomain();
        this.twincodes = new HashMap<UUID, CachedTwincode>();
        // Only TwincodeOutboundIQ packets pass, which is what lets the listener cast without
        // checking.
        this.packetFilter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {

                return packet instanceof TwincodeOutboundIQ;
            }
        };

        this.packetListener = new TwincodeOutboundPacketListener(this);
    }

    /**
     * A configuration of the right type enables the service and copies serviceOn and the cache
     * expire timeout. Anything else, null included, disables it, and then every request method
     * returns at once without sending.
     */
    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {

        if (serviceConfiguration != null && serviceConfiguration instanceof TwincodeOutboundServiceConfiguration) {
            this.setConfiguration(new TwincodeOutboundServiceConfiguration());
            this.setServiceOn(serviceConfiguration.serviceOn);
            this.setEnabled(true);
            this.setCacheExpireTimeout(serviceConfiguration.cacheExpireTimeout);
        } else {
            this.setEnabled(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TwincodeIqProvider.register();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Paired with the removal in onDisconnect, so each connect adds the listener once more
        // only after the previous disconnect removed it.
        this.connection.addPacketListener(this.packetListener, this.packetFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        this.connection.removePacketListener(this.packetListener);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase sqLiteDatabase) {
        super.onCreateDatabase(sqLiteDatabase);

        this.twincodeDao.createTable(sqLiteDatabase);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        super.onUpgradeDatabase(sqLiteDatabase, oldVersion, newVersion);

        this.twincodeDao.upgradeTable(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase sqLiteDatabase) {

        // Does not call super; it runs createTableIfNeeded so that the DAO holds the database on
        // every open, not only when the database is created or upgraded.
        this.twincodeDao.createTableIfNeeded(sqLiteDatabase);
    }

    @Override
    public void getTwincode(long requestId, UUID twincodeId) {

        if (!isEnabled()) {
            return;
        }

        CachedTwincode twincode = null;

        synchronized (this) {
            twincode = this.twincodes.get(twincodeId);
        }

        if (twincode == null) {
            // The table read runs outside the service lock, so a reply may store an entry for this
            // id while the load is in progress.
            twincode = this.twincodeDao.loadTwincode(twincodeId);
            if (twincode != null) {
                synchronized (this) {
                    // A reply stored meanwhile is newer than the database copy and stays.
                    if (this.twincodes.get(twincodeId) == null) {
                        this.twincodes.put(twincode.getUuid(), twincode);
                    } else {
                        twincode = this.twincodes.get(twincodeId);
                    }
                }
            }
        }

        if (twincode != null) {
            long modificationDate = twincode.getModificationDate();
            // Observers receive a TwincodeCopy built from the entry instead of the cached object.
            CachedTwincode.TwincodeCopy object = new CachedTwincode.TwincodeCopy(twincode);

            // Unlike the notify methods, this hit path does not go through the observer executor.
            for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                ((TwincodeOutboundService.ServiceObserver) serviceObserver).onGetTwincode(requestId, object);
            }

            // An access time of 0, left by evictTwincode, is below any positive refresh period, so
            // an evicted entry is always refreshed. Otherwise a refresh is sent once
            // getCacheExpireTimeout nanoseconds have passed since the last access.
            long accessTime = twincode.getAccessTime();

            // Ask the server for a refresh when the cached twincode is stale.
            if (accessTime < getEvictTime() || System.nanoTime() - accessTime >= getCacheExpireTimeout()) {

                // With a 60 s timeout (60,000,000,000 ns) and the last access 30 s ago, no refresh
                // is sent; at 61 s one is. An access time earlier than the evictAll time also
                // forces one. The cached modification date lets the server answer with a status 2
                // reply, which only touches the entry.
                TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

                iq.setPacketID(Packet.nextID());
                iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
                iq.setFrom(this.evroren.getJid());
                iq.setTo(domain);
                iq.setRequestId(requestId);
                iq.setAction("evroren:twincode:outbound:refresh-twincode");
                iq.setAttribute("id", twincodeId);
                iq.setAttribute("modification-date", modificationDate);

                this.sendPacket(requestId, iq);
            }
        } else {
            TwincodeOutboundIQ iq = new TwincodeOutboundIQ();
            iq.setPacketID(Packet.nextID());
            iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            iq.setFrom(this.evroren.getJid());
            iq.setTo(domain);
            iq.setRequestId(requestId);
            iq.setAction("evroren:twincode:outbound:get-twincode");
            iq.setAttribute("id", twincodeId);
            // A modification date of 0 tells the server that no cached version exists.
            iq.setAttribute("modification-date", 0L);

            this.sendPacket(requestId, iq);
        }
    }

    @Override
    public void refreshTwincode(long requestId, UUID twincodeId) {

        if (!isEnabled()) {
            return;
        }

        CachedTwincode twincode = null;

        synchronized (this) {
            twincode = this.twincodes.get(twincodeId);
        }

        if (twincode == null) {
            twincode = this.twincodeDao.loadTwincode(twincodeId);
            if (twincode != null) {
                synchronized (this) {
                    // A reply stored meanwhile is newer than the database copy and stays.
                    if (this.twincodes.get(twincodeId) == null) {
                        this.twincodes.put(twincode.getUuid(), twincode);
                    } else {
                        twincode = this.twincodes.get(twincodeId);
                    }
                }
            }
        }

        long modificationDate = 0L;

        if (twincode != null) {
            modificationDate = twincode.getModificationDate();
        }

        TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
        iq.setFrom(this.evroren.getJid());
        iq.setTo(domain);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:outbound:refresh-twincode");
        iq.setAttribute("id", twincodeId);
        iq.setAttribute("modification-date", modificationDate);

        this.sendPacket(requestId, iq);
    }

    @Override
    public void deployTwincode(long requestId, UUID twincodeId) {

        if (!isEnabled()) {
            return;
        }

        {
            TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

            iq.setPacketID(Packet.nextID());
            iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            iq.setFrom(this.evroren.getJid());
            iq.setTo(domain);
            iq.setRequestId(requestId);
            iq.setAction("evroren:twincode:outbound:deploy-twincode");
            iq.setAttribute("id", twincodeId);

            this.sendPacket(requestId, iq);
        }
    }

    @Override
    public void undeployTwincode(long requestId, UUID twincodeId) {

        if (!isEnabled()) {
            return;
        }

        {
            TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

            iq.setPacketID(Packet.nextID());
            iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            iq.setFrom(this.evroren.getJid());
            iq.setTo(domain);
            iq.setRequestId(requestId);
            iq.setAction("evroren:twincode:outbound:undeploy-twincode");
            iq.setAttribute("id", twincodeId);

            this.sendPacket(requestId, iq);
        }
    }

    @Override
    public void updateTwincode(long requestId, UUID twincodeId, List attributes, List deletedAttributes) {

        if (!isEnabled()) {
            return;
        }

        {
            TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

            iq.setPacketID(Packet.nextID());
            iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            iq.setFrom(this.evroren.getJid());
            iq.setTo(domain);
            iq.setRequestId(requestId);
            iq.setAction("evroren:twincode:outbound:update-twincode");
            iq.setAttribute("id", twincodeId);

            {
                ConfigElementList configList = new ConfigElementList("attributes");
                // Attributes are converted by type, as invokeTwincode does.
                configList.addAttributes(attributes);
                iq.addElement(configList);
            }

            {
                // Each deleted name becomes a StringProperty with a null name. A null list still
                // sends an empty delete-attribute-names element.
                ConfigElementList configList = new ConfigElementList("delete-attribute-names");
                if (deletedAttributes != null) {
                    for (Iterator iterator = deletedAttributes.iterator(); iterator.hasNext(); ) {
                        String name = (String) iterator.next();
                        configList.add(new StringProperty(null, name));
                    }
                }
                iq.addElement(configList);
            }

            this.sendPacket(requestId, iq);
        }
    }

    @Override
    public void invokeTwincode(long requestId, UUID twincodeId, String action, List attributes) {

        if (!isEnabled()) {
            return;
        }

        {
            TwincodeOutboundIQ iq = new TwincodeOutboundIQ();

            iq.setPacketID(Packet.nextID());
            iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
            iq.setFrom(this.evroren.getJid());
            iq.setTo(domain);
            iq.setRequestId(requestId);
            iq.setAction("evroren:twincode:outbound:invoke-twincode");
            iq.setAttribute("id", twincodeId);
            iq.setAttribute("action", action);

            // The element is attached before it is filled. A null list sends an empty attributes
            // element, and list entries that are not bitmap, long or string attributes are
            // skipped.
            ConfigElementList configList = new ConfigElementList("attributes");
            iq.addElement(configList);

            if (attributes != null) {
                for (Iterator iterator = attributes.iterator(); iterator.hasNext(); ) {
                    Object object = iterator.next();
                    if (object instanceof BaseService.BitmapAttribute) {
                        BaseService.BitmapAttribute attribute = (BaseService.BitmapAttribute) object;
                        configList.add(new BitmapProperty(attribute.name, (Bitmap) attribute.value));
                    } else if (object instanceof BaseService.LongAttribute) {
                        BaseService.LongAttribute attribute = (BaseService.LongAttribute) object;
                        configList.add(new LongProperty(attribute.name, (Long) attribute.value));
                    } else if (object instanceof BaseService.StringAttribute) {
                        BaseService.StringAttribute attribute = (BaseService.StringAttribute) object;
                        configList.add(new StringProperty(attribute.name, (String) attribute.value));
                    }
                }
            }

            this.sendPacket(requestId, iq);
        }
    }

    @Override
    public String getPeerId(UUID twincodeId) {
        // Joins the id and domain as "<uuid>@<serviceName>.<evroren domain>".
        return twincodeId + "@" + this.domain;
    }

    @Override
    public void evictTwincode(UUID twincodeUUID) {
        synchronized (this) {
            CachedTwincode twincode = this.twincodes.get(twincodeUUID);
            if (twincode != null) {
                twincode.setAccessTime(0L);
            }
        }
    }

    @Override
    public void evictAll() {
        // Removes nothing; every entry whose access time is older than this instant counts as
        // stale on its next getTwincode.
        setEvictTime(System.nanoTime());
    }

    // Internal methods

    CachedTwincode parseTwincode(TwincodeOutboundIQ iq) {

        UUID twincodeUUID = iq.getUUID("id");
        long modificationDate = iq.getLong("modification-date");
        List<BaseService.Attribute> attributes = new ArrayList();

        XmlValue config = iq.getElement("attributes");
        if (config != null && config.isReadOnly()) {
            ConfigElementList configList = (ConfigElementList) config;

            for (XmlValue value : configList.getElements()) {
                if (value.isHidden()) {
                    ConfigValue property = (ConfigValue) value;

                    if ("string".equals(property.getType())) {
                        attributes.add(new BaseService.StringAttribute(property.getName(), property.getStringValue()));
                    } else if ("bitmap".equals(property.getType())) {
                        attributes.add(new BaseService.BitmapAttribute(property.getName(), property.getBitmap()));
                    }
                } else if (value.isEmpty()) {
                    attributes.add(new BaseService.ValueAttribute(value.getName()));
                }
            }
        }

        return new CachedTwincode(twincodeUUID, modificationDate, System.nanoTime(), attributes);
    }

    /**
     * Touches only when the dates match: a cached entry at modification date 5 is touched by a
     * status 2 reply dated 5, while a reply dated 7, or a missing entry, changes nothing.
     */
    void touchTwincode(UUID twincodeUUID, long modificationDate) {

        synchronized (this) {
            CachedTwincode twincode = this.twincodes.get(twincodeUUID);
            if (twincode != null && twincode.getModificationDate() == modificationDate) {
                twincode.setAccessTime(System.nanoTime());
            }
        }
    }

    /**
     * The new entry always replaces the old one in memory. When it equals the old entry, only its
     * access time is renewed, with no table write and no observer call. Otherwise it is saved with
     * insert or update, and each observer gets onGetTwincode with one shared copy through the
     * executor.
     */
    void notifyGetTwincode(final long requestId, CachedTwincode twincode) {

        CachedTwincode oldTwincode = null;
        synchronized (this) {
            oldTwincode = this.twincodes.get(twincode.getUuid());
            this.twincodes.put(twincode.getUuid(), twincode);
        }

        if (oldTwincode != null && oldTwincode.equals(twincode)) {
            touchTwincode(twincode.getUuid(), twincode.getModificationDate());
        } else {
            this.twincodeDao.saveTwincode(twincode);

            final CachedTwincode.TwincodeCopy twincodeCopy = new CachedTwincode.TwincodeCopy(twincode);

            for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                final BaseService.ServiceObserver observer = serviceObserver;

                this.evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeOutboundService.ServiceObserver) observer).onGetTwincode(requestId, twincodeCopy);
                    }
                });
            }
        }
    }

    /**
     * Same date-matching rule as touchTwincode, used for refresh replies.
     */
    void touchTwincodeRefresh(UUID twincodeUUID, long modificationDate) {

        synchronized (this) {
            CachedTwincode twincode = this.twincodes.get(twincodeUUID);
            if (twincode != null && twincode.getModificationDate() == modificationDate) {
                twincode.setAccessTime(System.nanoTime());
            }
        }
    }

    /**
     * Same flow as notifyGetTwincode, but changed entries reach observers through
     * onRefreshTwincode.
     */
    void notifyRefreshTwincode(final long requestId, CachedTwincode twincode) {

        CachedTwincode oldTwincode = null;
        synchronized (this) {
            oldTwincode = this.twincodes.get(twincode.getUuid());
            this.twincodes.put(twincode.getUuid(), twincode);
        }

        if (oldTwincode != null && oldTwincode.equals(twincode)) {
            touchTwincodeRefresh(twincode.getUuid(), twincode.getModificationDate());
        } else {
            this.twincodeDao.saveTwincode(twincode);

            final CachedTwincode.TwincodeCopy twincodeCopy = new CachedTwincode.TwincodeCopy(twincode);

            for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                final BaseService.ServiceObserver observer = serviceObserver;

                this.evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeOutboundService.ServiceObserver) observer).onRefreshTwincode(requestId, twincodeCopy);
                    }
                });
            }
        }
    }

    /**
     * Leaves the cache and the table as they are and only tells observers.
     */
    void notifyDeployTwincode(final long requestId, final UUID twincodeUUID) {

        for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
            final BaseService.ServiceObserver observer = serviceObserver;
            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeOutboundService.ServiceObserver) observer).onDeployTwincode(requestId, twincodeUUID);
                }
            });
        }
    }

    /**
     * The entry leaves memory and then the table before any observer task is queued, so observers
     * that query again find no cached copy.
     */
    void notifyUndeployTwincode(final long requestId, final UUID twincodeUUID) {

        synchronized (this) {
            this.twincodes.remove(twincodeUUID);
        }

        this.twincodeDao.deleteTwincode(twincodeUUID);

        for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
            final BaseService.ServiceObserver observer = serviceObserver;
            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeOutboundService.ServiceObserver) observer).onUndeployTwincode(requestId, twincodeUUID);
                }
            });
        }
    }

    /**
     * Unlike the get and refresh paths, this writes through the DAO's update, which rewrites only
     * an existing row. A twincode never saved before therefore stays in memory only.
     */
    void notifyUpdateTwincode(final long requestId, CachedTwincode twincode) {

        CachedTwincode oldTwincode = null;
        synchronized (this) {
            oldTwincode = this.twincodes.get(twincode.getUuid());
            this.twincodes.put(twincode.getUuid(), twincode);
        }

        if (oldTwincode != null && oldTwincode.equals(twincode)) {
            touchTwincode(twincode.getUuid(), twincode.getModificationDate());
        } else {
            this.twincodeDao.updateTwincode(twincode);

            final CachedTwincode.TwincodeCopy twincodeCopy = new CachedTwincode.TwincodeCopy(twincode);

            for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
                final BaseService.ServiceObserver observer = serviceObserver;

                this.evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeOutboundService.ServiceObserver) observer).onUpdateTwincode(requestId, twincodeCopy);
                    }
                });
            }
        }
    }

    /**
     * Nothing is cached; the invocation id is handed to each observer through the executor.
     */
    void notifyInvokeTwincode(final long requestId, final UUID invocationId) {

        for (BaseService.ServiceObserver serviceObserver : this.getObservers()) {
            final BaseService.ServiceObserver observer = serviceObserver;
            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeOutboundService.ServiceObserver) observer).onInvokeTwincode(requestId, invocationId);
                }
            });
        }
    }
}
