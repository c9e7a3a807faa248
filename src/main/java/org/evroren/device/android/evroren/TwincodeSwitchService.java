/*
 * Declares the switch twincode service. Its observer receives switch twincodes and their deploy,
 * undeploy and update events, each tagged with a request id.
 */
package org.evroren.device.android.evroren;

import java.util.UUID;

public interface TwincodeSwitchService extends BaseService {

    //
    // Service Configuration and Constants
    //

    static final String VERSION = "1.5.0";

    //
    // Interface: TwincodeSwitchService.SwitchTwincode
    //

    interface SwitchTwincode extends Twincode {

    }

    //
    // Interface: TwincodeSwitchService.SwitchObserver
    //

    /**
     * Receives the switch twincodes that the server sends; the service sends no request itself.
     */
    interface SwitchObserver extends BaseService.ServiceObserver {

        /**
         * Same shape as the first five TwincodeInboundService callbacks, with SwitchTwincode in
         * place of TwincodeInbound.
         */
        void onGetTwincode(long requestId, SwitchTwincode twincodeSwitch);

        void onRefreshTwincode(long requestId, SwitchTwincode twincodeSwitch);

        void onDeployTwincode(long requestId, UUID twincodeId);

        void onUndeployTwincode(long requestId, UUID twincodeId);

        void onUpdateTwincode(long requestId, SwitchTwincode twincodeSwitch);
    }

    //
    // Class: TwincodeSwitchServiceConfiguration
    //

    class TwincodeSwitchServiceConfiguration extends BaseService.ServiceConfiguration {

        public TwincodeSwitchServiceConfiguration() {

            // Off by default.
            super(BaseService.BaseServiceId.TWINCODE_SWITCH_SERVICE_ID, TwincodeSwitchService.VERSION, false);
        }
    }
}
