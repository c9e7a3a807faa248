package org.jivesoftware.smack;

import java.net.URI;

import org.evroren.device.android.evroren.Evroren;

/**
 * Configuration of the WebSocket connection x: the endpoint and the attributes of the opening
 * body that identify the application to the server.
 */
public class aa extends ConnectionConfiguration {

    private final boolean trustAll;
    private final String path;
    private final String serviceId;
    private final String applicationId;
    private final String apiKey;
    private final String accessToken;

    public aa(boolean trustAll, String host, int port, String path, String serviceName,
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
    boolean b() {
        return trustAll;
    }

    /**
     * The WebSocket endpoint: wss://host:port/path.
     */
    URI f() {
        return URI.create("wss://" + getHost() + ":" + getPort() + path);
    }

    String g() {
        return apiKey;
    }

    String h() {
        return accessToken;
    }

    String i() {
        return serviceId;
    }

    String j() {
        return applicationId;
    }

    /**
     * The engine version sent to the server.
     */
    String k() {
        return Evroren.VERSION;
    }
}
