/*
 * Declares the connectivity service, which reports whether the device has a network and whether
 * the server connection is up. It does so both through queries and through paired connect and
 * disconnect callbacks for each.
 */
package org.evroren.device.android.evroren;

/**
 * The connectivity service: the state of the network and of the connection to the server.
 */
public interface ConnectivityService extends BaseService {

    String VERSION = "1.0.0";

    class ConnectivityServiceConfiguration extends ServiceConfiguration {

        public ConnectivityServiceConfiguration() {

            // On by default.
            super(BaseServiceId.CONNECTIVITY_SERVICE_ID, VERSION, true);
        }
    }

    interface ServiceObserver extends BaseService.ServiceObserver {

        void onConnect();

        void onDisconnect();

        void onNetworkConnect();

        void onNetworkDisconnect();
    }

    boolean hasNetworkConnectivity();

    boolean isConnected();
}
