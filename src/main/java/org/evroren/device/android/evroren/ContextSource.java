/*
 * Declares the directory service at version 1.5.1. A context is the root node of a tree of nodes,
 * and observers hear each context or node being updated, added, modified or removed, tagged with
 * the request id.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/**
 * The directory service: contexts and their trees of nodes, as the directory server pushes them.
 */
public interface ContextSource extends BaseService {

    String VERSION = "1.5.1";

    class DirectoryServiceConfiguration extends ServiceConfiguration {

        public DirectoryServiceConfiguration() {

            // Off by default, unlike the account and connectivity services.
            super(BaseServiceId.DIRECTORY_SERVICE_ID, VERSION, false);
        }
    }

    /**
     * A directory node. getNodeIds() lists the child ids (UUID), getAttributes() the
     * BaseService.Attribute values.
     */
    interface NodeInfo {

        UUID getNodeId();

        UUID getContextId();

        UUID getParentId();

        String getName();

        UUID getContentId();

        /**
         * Raw lists, so callers cast each element.
         */
        List getNodeIds();

        List getAttributes();
    }

    /**
     * A context: the root node of a directory tree.
     */
    interface ContextAccessor extends NodeInfo {

    }

    interface DirectoryObserver extends BaseService.ServiceObserver {

        void contextUpdated(long requestId, ContextAccessor context);

        void contextAdded(long requestId, ContextAccessor context);

        void contextModified(long requestId, ContextAccessor context);

        void contextRemoved(long requestId, ContextAccessor context);

        void nodeUpdated(long requestId, NodeInfo node);

        void nodeAdded(long requestId, NodeInfo node);

        void nodeModified(long requestId, NodeInfo node);

        void nodeRemoved(long requestId, NodeInfo node);

        /**
         * Overload that carries only the removed node's id.
         */
        void nodeRemoved(long requestId, UUID nodeId);
    }
}
