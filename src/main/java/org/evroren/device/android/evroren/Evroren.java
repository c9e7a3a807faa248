package org.evroren.device.android.evroren;

import java.util.concurrent.Executor;

/**
 * Main interface to configure and control the Evroren engine and to access its services.
 */
public interface Evroren {

    //
    // Interface: Evroren
    //

    /**
     * Version of the Evroren engine.
     */
    static final String VERSION = "1.3.3";

    /**
     * Check if the Evroren engine is configured.
     *
     * @return true if the engine is configured.
     */
    boolean isConfigured();

    /**
     * Configure the Evroren engine.
     *
     * @param evrorenConfiguration the configuration that allows to configure Evroren.
     */
    boolean configure(EvrorenConfiguration evrorenConfiguration);

    /**
     * Stop the Evroren engine.
     */
    void stop();

    /**
     * Get the executor used to run the observers' notifications.
     *
     * @return the observer's executor.
     */
    Executor getObserverExecutor();

    /**
     * Get the current domain name.
     */
    String getDomain();

    /**
     * Each getter matches one of the twelve configuration slots filled in EvrorenConfiguration;
     * the directory service is typed as ContextSource and the roster service as RosterInterface.
     */
    AccountService getAccountService();

    ChatService getChatService();

    ConnectivityService getConnectivityService();

    ContextSource getDirectoryService();

    ManagementService getManagementService();

    PeerConnectionService getPeerConnectionService();

    RepositoryService getRepositoryService();

    RosterInterface getRosterService();

    TwincodeFactoryService getTwincodeFactoryService();

    TwincodeInboundService getTwincodeInboundService();

    TwincodeOutboundService getTwincodeOutboundService();

    TwincodeSwitchService getTwincodeSwitchService();

    //
    // Class: EvrorenConfiguration
    //

    /**
     * Defines how the evroren engine must be initialized.
     */
    class EvrorenConfiguration {

        //! Evroren application ID
        public String applicationId;

        //! Evroren service ID
        public String serviceId;

        //! Evroren service token
        public String serviceToken;

        //! True if the evroren service is restartable.
        public boolean isRestartable = false;

        //! If restartable is enabled, this defines the class of the restart handler.
        public Class restartHandler;

        //! If restartable is enabled, this defines the timeout before calling the restart handler.
        public int restartTimeout;

        /**
         * Indexed by BaseServiceId.ordinal(), with exactly one entry per id.
         */
        public BaseService.ServiceConfiguration[] baseServiceConfigurations;

        /**
         * Starts with isRestartable false and a default configuration for every service;
         * applicationId, serviceId, serviceToken and restartHandler stay null until the caller
         * sets them.
         */
        public EvrorenConfiguration() {
            super();

            // Sized from BaseServiceId.values(), so an id added to the enum without a matching
            // line below leaves a null slot; every line keys by ordinal, so reordering the enum
            // keeps the mapping consistent.
            this.baseServiceConfigurations = new BaseService.ServiceConfiguration[BaseService.BaseServiceId.values().length];
            this.baseServiceConfigurations[BaseService.BaseServiceId.ACCOUNT_SERVICE_ID.ordinal()] = new AccountService.AccountServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()] = new ChatService.ChatServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.CONNECTIVITY_SERVICE_ID.ordinal()] = new ConnectivityService.ConnectivityServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.DIRECTORY_SERVICE_ID.ordinal()] = new ContextSource.DirectoryServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.MANAGEMENT_SERVICE_ID.ordinal()] = new ManagementService.ManagementServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.PEER_CONNECTION_SERVICE_ID.ordinal()] = new PeerConnectionService.PeerConnectionServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.REPOSITORY_SERVICE_ID.ordinal()] = new RepositoryService.RepositoryServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.ROSTER_SERVICE_ID.ordinal()] = new RosterInterface.RosterConfig();
            this.baseServiceConfigurations[BaseService.BaseServiceId.TWINCODE_FACTORY_SERVICE_ID.ordinal()] = new TwincodeFactoryService.TwincodeFactoryServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID.ordinal()] = new TwincodeInboundService.TwincodeInboundServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID.ordinal()] = new TwincodeOutboundService.TwincodeOutboundServiceConfiguration();
            this.baseServiceConfigurations[BaseService.BaseServiceId.TWINCODE_SWITCH_SERVICE_ID.ordinal()] = new TwincodeSwitchService.TwincodeSwitchServiceConfiguration();
        }
    }
}
