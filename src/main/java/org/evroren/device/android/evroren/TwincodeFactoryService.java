/*
 * Declares the twincode factory service contract: a version constant, a TwincodeFactory type that
 * adds nothing to Twincode, observer callbacks, and a configuration class. Each observer callback
 * takes a requestId, which can be used to match a callback to the call it answers.
 */
package org.evroren.device.android.evroren;

import java.util.UUID;

public interface TwincodeFactoryService extends BaseService {

    //
    // Service Configuration and Constants
    //

    static final String VERSION = "1.5.0";

    //
    // Interface: TwincodeFactoryService.TwincodeFactory
    //

    interface TwincodeFactory extends Twincode {

    }

    //
    // Interface: TwincodeFactoryService.Observer
    //

    /**
     * Receives the factory twincodes that the server sends; the service sends no request itself.
     */
    interface Observer extends BaseService.ServiceObserver {

        void onGetTwincode(long requestId, TwincodeFactory twincodeFactory);

        void onRefreshTwincode(long requestId, TwincodeFactory twincodeFactory);

        void onCreateTwincode(long requestId, TwincodeFactory twincodeFactory);

        /**
         * Unlike the other callbacks, this one receives only the twincode's UUID, not a
         * TwincodeFactory.
         */
        void onDeleteTwincode(long requestId, UUID twincodeId);

        void onUpdateTwincode(long requestId, TwincodeFactory twincodeFactory);
    }

    //
    // Class: TwincodeFactoryServiceConfiguration
    //

    class TwincodeFactoryServiceConfiguration extends BaseService.ServiceConfiguration {

        public TwincodeFactoryServiceConfiguration() {

            // Passes TWINCODE_FACTORY_SERVICE_ID and the VERSION constant declared above, so
            // changing VERSION changes the version this configuration carries.
            super(BaseService.BaseServiceId.TWINCODE_FACTORY_SERVICE_ID, TwincodeFactoryService.VERSION, false);
        }
    }
}
