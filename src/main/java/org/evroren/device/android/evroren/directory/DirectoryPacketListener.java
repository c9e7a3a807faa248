/*
 * Routes each incoming directory IQ to the directory service according to its action string. An
 * error action schedules onError on every registered observer through the observer executor. For
 * the get and refresh actions, status 2 carries only an id and a modification date, which refresh
 * cache time stamps; any other status carries a full context or node, which is parsed and passed
 * to a notify method. The add, update and delete actions acknowledge SET requests before applying
 * the change.
 */
package org.evroren.device.android.evroren.directory;

import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.IQ;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.ContextSource.DirectoryObserver;

/**
 *
 * Listener for iq packets of type <tt>DirectoryRequest</tt>.
 *
 */
class DirectoryPacketListener implements PacketListener {

    /**
     * The service whose cache, directory store, observer list and packet sending every branch
     * below uses.
     */
    private final DirectoryServiceImpl directoryService;

    DirectoryPacketListener(DirectoryServiceImpl directoryService) {

        this.directoryService = directoryService;
    }

    // *******************************************************************************************************************
    // * PacketListener interface
    // *******************************************************************************************************************

    // This method is called by the XMPP Smack library to give the received packet.
    @Override
    public void processPacket(Packet packet) {

        IQ.Type type;
        String action;
        long requestId;
        // The cast holds because the service registers this listener with a filter that accepts
        // only DirectoryRequest instances.
        DirectoryRequest request = (DirectoryRequest) packet;

        type = request.getType();
        action = request.getAction();
        requestId = request.getRequestId();

        if ("evroren:directory:on-error".equals(action)) {
            // The code and parameter are read once per observer inside the loop, so with no
            // observers nothing is read and the error is dropped.
            for (final BaseService.ServiceObserver observer : directoryService.getObservers()) {
                final EvrorenException.ErrorCode code = request.getErrorCode("code");
                final String parameter = request.getString("parameter");
                // onError runs on the observer executor, not on the thread that delivered the
                // packet.
                directoryService.evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((DirectoryObserver) observer).onError(requestId, code, parameter);
                    }
                });
            }
            return;

        } else if ("evroren:directory:on-get-context".equals(action)) {
            // Only the id and the modification date are sent: refresh the cached object.
            if (request.getStatus() == 2) {
                UUID id = request.getUUID("id");
                long modificationDate = request.getLong("modification-date");

                directoryService.refreshContextTime(id, modificationDate);

            } else {
                // The notify method returns without doing anything if the parsed context is not
                // complete.
                NodeContext context = directoryService.parseContext(request);

                directoryService.notifyContextUpdated(requestId, context);
            }
            return;

        } else if ("evroren:directory:on-refresh-context".equals(action)) {
            // Unlike the get-context branch, refreshContextTimeLocked holds the service lock while
            // it refreshes the context and touches its child nodes.
            if (request.getStatus() == 2) {
                UUID id = request.getUUID("id");
                long modificationDate = request.getLong("modification-date");

                directoryService.refreshContextTimeLocked(id, modificationDate);

            } else {
                NodeContext context = directoryService.parseContext(request);

                directoryService.notifyContextAdded(requestId, context);
            }
            return;

        } else if ("evroren:directory:on-add-context".equals(action)) {
            // When the type is SET, IQ.createResultIQ(request) is sent back under request id 0 before
            // the change is applied. Any other type sends nothing.
            if (type == IQ.Type.SET) {
                // Request id 0 is passed to sendPacket for the acknowledgement, not the request id
                // of the stanza.
                directoryService.sendPacket(0, IQ.createResultIQ(request));
            }
            NodeContext context = directoryService.parseContext(request);

            directoryService.notifyContextModified(requestId, context);
            return;

        } else if ("evroren:directory:action:on-update-context".equals(action)) {
            if (type == IQ.Type.SET) {
                directoryService.sendPacket(0, IQ.createResultIQ(request));
            }
            NodeContext context = directoryService.parseContext(request);

            directoryService.notifyContextRemoved(requestId, context);
            return;

        } else if ("evroren:directory:on-get-node".equals(action)) {
            if (request.getStatus() == 2) {
                UUID id = request.getUUID("id");
                long modificationDate = request.getLong("modification-date");

                // refreshNodeTime changes the node's time stamp only when the cached modification
                // date equals this one, for example 1700 cached and 1700 received; its children
                // are touched either way.
                directoryService.refreshNodeTime(id, modificationDate);

            } else {
                DirectoryNode node = directoryService.parseNode(request);

                directoryService.notifyNodeUpdated(requestId, node);
            }
            return;

        } else if ("evroren:directory:on-refresh-node".equals(action)) {
            if (request.getStatus() == 2) {
                UUID id = request.getUUID("id");
                long modificationDate = request.getLong("modification-date");

                // refreshNodeTimeOnRefresh runs the same steps as refreshNodeTime.
                directoryService.refreshNodeTimeOnRefresh(id, modificationDate);

            } else {
                DirectoryNode node = directoryService.parseNode(request);

                directoryService.notifyNodeAdded(requestId, node);
            }
            return;

        } else if ("evroren:directory:on-delete-node".equals(action)) {
            if (type == IQ.Type.SET) {
                directoryService.sendPacket(0, IQ.createResultIQ(request));
            }
            // Only the "id" value is read; no node is built for a delete.
            UUID id = directoryService.parseId(request);

            // removeNode deletes the id from the store and informs observers even when the node is
            // not in the cache.
            directoryService.removeNode(requestId, id);
            return;

        } else if ("evroren:directory:on-add-node".equals(action)) {
            if (type == IQ.Type.SET) {
                directoryService.sendPacket(0, IQ.createResultIQ(request));
            }
            DirectoryNode node = directoryService.parseNode(request);

            directoryService.notifyNodeModified(requestId, node);
            return;

        } else if ("evroren:directory:action:on-update-node".equals(action)) {
            if (type == IQ.Type.SET) {
                directoryService.sendPacket(0, IQ.createResultIQ(request));
            }
            DirectoryNode node = directoryService.parseNode(request);

            directoryService.notifyNodeRemoved(requestId, node);
        }
        // An action that matches no branch, or an on-update-node stanza once handled, ends here
        // with no reply and no change.
        return;
    }
}
