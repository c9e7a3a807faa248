/*
 * Declares the management service contract: a configuration carrying the management service id and
 * version 1.4.0, an observer with a configuration-validation callback, and calls to validate
 * configuration, query its validity, and send feedback, problem reports and logged events.
 */
package org.evroren.device.android.evroren;

import java.util.Map;

public interface ManagementService extends BaseService {

    public static final String VERSION_2 = "1.4.0";
    
    static class ManagementServiceConfiguration extends ServiceConfiguration {
        
        public ManagementServiceConfiguration() {
            
            // Passes true as the third argument, while PeerConnectionServiceConfiguration passes
            // false; ServiceConfiguration decides what that flag means.
            super(BaseServiceId.MANAGEMENT_SERVICE_ID, VERSION_2, true);
        }
    }

    interface ServiceObserver extends BaseService.ServiceObserver {
        
        public void onValidateConfiguration(long operationId);
    }

    /**
     * The empty body lets an observer subclass ignore validation results it does not need.
     */
    static class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        public void onValidateConfiguration(long operationId) {

        }

    }

    void validateConfiguration(long operationId);

    boolean hasValidConfiguration();

    void sendFeedback(String message);

    void sendProblemReport(String message);

    void sendProblemReport(Throwable throwable);

    void logEvent(String logEvent, Map logAttributes);
}
