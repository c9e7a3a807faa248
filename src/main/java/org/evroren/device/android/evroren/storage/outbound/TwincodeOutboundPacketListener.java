/*
 * Routes twincode replies from the connection to the service by their action string. Error replies
 * go to every observer through the observer executor. Get and refresh replies either touch the
 * cached entry or are parsed into a CachedTwincode and passed to the service's notify method,
 * which updates cache, storage and observers. Deploy, undeploy, update and invoke replies each go
 * to their matching notify method.
 */
package org.evroren.device.android.evroren.storage.outbound;

import java.util.UUID;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.TwincodeOutboundService;

/**
 * Handles every TwincodeOutboundIQ that passes the service's filter. Actions not matched below
 * are ignored.
 */
class TwincodeOutboundPacketListener implements PacketListener {

    /**
     * Service whose cache, storage, observers and executor each reply is routed to.
     */
    final TwincodeOutboundServiceImpl service;

    TwincodeOutboundPacketListener(TwincodeOutboundServiceImpl service) {

        this.service = service;
    }

    @Override
    public void processPacket(Packet packet) {

        // The cast relies on the filter registered with this listener in onConnect, which accepts
        // only TwincodeOutboundIQ packets.
        final TwincodeOutboundIQ iq = (TwincodeOutboundIQ) packet;
        final String action = iq.getAction();
        final long requestId = iq.getRequestId();

        if ("evroren:twincode:outbound:on-error".equals(action)) {
            for (final BaseService.ServiceObserver observer : this.service.getObservers()) {
                // Code and parameter are read again for each observer. Each observer gets its own
                // task on the executor, so onError runs off the connection thread.
                final EvrorenException.ErrorCode code = iq.getErrorCode("code");
                final String parameter = iq.getString("parameter");

                this.service.evroren.getObserverExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeOutboundService.ServiceObserver) observer).onError(requestId, code, parameter);
                    }
                });
            }
        } else if ("evroren:twincode:outbound:on-get-twincode".equals(action)) {
            // A status of 2 carries only the id and modification date, and it only updates the
            // access time of a cached entry with that same date. Any other status carries the full
            // twincode, which is parsed and stored.
            if (iq.getStatus() == 2) {
                UUID twincodeUUID = iq.getUUID("id");
                long modificationDate = iq.getLong("modification-date");
                this.service.touchTwincode(twincodeUUID, modificationDate);
            } else {
                CachedTwincode twincode = this.service.parseTwincode(iq);
                this.service.notifyGetTwincode(requestId, twincode);
            }
        } else if ("evroren:twincode:outbound:on-refresh-twincode".equals(action)) {
            // Same split as the get reply, but observers are told through onRefreshTwincode
            // instead of onGetTwincode.
            if (iq.getStatus() == 2) {
                UUID twincodeUUID = iq.getUUID("id");
                long modificationDate = iq.getLong("modification-date");
                this.service.touchTwincodeRefresh(twincodeUUID, modificationDate);
            } else {
                CachedTwincode twincode = this.service.parseTwincode(iq);
                this.service.notifyRefreshTwincode(requestId, twincode);
            }
        } else if ("evroren:twincode:outbound:on-deploy-twincode".equals(action)) {
            final UUID twincodeId = iq.getUUID("id");
            this.service.notifyDeployTwincode(requestId, twincodeId);
        } else if ("evroren:twincode:outbound:on-undeploy-twincode".equals(action)) {
            final UUID twincodeId = iq.getUUID("id");
            this.service.notifyUndeployTwincode(requestId, twincodeId);
        } else if ("evroren:twincode:outbound:on-update-twincode".equals(action)) {
            CachedTwincode twincode = this.service.parseTwincode(iq);
            this.service.notifyUpdateTwincode(requestId, twincode);
        } else if ("evroren:twincode:outbound:on-invoke-twincode".equals(action)) {
            // Invoke replies carry an invocation id rather than the twincode id, and it is passed
            // on unchanged.
            final UUID invocationId = iq.getUUID("invocation-id");
            this.service.notifyInvokeTwincode(requestId, invocationId);
        }
    }
}
