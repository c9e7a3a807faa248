/*
 * Holds the fixed settings of a WebSocket session. Host, port and service name go to the base
 * configuration. WebSocketConnection reads the trust flag, path and application attributes when it
 * opens the socket and builds the session-creation body.
 */
package org.jivesoftware.smack;

import java.net.URI;

import org.evroren.device.android.evroren.Evroren;

/**
 * Configuration of the WebSocket connection: the endpoint and the attributes of the opening
 * body that identify the application to the server.
 */
public class WebSocketConfiguration extends ConnectionConfiguration {

    /**
     * Passed to the SSL context factory before the client factory is started.
     */
    private final boolean trustAll;
    private final String path;
    private final String serviceId;
    private final String applicationId;
    private final String apiKey;
    private final String accessToken;

    public WebSocketConfiguration(boolean trustAll, String host, int port, String path, String serviceName,
                                  String serviceId, String applicationId, String apiKey, String accessToken) {
        super(host, port, serviceName);

        this.trustAll = trustAll;
        this.path = path;
        this.serviceId = serviceId;
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.accessToken = accessToken;
    }

    /**
     * Whether the WebSocket client trusts every server certificate.
     */
    boolean isTrustAll() {
        return trustAll;
    }

    /**
     * The WebSocket endpoint: wss://host:port/path.
     */
    URI getURI() {
        return URI.create("wss://" + getHost() + ":" + getPort() + path);
    }

    String getApiKey() {
        return apiKey;
    }

    String getAccessToken() {
        return accessToken;
    }

    String getServiceId() {
        return serviceId;
    }

    String getApplicationId() {
        return applicationId;
    }

    /**
     * The engine version sent to the server.
     */
    String getVersion() {
        // Sent as the evroren:version attribute of the opening body.
        return Evroren.VERSION;
    }
}
