package org.evroren.device.android.evroren;

/**
 * The repository service: objects that the repository server pushes.
 */
public interface RepositoryService extends BaseService {

    String VERSION = "1.0.0";

    class RepositoryServiceConfiguration extends ServiceConfiguration {

        public RepositoryServiceConfiguration() {

            super(BaseServiceId.REPOSITORY_SERVICE_ID, VERSION, false);
        }
    }

    /**
     * A repository object as handed to the observers.
     */
    interface ObjectInfo {

    }

    interface RepositoryObserver extends BaseService.ServiceObserver {

        void onGetObject(long requestId, ObjectInfo object);
    }
}
