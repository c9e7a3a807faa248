package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

public interface TwincodeOutboundService extends BaseService {

    //
    // Service Configuration and Constants
    //

    static final String VERSION = "1.6.0";

    //
    // Interface: TwincodeOutboundService
    //

    /**
     * Get the twincode information identified by the given twincodeId.
     *
     * @param requestId the request id.
     * @param twincodeId id of the twincode.
     *
     * @see ServiceObserver#onGetTwincode(long, TwincodeOutbound)
     */
    void getTwincode(long requestId, UUID twincodeId);

    /**
     * Refresh the twincode information identified by the given twincodeId.
     *
     * @param requestId the request id.
     * @param twincodeId id of the twincode.
     *
     * @see ServiceObserver#onRefreshTwincode(long, TwincodeOutbound)
     */
    void refreshTwincode(long requestId, UUID twincodeId);

    /**
     * Deploy a twincode.
     *
     * @param requestId the request id.
     * @param twincodeFactoryId twincode identifier of the twincode factory.
     *
     * @see ServiceObserver#onDeployTwincode(long, UUID)
     */
    void deployTwincode(long requestId, UUID twincodeFactoryId);

    /**
     * Undeploy the twincode identified by its twincodeId.
     *
     * @param requestId the request id.
     * @param twincodeId id of the twincode.
     *
     * @see ServiceObserver#onUndeployTwincode(long, UUID)
     */
    void undeployTwincode(long requestId, UUID twincodeId);

    /**
     * Update the twincode attributes.
     *
     * @param requestId the request id.
     * @param twincodeId id of the twincode.
     * @param attributes the list of new attributes to set.
     * @param deletedAttributes list of attributes to delete.
     *
     * @see ServiceObserver#onUpdateTwincode(long, TwincodeOutbound)
     */
    void updateTwincode(long requestId, UUID twincodeId,
                        List attributes,
                        List deletedAttributes);

    /**
     * Invoke another twincode.
     *
     * @param requestId the request id.
     * @param twincodeId the twincode identification.
     * @param action the action to invoke.
     * @param attributes the attributes to pass as arguments.
     *
     * @see ServiceObserver#onInvokeTwincode(long, UUID)
     */
    void invokeTwincode(long requestId, UUID twincodeId, String action,
                        List attributes);

    /**
     * Get the peer id associated with the twincode id.
     *
     * @param twincodeId the twincode identifier.
     * @return the associated peer id.
     */
    String getPeerId(UUID twincodeId);

    /**
     * Evict the twincode associated with the given twincode id from the cache.
     *
     * @param twincodeId the twincode id to evict.
     */
    void evictTwincode(UUID twincodeId);

    /**
     * Evict all twincodes.
     */
    void evictAll();

    //
    // Interface: TwincodeOutboundService.TwincodeOutbound
    //

    interface TwincodeOutbound extends Twincode {

    }

    //
    // Interface: TwincodeOutboundService.ServiceObserver
    //

    interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * Callback when a {@link TwincodeOutboundService#getTwincode(long, UUID)} operation is finished.
         *
         * @param requestId the request id.
         * @param twincodeOutbound the twincode that was retrieved.
         */
        void onGetTwincode(long requestId, TwincodeOutbound twincodeOutbound);

        /**
         * Callback when a {@link TwincodeOutboundService#refreshTwincode(long, UUID)} operation is finished.
         *
         * @param requestId the request id.
         * @param twincodeOutbound the twincode that was retrieved.
         */
        void onRefreshTwincode(long requestId, TwincodeOutbound twincodeOutbound);

        /**
         * Callback when a {@link TwincodeOutboundService#deployTwincode(long, UUID)} operation is finished.
         *
         * @param requestId the request id.
         */
        void onDeployTwincode(long requestId, UUID twincodeId);

        /**
         * Callback when a {@link TwincodeOutboundService#undeployTwincode(long, UUID)} operation is finished.
         *
         * @param requestId the request id.
         */
        void onUndeployTwincode(long requestId, UUID twincodeId);

        /**
         * Callback when a
         * {@link TwincodeOutboundService#updateTwincode(long, UUID, List, List)}
         * operation is finished.
         *
         * @param requestId the request id.
         * @param twincode the updated twincode.
         *
         * @see TwincodeOutboundService#updateTwincode(long, UUID, List, List)
         */
        void onUpdateTwincode(long requestId, TwincodeOutbound twincode);

        /**
         * Callback when a {@link TwincodeOutboundService#invokeTwincode(long, UUID, String, List)} operation is finished.
         *
         * @param requestId the request id.
         * @param invocationId the invocation id.
         */
        void onInvokeTwincode(long requestId, UUID invocationId);
    }

    /**
     * No-op base for observers: every callback has an empty body, so a subclass overrides only the
     * results it needs and the others are dropped without notice.
     */
    class DefaultServiceObserver extends BaseService.DefaultServiceObserver
            implements ServiceObserver {

        @Override
        public void onGetTwincode(long requestId, TwincodeOutbound twincodeOutbound) {

        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeOutbound twincodeOutbound) {

        }

        @Override
        public void onDeployTwincode(long requestId, UUID twincodeId) {

        }

        @Override
        public void onUndeployTwincode(long requestId, UUID twincodeId) {

        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeOutbound twincode) {

        }

        /**
         * The UUID delivered here is an invocation id, not the twincodeId that invokeTwincode was
         * called with.
         */
        @Override
        public void onInvokeTwincode(long requestId, UUID invocationId) {

        }
    }

    //
    // Class: TwincodeOutboundServiceConfiguration
    //

    class TwincodeOutboundServiceConfiguration extends BaseService.ServiceConfiguration {

        /**
         * Takes no arguments so EvrorenConfiguration can build it with defaults inside its own
         * constructor.
         */
        public TwincodeOutboundServiceConfiguration() {

            // Binds this configuration to TWINCODE_OUTBOUND_SERVICE_ID and this interface's
            // VERSION; EvrorenConfiguration stores it in the array slot at that id's ordinal, so
            // the id passed here must stay matched to this class.
            super(BaseService.BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID, TwincodeOutboundService.VERSION, false);
        }
    }
}
