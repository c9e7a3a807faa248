package org.evroren.device.android.evroren.directory;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.ContextSource.DirectoryObserver;
import org.evroren.device.android.evroren.ContextSource.DirectoryServiceConfiguration;
import org.evroren.device.android.evroren.property.ConfigElementList;
import org.evroren.device.android.evroren.property.ConfigValue;
import org.evroren.device.android.evroren.property.XmlValue;

/**
 *
 * DirectoryServiceImpl
 *
 * <p>Handles the directory contexts and nodes received from the directory service: they are kept in a cache,
 * saved in the directory store and the registered {@link DirectoryObserver}s are informed about them.
 */
public class DirectoryServiceImpl extends AbstractService implements org.evroren.device.android.evroren.ContextSource {

    /**
     * Maps a context name to its id. Every notifyContext* call writes it, so a later context with
     * the same name replaces the earlier id. Entries are never removed in this class.
     */
    private HashMap idByName;
    /**
     * Cache of contexts and nodes keyed by id. Both kinds share one map. Every get, put and remove
     * happens under the instance lock, but the cached objects themselves (time stamp, children)
     * are changed after the lock is released.
     */
    private HashMap objectsById;
    private DirectoryStore storage;
    /**
     * Registered together with packetListener in onConnect(), so only packets that pass this filter
     * reach the listener.
     */
    private org.jivesoftware.smack.filter.PacketFilter packetFilter;
    private PacketListener packetListener;

    private final String directoryDomain;

    /**
     * Picked by the ordinal of DIRECTORY_SERVICE_ID, so the order of SERVICE_NAMES must follow the
     * order of that enum.
     */
    public static final String directoryServiceName = SERVICE_NAMES[BaseService.BaseServiceId.DIRECTORY_SERVICE_ID.ordinal()];

    public DirectoryServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {

        super(evrorenImpl, connection);

        this.setConfiguration(new DirectoryServiceConfiguration());
        this.storage = new DirectoryStore();
        // Joins the service name and the Evroren domain with a dot.
        this.directoryDomain = directoryServiceName + "." + evrorenImpl.getDomain();

        this.idByName = new HashMap();
        this.objectsById = new HashMap();

        // Filter all DirectoryRequest packets.
        packetFilter = new org.jivesoftware.smack.filter.PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // DirectoryPacketListener casts every packet it gets to DirectoryRequest without a
                // check, so this test is what keeps that cast from failing.
                return packet instanceof DirectoryRequest;
            }
        };

        packetListener = new DirectoryPacketListener(this);
    }

    public void configure(BaseService.ServiceConfiguration config) {

        // A null config or one of another type disables the service instead of throwing. When it
        // matches, a fresh default configuration is stored, and only serviceOn and
        // cacheExpireTimeout are taken from the argument.
        if (config != null && config instanceof DirectoryServiceConfiguration) {
            setConfiguration(new DirectoryServiceConfiguration());
            this.setServiceOn(config.serviceOn);
            this.setEnabled(true);
            setCacheExpireTimeout(config.cacheExpireTimeout);

        } else {
            this.setEnabled(false);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        DirectoryProvider.register();
    }

    // *******************************************************************************************************************
    // * API definition
    // *******************************************************************************************************************

    @Override
    public void onConnect() {

        super.onConnect();

        // The same packetListener instance must be passed to the removal in onDisconnect(). Packets that
        // arrive while the service is stopped are not seen.
        connection.addPacketListener(packetListener, packetFilter);
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();

        connection.removePacketListener(packetListener);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db) {

        super.onCreateDatabase(db);

        storage.createTables(db);
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        super.onUpgradeDatabase(db, oldVersion, newVersion);

        storage.upgradeTables(db, oldVersion, newVersion);
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase db) {

        // Runs on every open and not only on creation, so ensureTables must do nothing harmful
        // when the tables already exist.
        storage.ensureTables(db);
    }

    // *******************************************************************************************************************
    // * extractor services
    // *******************************************************************************************************************

    /**
     * Parse the XML stanza and extract the NodeContext object.
     *
     * @param request
     *          the XML stanza.
     * @return the NodeContext object.
     */
    NodeContext parseContext(DirectoryRequest request) {

        UUID id = request.getUUID("id");
        long modificationDate = request.getLong("modification-date");
        String name = request.getString("name");
        List<UUID> nodeIds = new ArrayList<UUID>();
        {
            XmlValue value = request.getElement("node-ids");
            // Only an element whose isReadOnly() is true is read as a list. A missing element or
            // one of another kind leaves nodeIds empty rather than failing.
            if (value != null && value.isReadOnly()) {
                ConfigElementList list = (ConfigElementList) value;
                for (XmlValue child : list.getElements()) {
                    // Only hidden children are read, as ConfigValue entries holding a UUID string.
                    // A null value is skipped. A malformed string makes UUID.fromString throw
                    // IllegalArgumentException, which ends the parse with no context built.
                    if (child.isHidden()) {
                        String property = (String) ((ConfigValue) child).getValue();
                        if (property != null) {
                            nodeIds.add(UUID.fromString(property));
                        }
                    }
                }
            }
        }
        List<BaseService.Attribute> attributes = new ArrayList<BaseService.Attribute>();
        {
            XmlValue value = request.getElement("attributes");
            if (value != null && value.isReadOnly()) {
                ConfigElementList list = (ConfigElementList) value;
                for (XmlValue child : list.getElements()) {
                    // Hidden children typed "string" or "bitmap" become attributes and other types
                    // are dropped. An empty child gives an attribute that carries only its name.
                    if (child.isHidden()) {
                        ConfigValue config = (ConfigValue) child;
                        if ("string".equals(config.getType())) {
                            attributes.add(new BaseService.StringAttribute(config.getName(), config.getStringValue()));

                        } else if ("bitmap".equals(config.getType())) {
                            attributes.add(new BaseService.BitmapAttribute(config.getName(), config.getBitmap()));
                        }

                    } else if (child.isEmpty()) {
                        attributes.add(new BaseService.ValueAttribute(child.getName()));
                    }
                }
            }
        }
        // The time stamp comes from System.nanoTime(), a local monotonic clock used to measure age
        // in the cache. It has no relation to modificationDate, which comes from the stanza. A
        // context has no content, so null is passed as its content id.
        return new NodeContext(id, modificationDate, System.nanoTime(), name, null, nodeIds, attributes);
    }

    /**
     * Parse the XML stanza and extract the DirectoryNode object.
     *
     * @param request
     *          the XML stanza.
     * @return the DirectoryNode object.
     */
    DirectoryNode parseNode(DirectoryRequest request) {

        UUID id = request.getUUID("id");
        long modificationDate = request.getLong("modification-date");
        UUID contextId = request.getUUID("context-id");
        UUID parentId = request.getUUID("parent-id");
        String name = request.getString("name");
        UUID contentId = request.getUUID("content-id");
        List<UUID> nodeIds = new ArrayList<UUID>();
        {
            XmlValue value = request.getElement("node-ids");
            if (value != null && value.isReadOnly()) {
                ConfigElementList list = (ConfigElementList) value;
                for (XmlValue child : list.getElements()) {
                    if (child.isHidden()) {
                        String property = (String) ((ConfigValue) child).getValue();
                        if (property != null) {
                            nodeIds.add(UUID.fromString(property));
                        }
                    }
                }
            }
        }
        List<BaseService.Attribute> attributes = new ArrayList<BaseService.Attribute>();
        {
            XmlValue value = request.getElement("attributes");
            if (value != null && value.isReadOnly()) {
                ConfigElementList list = (ConfigElementList) value;
                for (XmlValue child : list.getElements()) {
                    if (child.isHidden()) {
                        ConfigValue config = (ConfigValue) child;
                        if ("string".equals(config.getType())) {
                            attributes.add(new BaseService.StringAttribute(config.getName(), config.getStringValue()));

                        } else if ("bitmap".equals(config.getType())) {
                            attributes.add(new BaseService.BitmapAttribute(config.getName(), config.getBitmap()));
                        }

                    } else if (child.isEmpty()) {
                        attributes.add(new BaseService.ValueAttribute(child.getName()));
                    }
                }
            }
        }
        // As for contexts, the time stamp comes from the local monotonic clock, while the
        // modification date and all ids come from the stanza.
        return new DirectoryNode(id, modificationDate, System.nanoTime(), contextId, parentId, name, contentId, nodeIds, attributes);
    }

    /**
     * Extract the node or context id in the XML stanza and return it.
     *
     * @param request the XML stanza received for the request.
     * @return the extracted identifier.
     */
    final UUID parseId(DirectoryRequest request) {

        return request.getUUID("id");
    }

    // *******************************************************************************************************************
    // * Asynchronous response processing onX services
    // *******************************************************************************************************************

    /**
     * Refresh the time stamp of the cached object when its modification date is unchanged, then the time stamp
     * of its children.
     *
     * @param id identifier of the object to refresh.
     * @param modificationDate
     *          the modification date received, compared with the cached one.
     */
    void refreshContextTime(final UUID id, long modificationDate) {

        DirectoryNode node;
        // Only the lookup holds the lock. The time stamp and the children are updated after it is
        // released.
        synchronized (this) {
            node = (DirectoryNode) objectsById.get(id);
        }
        // The object's own time stamp is refreshed only when the received date equals the cached
        // one.
        if (node != null && node.getModificationDate() == modificationDate) {
            node.setTimeStamp(System.nanoTime());
        }

        // Children are touched whenever the object is cached, even when the dates differ.
        if (node != null) {
            for (UUID nid : node.getNodeIds()) {
                touchNode(nid);
            }
        }
    }

    /**
     * Called by the response processing with a new context.
     * Update the cache, drop the cached nodes that are no longer listed by the context,
     * save the context in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param context
     *         the context snapshot (complete).
     */
    void notifyContextUpdated(final long requestId, final NodeContext context) {
        // An incomplete context is ignored entirely: it is not cached, stored or notified.
        if (!context.isComplete()) {
            return;
        }

        NodeContext old;
        synchronized (this) {
            // The new snapshot replaces the cached one before the comparison, so the cache holds
            // the latest instance even when nothing changed.
            old = (NodeContext) objectsById.put(context.getNodeId(), context);
            idByName.put(context.getName(), context.getNodeId());
        }

        // An equal snapshot only refreshes time stamps. The store is not written and observers are
        // not called.
        if (old != null) {
            if (old.equals(context)) {
                refreshContextTime(context.getNodeId(), context.getModificationDate());
                return;
            }

            // Nodes listed by the old context but not by the new one are removed from the cache
            // and the store, with one nodeRemoved notification each. For example, old [A, B, C]
            // and new [B, C, D] removes only A, and D is not added here.
            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!context.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
       }

        // Persist the context before informing the observers.
        this.storage.saveContext(context);

        // Notify our observers.
        final NodeContext.NodeContextInfo info = new NodeContext.NodeContextInfo(context);
        // Each observer is called on the observer executor, not on the packet thread. One info
        // object is built and shared by all observers.
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).contextUpdated(requestId, info);
                }
            });
        }
    }

    /**
     * Called by the response processing with a refreshed context.
     * Update the cache, drop the cached nodes that are no longer listed by the context,
     * save the context in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param context
     *         the context snapshot (complete).
     */
    void notifyContextAdded(final long requestId, final NodeContext context) {
        // Same steps as notifyContextUpdated. Only the observer callback differs.
        if (!context.isComplete()) {
            return;
        }

        NodeContext old;
        synchronized (this) {
            old = (NodeContext) objectsById.put(context.getNodeId(), context);
            this.idByName.put(context.getName(), context.getNodeId());
        }

        if (old != null) {
            if (old.equals(context)) {
                refreshContextTime(context.getNodeId(), context.getModificationDate());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!context.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the context before informing the observers.
        this.storage.saveContext(context);

        // Notify our observers.
        final NodeContext.NodeContextInfo info = new NodeContext.NodeContextInfo(context);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).contextAdded(requestId, info);
                }
            });
        }
    }

    /**
     * Called by the response processing with an added context.
     * Update the cache, save the context in the directory store, drop the cached nodes that are
     * no longer listed by the context and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param context
     *         the context snapshot (complete).
     */
    void notifyContextModified(final long requestId, final NodeContext context) {
        // Incomplete snapshots are dropped before anything is cached.
        if (!context.isComplete()) {
            return;
        }

        NodeContext old;
        synchronized (this) {
            old = (NodeContext) objectsById.put(context.getNodeId(), context);
            this.idByName.put(context.getName(), context.getNodeId());
        }

        // Persist the context before informing the observers.
        this.storage.saveContext(context);

        // Here the store has already been written, so an equal snapshot is still saved and then
        // only refreshes time stamps.
        if (old != null) {
            if (old.equals(context)) {
                refreshContextTime(context.getNodeId(), context.getModificationDate());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!context.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Notify our observers.
        final NodeContext.NodeContextInfo info = new NodeContext.NodeContextInfo(context);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).contextModified(requestId, info);
                }
            });
        }
    }

    /**
     * Called by the response processing with an updated context.
     * Update the cache, drop the cached nodes that are no longer listed by the context,
     * update the context in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param context
     *         the context snapshot (complete).
     */
    void notifyContextRemoved(final long requestId, final NodeContext context) {
        // Incomplete snapshots are dropped before anything is cached.
        if (!context.isComplete()) {
            return;
        }

        NodeContext old;
        synchronized (this) {
            old = (NodeContext) objectsById.put(context.getNodeId(), context);
            this.idByName.put(context.getName(), context.getNodeId());
        }

        if (old != null) {
            if (old.equals(context)) {
                // An equal snapshot touches the context and all of its descendants, with no
                // modification date check.
                touchNode(context.getNodeId());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!context.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the context before informing the observers.
        this.storage.updateNode(context);

        // Notify our observers.
        final NodeContext.NodeContextInfo info = new NodeContext.NodeContextInfo(context);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).contextRemoved(requestId, info);
                }
            });
        }
    }

    /**
     * Refresh the time stamp of the cached node when its modification date is unchanged, then the time stamp
     * of its children.
     *
     * @param id identifier of the node to refresh.
     * @param modificationDate
     *          the modification date received, compared with the cached one.
     */
    void refreshNodeTime(final UUID id, final long modificationDate) {

        DirectoryNode node;
        // Only the lookup holds the lock. The time stamp and the children are updated after it is
        // released.
        synchronized (this) {
            node = (DirectoryNode) objectsById.get(id);
        }
        // The node's own time stamp is refreshed only when its cached date matches. Its children
        // are touched in every case where the node is cached.
        if (node != null && node.getModificationDate() == modificationDate) {
            node.setTimeStamp(System.nanoTime());
        }

        if (node != null) {
            for (UUID nid: node.getNodeIds()) {
                touchNode(nid);
            }
        }
    }

    /**
     * Called by the response processing with a new node.
     * Update the cache, drop the cached children that are no longer listed by the node,
     * save the node in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param node
     *          the node snapshot.
     */
    void notifyNodeUpdated(final long requestId, final DirectoryNode node) {
        // Incomplete nodes are ignored: they are not cached, stored or notified.
        if (!node.isComplete()) {
            return;
        }

        DirectoryNode old;
        synchronized (this) {
            // Nodes are keyed by getNodeId() in the same map as contexts.
            old = (DirectoryNode) objectsById.put(node.getNodeId(), node);
        }

        if (old != null) {
            // An equal snapshot touches the node and its descendants. The store is not written and
            // observers are not called.
            if (old.equals(node)) {
                touchNode(node.getNodeId());
                return;
            }

            // Children listed by the old node but absent from the new one are removed from the
            // cache and the store, and each is notified.
            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!node.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the node before informing the observers.
        this.storage.saveNode(node);

        // Notify our observers.
        final DirectoryNode.NodeSnapshot snapshot = new DirectoryNode.NodeSnapshot(node);
        // Observers run on the executor. One snapshot is shared by all of them.
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).nodeUpdated(requestId, snapshot);
                }
            });
        }
    }

    /**
     * Refresh the time stamp of the cached node when its modification date is unchanged, then the time stamp
     * of its children.  Used for the refresh-node responses.
     *
     * @param id identifier of the node to refresh.
     * @param modificationDate
     *          the modification date received, compared with the cached one.
     */
    void refreshNodeTimeOnRefresh(final UUID id, final long modificationDate) {

        DirectoryNode node;
        synchronized (this) {
            node = (DirectoryNode) objectsById.get(id);
        }
        // The time stamp is refreshed only on an equal modification date. Children are touched
        // whenever the node is cached.
        if (node != null && node.getModificationDate() == modificationDate) {
            node.setTimeStamp(System.nanoTime());
        }

        if (node != null) {
            for (UUID nid: node.getNodeIds()) {
                touchNode(nid);
            }
        }
    }

    /**
     * Called by the response processing with a refreshed node.
     * Update the cache, drop the cached children that are no longer listed by the node,
     * save the node in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param node
     *          the node snapshot.
     */
    void notifyNodeAdded(final long requestId, final DirectoryNode node) {
        // Same steps as notifyNodeUpdated. Only the observer callback differs.
        if (!node.isComplete()) {
            return;
        }

        DirectoryNode old;
        synchronized (this) {
            old = (DirectoryNode) objectsById.put(node.getNodeId(), node);
        }

        if (old != null) {
            if (old.equals(node)) {
                touchNode(node.getNodeId());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!node.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the node before informing the observers.
        this.storage.saveNode(node);

        // Notify our observers.
        final DirectoryNode.NodeSnapshot snapshot = new DirectoryNode.NodeSnapshot(node);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).nodeAdded(requestId, snapshot);
                }
            });
        }
    }

    /**
     * Called by the response processing with an added node.
     * Update the cache, drop the cached children that are no longer listed by the node,
     * save the node in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param node
     *          the node snapshot.
     */
    void notifyNodeModified(final long requestId, final DirectoryNode node) {
        // Same steps as notifyNodeUpdated. Only the observer callback differs.
        if (!node.isComplete()) {
            return;
        }

        DirectoryNode old;
        synchronized (this) {
            old = (DirectoryNode) objectsById.put(node.getNodeId(), node);
        }

        if (old != null) {
            if (old.equals(node)) {
                touchNode(node.getNodeId());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!node.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the node before informing the observers.
        this.storage.saveNode(node);

        // Notify our observers.
        final DirectoryNode.NodeSnapshot snapshot = new DirectoryNode.NodeSnapshot(node);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).nodeModified(requestId, snapshot);
                }
            });
        }
    }

    /**
     * Called by the response processing with an updated node.
     * Update the cache, drop the cached children that are no longer listed by the node,
     * update the node in the directory store and inform the registered observers.
     *
     * @param requestId
     *          the request identifier received with the response processing.
     * @param node
     *          the node snapshot.
     */
    void notifyNodeRemoved(final long requestId, final DirectoryNode node) {
        // Same cache handling as the other node handlers, but the store write uses
        // updateNodeContent.
        if (!node.isComplete()) {
            return;
        }

        DirectoryNode old;
        synchronized (this) {
            old = (DirectoryNode) objectsById.put(node.getNodeId(), node);
        }

        if (old != null) {
            if (old.equals(node)) {
                touchNode(node.getNodeId());
                return;
            }

            List<UUID> toRemove = new ArrayList<UUID>();
            for (UUID nid : old.getNodeIds()) {
                if (!node.getNodeIds().contains(nid)) {
                    toRemove.add(nid);
                }
            }
            for (UUID nid : toRemove) {
                removeNode(requestId, nid);
            }
        }

        // Persist the node before informing the observers.
        this.storage.updateNodeContent(node);

        // Notify our observers.
        final DirectoryNode.NodeSnapshot snapshot = new DirectoryNode.NodeSnapshot(node);
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).nodeRemoved(requestId, snapshot);
                }
            });
        }
    }

    // *******************************************************************************************************************
    // * Private methods
    // *******************************************************************************************************************

    void refreshContextTimeLocked(final UUID id, final long modificationDate) {

        // Unlike refreshContextTime, the whole walk, including the recursive touchNode calls, runs
        // while holding the instance lock. touchNode takes the same lock again, which Java
        // monitors allow.
        synchronized (this) {
            DirectoryNode node = (DirectoryNode) objectsById.get(id);
            if (node != null && node.getModificationDate() == modificationDate) {
                node.setTimeStamp(System.nanoTime());
            }

            if (node != null) {
                for (UUID cid : node.getNodeIds()) {
                    touchNode(cid);
                }
            }
        }
    }

    /**
     * Remove the node from the cache and from its parent, delete it from the directory store
     * and inform the registered observers.
     *
     * @param requestId
     *          the request identifier
     * @param nodeId
     *          the node identifier to remove.
     */
    void removeNode(final long requestId, final UUID nodeId) {

        DirectoryNode old;
        synchronized (this) {
            // The store delete and the observer notification below run even when the id was not
            // cached, so an unknown id still produces a nodeRemoved event.
            old = (DirectoryNode) objectsById.remove(nodeId);
        }

        // Only this node leaves the cache. Its own children stay cached.
        if (old != null) {
            DirectoryNode parent;
            synchronized (this) {
                // The parent is looked up in a separate locked section and changed after the lock
                // is released.
                parent = (DirectoryNode) objectsById.get(old.getParentId());
            }
            if (parent != null) {
                parent.removeChild(old);
            }
        }

        this.storage.deleteNode(nodeId);

        // Notify our observers.
        for (final BaseService.ServiceObserver observer : getObservers()) {
            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryObserver) observer).nodeRemoved(requestId, nodeId);
                }
            });
        }
    }

    /**
     * Walks the node ids depth first, taking the lock only for each lookup. An id that is not
     * cached ends that branch. The ids must form a tree: a node listed under itself or under a
     * descendant recurses until the stack overflows.
     */
    private void touchNode(UUID uuid) {

        DirectoryNode node;
        synchronized (this) {
            node = (DirectoryNode) objectsById.get(uuid);
        }
        if (node != null) {
            node.setTimeStamp(System.nanoTime());

            for (UUID nid: node.getNodeIds()) {
                touchNode(nid);
            }
        }
    }
}
