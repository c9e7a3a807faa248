/*
 * Caches repository objects received from the server and reports changes to registered observers.
 * Repository IQs reach the packet listener only between onConnect and onDisconnect. An error
 * answer is fanned out to observers. A full get answer is parsed into a RepositoryObject and
 * passed to notifyObjectChanged, while a status 2 get answer only refreshes the cached object's
 * access time. The objects map is shared by these paths and guarded by this service's lock; the
 * store and observer calls run outside it. The database callbacks pass the SQLite database on to
 * RepositoryStore.
 */
package org.evroren.device.android.evroren.repository;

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
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.RepositoryService;
import org.evroren.device.android.evroren.RepositoryService.RepositoryServiceConfiguration;
import org.evroren.device.android.evroren.RepositoryService.RepositoryObserver;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.XmlValue;

public class RepositoryServiceImpl extends AbstractService implements RepositoryService {
    
    /**
     * Indexes SERVICE_NAMES by the ordinal of REPOSITORY_SERVICE_ID, so the array order has to
     * match the enum order.
     */
    public final static String serviceName = SERVICE_NAMES[BaseService.BaseServiceId.REPOSITORY_SERVICE_ID.ordinal()];
    
    private RepositoryStore store;
    
    private final String serviceAddress;
    
    private PacketFilter packetFilter;
    private PacketListener packetListener;
    
    /**
     * UUID to RepositoryObject map. Every read and write holds the lock on this service.
     */
    private HashMap objects;
    
    /**
     * Create the repository service.
     * 
     * @see AbstractService#AbstractService(EvrorenImpl, Connection)
     * 
     * @param evroren
     *            the evroren implementation instance
     * @param smackConnection
     *            the XMPP connection
     */
    public RepositoryServiceImpl(EvrorenImpl evroren, Connection smackConnection) {
        super(evroren, smackConnection);
        
        // Installs a default configuration so the service has one before configure is called.
        setConfiguration(new RepositoryServiceConfiguration());
        
        // Created without a database. onCreateDatabase, onUpgradeDatabase or onOpenDatabase later
        // pass one to it.
        store = new RepositoryStore();
        
        // Service name, a dot, then the evroren domain.
        serviceAddress = serviceName + "." + evroren.getDomain();
        
        objects = new HashMap();
        
        // Only RepositoryIq packets pass, so the cast in the listener cannot fail.
        packetFilter = new PacketFilter() {
            
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof RepositoryIq) {
                    return true;
                }
                
                return false;
            }
        };
        
        packetListener = new PacketListener() {
            
            @Override
            public void processPacket(Packet packet) {
                // Actions other than on-error and on-get-object match no branch and are ignored.
                RepositoryIq iq = (RepositoryIq)packet;
                final String action = iq.getAction();
                final long requestId = iq.getRequestId();
                
                // Each observer is called on the observer executor, not on the XMPP thread. Every
                // registered observer is cast to RepositoryObserver.
                if ("evroren:repository:on-error".equals(action)) {
                    for (final BaseService.ServiceObserver observer: getObservers()) {
                        // Code and parameter are read inside the loop, once per observer, and
                        // captured by that observer's task.
                        final EvrorenException.ErrorCode code = iq.getErrorCode("code");
                        final String parameter = iq.getString("parameter");
                        RepositoryServiceImpl.this.evroren.getObserverExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ((RepositoryObserver)observer).onError(requestId, code, parameter);
                            }
                        });
                    }
                    
                } else if ("evroren:repository:on-get-object".equals(action)) {
                    // For status 2 only id and modification date are read. The cached object is
                    // kept and only its access time is refreshed.
                    if (iq.getStatus() == 2) {
                        UUID objectId = iq.getUUID("id");
                        long modificationDate = iq.getLong("modification-date");
                        
                        updateAccessTime(objectId, modificationDate);                        
                        
                    } else {
                        // Every status other than 2 is treated as a full object answer.
                        RepositoryObject object = parseObject(iq);
                        
                        notifyObjectChanged(requestId, object);
                    }
                }                
            }
        };
    }
    
    /*
     * Override Service methods
     */

    /**
     * Configuration of the service to setup and configure the handler.
     * 
     * @param serviceConfiguration a RepositoryServiceConfiguration object 
     */
    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {
        // Any other type, including null, leaves the service marked unconfigured.
        if (serviceConfiguration != null && serviceConfiguration instanceof RepositoryServiceConfiguration) {
            setConfiguration(new RepositoryServiceConfiguration());
            setServiceOn(serviceConfiguration.serviceOn);
            setEnabled(true);
            setCacheExpireTimeout(serviceConfiguration.cacheExpireTimeout);
            
        } else 
            setEnabled(false);
    }
    
    @Override
    public void onCreate() {
        // The provider is registered at creation, before onConnect adds the packet listener.
        super.onCreate();
        
        // Register the IQ provider for the service
        RepositoryIqProvider.register();
    }
    
    @Override
    public void onConnect() {
        super.onConnect();
        
        connection.addPacketListener(packetListener, packetFilter);
    }
    
    @Override
    public void onDisconnect() {
        super.onDisconnect();
        
        // Pairs with the add in onConnect. Without it, a stopped service would keep receiving
        // packets.
        connection.removePacketListener(packetListener);
    }
    
    /**
     * Sets the database for the service
     * 
     * @see AbstractService#onCreateDatabase(SQLiteDatabase)
     * 
     * @param database a SQLiteDatabase object
     */
    @Override
    public void onCreateDatabase(SQLiteDatabase database) {
        super.onCreateDatabase(database);
        
        store.setDatabase(database);
    }
    
    @Override
    public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        super.onUpgradeDatabase(database, oldVersion, newVersion);
        
        store.upgrade(database, oldVersion, newVersion);
    }
    
    @Override
    public void onOpenDatabase(SQLiteDatabase database) {
        // Unlike the other two database callbacks, this one does not call the superclass method.
        store.attachDatabase(database);
    }
    
    /*
     * Private methods
     */
    
    private RepositoryObject parseObject(RepositoryIq iq) {
        // Builds a new RepositoryObject from a full answer. It neither reads nor changes the
        // cache, so it runs without the lock.
        UUID objectId = iq.getUUID("id");
        long modificationDate = iq.getLong("modification-date");
        UUID schemaId = iq.getUUID("schema-id");
        // Narrowed from long to int. Values outside the int range wrap.
        int schemaVersion = (int)iq.getLong("schema-version");
        String serializer = iq.getString("serializer");
        boolean immutable = iq.getBoolean("immutable");
        String content = iq.getString("content");
        
        // Never null: when the element is absent, the object gets an empty list. Elements that are
        // not values are skipped.
        List exclusiveContents = new ArrayList();
        XmlValue exclusiveContentsXml = iq.getElement("exclusive-contents");
        // isReadOnly is true for ConfigElementList, and the cast below relies on that check. An
        // element of any other kind is treated as if it were absent.
        if (exclusiveContentsXml != null && exclusiveContentsXml.isReadOnly()) {
            List contentList = ((ConfigElementList)exclusiveContentsXml).getElements();
            for (Object element: contentList) {
                XmlValue contentValue = (XmlValue)element;
                // isHidden is true for ConfigValue, so name-only values and nested lists are left
                // out. Only the raw values are kept and their names are dropped, which leaves
                // position as the only link back to the XML.
                if (contentValue.isHidden()) {
                    exclusiveContents.add(((ConfigValue)contentValue).getValue());
                }
            }
        }
        
        // The access time is stamped at parse time with nanoTime, the same clock updateAccessTime
        // uses.
        return new RepositoryObject(objectId, modificationDate, System.nanoTime(), schemaId, schemaVersion, serializer, immutable, content, exclusiveContents);
    }
    
    /**
     * Called for status 2 answers and from notifyObjectChanged when the new object equals the
     * cached one. An id that is not cached is ignored, so a status 2 answer never creates an
     * entry.
     */
    private void updateAccessTime(UUID objectId, long modificationDate) {
        synchronized(this) {
            RepositoryObject object = (RepositoryObject)objects.get(objectId);
            if (object != null) {
                // The refresh applies only when the cached version has the same modification date.
                // A reply about another version leaves the access time unchanged.
                if (object.getModificationDate() == modificationDate) {
                    object.setAccessTime(System.nanoTime());
                }
            }
        }       
    }
    
    /**
     * The new object replaces the cached one even when the two are equal. Example: the cache holds
     * A with date 10 and an equal A' arrives. A' is stored and nothing is notified, and A' then
     * gets a fresh access time, because the date check compares A' with itself unless another
     * update replaced it in between.
     */
    private void notifyObjectChanged(long requestId, RepositoryObject object) {
        RepositoryObject currentObject;
        
        // Lookup and replace share one lock, so two concurrent updates each see a consistent
        // previous value. The new object is stored before anyone is notified.
        synchronized(this) {
            currentObject = (RepositoryObject)objects.get(object.getObjectId());
            objects.put(object.getObjectId(), object);
        }
        
        // The store and observers are called outside the lock. One snapshot is built and shared by
        // every observer.
        if (currentObject == null || !currentObject.equals(object)) {
            // The store is told about the change before any observer task is queued.
            store.onObjectChanged(object);
            
            RepositoryObject.RepositoryObjectSnapshot snapshot = new RepositoryObject.RepositoryObjectSnapshot(object);
            
            for (final BaseService.ServiceObserver observer : getObservers()) {
                // Tasks are queued in the order getObservers returns; when each one runs depends
                // on the executor.
                evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((RepositoryObserver)observer).onGetObject(requestId, snapshot);
                    }
                });
            }
            
        } else {        
            // When nothing is reported, the cached entry is still marked as just accessed.
            updateAccessTime(object.getObjectId(), object.getModificationDate());
        }
    }
}
