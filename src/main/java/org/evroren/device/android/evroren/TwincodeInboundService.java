/*
 * Declares the inbound twincode service. Each request takes a caller-chosen requestId and is
 * answered by the observer callback named in its @see tag, carrying that same id, or by onError
 * with it. Invocations arrive unprompted through onInvokeTwincode and are confirmed with
 * acknowledgeInvocation, using the invocationId received there. triggerPendingInvocations asks
 * again for the ones not yet confirmed. evictTwincode and evictAll take no request id and have no
 * callback.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

public interface TwincodeInboundService extends BaseService {

    //
    // Service Configuration and Constants
    //

    static final String VERSION = "1.5.0";

    //
    // Interface: TwincodeInboundService
    //

    /**
     * @see ServiceObserver#onGetTwincode(long, TwincodeInbound)
     */
    void getTwincode(long requestId, UUID twincodeId);

    /**
     * @see ServiceObserver#onRefreshTwincode(long, TwincodeInbound)
     */
    void refreshTwincode(long requestId, UUID twincodeId);

    /**
     * @see ServiceObserver#onDeployTwincode(long, UUID)
     */
    void deployTwincode(long requestId, UUID twincodeId);

    /**
     * @see ServiceObserver#onUndeployTwincode(long, UUID)
     */
    void undeployTwincode(long requestId, UUID twincodeId);

    /**
     * @param attributes the attributes to set.
     * @param removedAttributes the names of the attributes to delete.
     *
     * @see ServiceObserver#onUpdateTwincode(long, TwincodeInbound)
     */
    void updateTwincode(long requestId, UUID twincodeId, List attributes, List removedAttributes);

    /**
     * Makes this session the target of the invocations of the twincode.
     *
     * @see ServiceObserver#onBindTwincode(long, UUID)
     */
    void bindTwincode(long requestId, UUID twincodeId);

    /**
     * @see ServiceObserver#onUnbindTwincode(long, UUID)
     */
    void unbindTwincode(long requestId, UUID twincodeId);

    /**
     * @param invocationId the id received in ServiceObserver#onInvokeTwincode.
     *
     * @see ServiceObserver#onAcknowledgeInvocation(long)
     */
    void acknowledgeInvocation(long requestId, UUID invocationId);

    /**
     * Asks the server to send again the invocations not yet acknowledged.
     *
     * @see ServiceObserver#onTriggerPendingInvocations(long)
     */
    void triggerPendingInvocations(long requestId);

    /**
     * Unlike the requests above, takes no request id and is answered by no observer callback.
     */
    void evictTwincode(UUID twincodeId);

    void evictAll();

    //
    // Interface: TwincodeInboundService.TwincodeInbound
    //

    interface TwincodeInbound extends Twincode {

    }

    //
    // Interface: TwincodeInboundService.ServiceObserver
    //

    interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * The get, refresh and update replies carry a TwincodeInbound, while the deploy, undeploy,
         * bind and unbind replies carry only the id.
         */
        void onGetTwincode(long requestId, TwincodeInbound twincodeInbound);

        void onRefreshTwincode(long requestId, TwincodeInbound twincodeInbound);

        void onDeployTwincode(long requestId, UUID twincodeId);

        void onUndeployTwincode(long requestId, UUID twincodeId);

        void onUpdateTwincode(long requestId, TwincodeInbound twincodeInbound);

        void onBindTwincode(long requestId, UUID twincodeId);

        void onUnbindTwincode(long requestId, UUID twincodeId);

        /**
         * An invocation made on the paired outbound twincode.
         */
        void onInvokeTwincode(long requestId, UUID invocationId, UUID twincodeId, String action, List attributes);

        /**
         * Answers acknowledgeInvocation and carries only the request id; the invocation id is not
         * repeated.
         */
        void onAcknowledgeInvocation(long requestId);

        void onTriggerPendingInvocations(long requestId);
    }

    //
    // Class: TwincodeInboundServiceConfiguration
    //

    class TwincodeInboundServiceConfiguration extends BaseService.ServiceConfiguration {

        public TwincodeInboundServiceConfiguration() {

            // Off by default.
            super(BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID, TwincodeInboundService.VERSION, false);
        }
    }
}
