/*
 * Declares what every Evroren service shares: the service ids and their server names, the
 * configuration each service starts from, the error-only observer that service observers extend,
 * and the named attributes that services exchange and AbstractService persists.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

import java.util.concurrent.TimeUnit;

/**
 * Common interface of the twelve Evroren services.
 */
public interface BaseService {

    /**
     * Identifies a service; the ordinal indexes SERVICE_NAMES and the configuration slots of
     * EvrorenConfiguration.
     */
    enum BaseServiceId {
        /**
         * Twelve constants matching the twelve names. MANAGEMENT_SERVICE_ID is ordinal 4, which
         * picks "management".
         */
        ACCOUNT_SERVICE_ID,
        CHAT_SERVICE_ID,
        CONNECTIVITY_SERVICE_ID,
        DIRECTORY_SERVICE_ID,
        MANAGEMENT_SERVICE_ID,
        PEER_CONNECTION_SERVICE_ID,
        REPOSITORY_SERVICE_ID,
        ROSTER_SERVICE_ID,
        TWINCODE_FACTORY_SERVICE_ID,
        TWINCODE_INBOUND_SERVICE_ID,
        TWINCODE_OUTBOUND_SERVICE_ID,
        TWINCODE_SWITCH_SERVICE_ID
    }

    /**
     * Service names, in the order of BaseServiceId. A service's requests go to name + "." + domain.
     */
    String[] SERVICE_NAMES = {
            "account",
            "chat",
            "connectivity",
            "directory",
            "management",
            "peer",
            "repository",
            "roster",
            "factory",
            "inbound",
            "outbound",
            "switch"
    };

    /**
     * Configuration given to a service. cacheExpireTimeout is in nanoseconds.
     */
    class ServiceConfiguration {

        public final BaseServiceId id;

        public final String version;

        /**
         * Not final, so a caller may switch the service on or off before handing the configuration
         * over.
         */
        public boolean serviceOn;

        /**
         * 60 seconds, that is 60,000,000,000 ns.
         */
        public long cacheExpireTimeout = TimeUnit.SECONDS.toNanos(60);

        public ServiceConfiguration(BaseServiceId id, String version, boolean serviceOn) {

            this.id = id;
            this.version = version;
            this.serviceOn = serviceOn;
        }
    }

    interface ServiceObserver {

        /**
         * errorParameter may be null; AbstractService.sendPacket passes null with NOT_CONNECTED.
         */
        void onError(long requestId, EvrorenException.ErrorCode errorCode, String errorParameter);
    }

    /**
     * Callbacks do nothing, so observers override only the events they handle.
     */
    class DefaultServiceObserver implements ServiceObserver {

        public void onError(long requestId, EvrorenException.ErrorCode errorCode, String errorParameter) {

        }
    }

    /**
     * A named value of a twincode, a directory node or a context.
     */
    class Attribute {

        public String name;

        /**
         * Declared as Object so one list can mix types. The serialized type is picked from the
         * runtime class of this value.
         */
        public Object value;

        public Attribute(String name, Object value) {

            this.name = name;
            this.value = value;
        }
    }

    class StringAttribute extends Attribute {

        public StringAttribute(String name, String value) {

            super(name, value);
        }
    }

    class LongAttribute extends Attribute {

        public LongAttribute(String name, long value) {

            // The long is boxed to Long, which is the type serializeAttribute tests for.
            super(name, value);
        }
    }

    class BitmapAttribute extends Attribute {

        public BitmapAttribute(String name, Bitmap value) {

            super(name, value);
        }
    }

    /**
     * An attribute that has a name and no value.
     */
    class ValueAttribute extends Attribute {

        public ValueAttribute(String name) {

            // A null value is what serializeAttribute writes as the value-only tag.
            super(name, null);
        }
    }

    /**
     * Adds an observer that receives this service's events.
     */
    void setServiceObserver(ServiceObserver serviceObserver);
}
