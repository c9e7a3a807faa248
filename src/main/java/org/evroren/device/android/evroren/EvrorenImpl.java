/*
 * Runs an Android service that owns one XMPP-over-WebSocket connection and the feature services
 * that share it. configure() checks the settings, reads the app's signing-certificate SHA-1
 * fingerprint and an API key from the manifest meta-data, builds the connection and the services,
 * opens the database, installs a crash handler and listeners, and then starts a background
 * reconnect thread. That thread loops while running: it waits for the network, connects if needed,
 * then blocks on a condition until doDisconnect() signals it or a doubling timeout runs out.
 * connectedFlag pairs handleConnected() with doDisconnect(), so services hear onConnect() and
 * onDisconnect() once per connected period. Lifecycle events (create, sign-in, sign-out, connect,
 * disconnect, destroy and the database callbacks) go only to enabled services, in the order they
 * were added to services.
 */
package org.evroren.device.android.evroren;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import external.support.core.impl.DefaultProvider;
import external.support.setup.registry.Registry;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.WebSocketConfiguration;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.evroren.device.android.evroren.account.AccountServiceImpl;
import org.evroren.device.android.evroren.chat.ChatServiceImpl;
import org.evroren.device.android.evroren.connectivity.ConnectivityServiceImpl;
import org.evroren.device.android.evroren.directory.DirectoryServiceImpl;
import org.evroren.device.android.evroren.management.ManagementServiceImpl;
import org.evroren.device.android.evroren.peer.PeerConnectionServiceImpl;
import org.evroren.device.android.evroren.repository.RepositoryServiceImpl;
import org.evroren.device.android.evroren.roster.RosterService;
import org.evroren.device.android.evroren.storage.factory.TwincodeFactoryServiceImpl;
import org.evroren.device.android.evroren.storage.inbound.TwincodeInboundServiceImpl;
import org.evroren.device.android.evroren.storage.outbound.TwincodeOutboundServiceImpl;
import org.evroren.device.android.evroren.twincodeswitch.TwincodeSwitchServiceImpl;
import org.evroren.device.android.evroren.util.AccountHash;
import org.evroren.device.android.evroren.xmpp.extensions.ping.ForwardedIqPacket;
import org.evroren.device.android.evroren.xmpp.extensions.ping.IqPacket;
import org.evroren.device.android.evroren.xmpp.extensions.ping.PingProvider;

/**
 * Clients in the same process bind through LocalBinder and call this object directly; one instance
 * at a time is reachable through the static instance field.
 */
public class EvrorenImpl extends Service implements Evroren {

    private final static String LOG_TAG = "EvrorenImpl";

    /**
     * Set in onCreate() and cleared by stop() and onDestroy(); the reconnect thread checks it at
     * the top of each round and leaves when it is false.
     */
    private volatile boolean running;

    /**
     * Static, so it is shared by every instance in the process; it ensures the provider
     * registration in configure() happens only on the first configure in the process.
     */
    private static boolean initialized = false;

    /**
     * Set by stop() and signOut(); once true, onTaskRemoved() schedules no relaunch.
     */
    private volatile boolean stopped = false;

    /**
     * Set in onCreate() and cleared in onDestroy(); isStarted() only tests it for null.
     */
    private static volatile EvrorenImpl instance = null;

    private final IBinder binder = new LocalBinder();

    /**
     * jid and accountHash stay null until signIn() sets them from the logged-in connection.
     */
    private String jid;
    private String accountHash;
    private DatabaseHelper databaseHelper;
    private LocalBroadcastManager broadcastManager;

    /**
     * configLock guards configured and the checked fields that configure() copies into config;
     * signOut() also holds it while it deletes the database.
     */
    private Object configLock = new Object();
    private boolean configured = false;
    /**
     * The accepted copy of the settings; onTaskRemoved() and the crash handler read isRestartable,
     * restartHandler and restartTimeout from it.
     */
    private Evroren.EvrorenConfiguration config = new EvrorenConfiguration();

    private ConnectionCreationListener connectionFeatureListener;
    private ConnectionListener connectionListener;
    private PacketFilter packetFilter;
    private PacketListener packetListener;

    /**
     * Starts with zero permits. connectionFeatureListener adds one when the library reports this
     * instance's connection, and connect() waits up to 64 seconds for it.
     */
    private Semaphore connectSemaphore = new Semaphore(0);

    /**
     * Both values are in seconds: connectRetryDelay bounds the condition wait in the reconnect
     * loop, and sleepDelay bounds the extra sleep that follows while still disconnected.
     */
    private int connectRetryDelay = 1;
    private int sleepDelay = 1;
    /**
     * Each executor has a single thread, so its tasks run one at a time in the order they are
     * submitted; onDestroy() shuts both down.
     */
    private ExecutorService senderExecutor;
    private ExecutorService observerExecutor;
    private final EventProcessor eventProcessor = new EventProcessor();

    private AccountServiceImpl accountService;
    private ChatServiceImpl chatService;
    private ConnectivityServiceImpl connectivityService;
    private DirectoryServiceImpl directoryService;
    private ManagementServiceImpl managementService;
    private PeerConnectionServiceImpl peerConnectionService;
    private RepositoryServiceImpl repositoryService;
    private RosterService rosterService;
    private TwincodeFactoryServiceImpl twincodeFactoryService;
    private TwincodeInboundServiceImpl twincodeInboundService;
    private TwincodeOutboundServiceImpl twincodeOutboundService;
    private TwincodeSwitchServiceImpl twincodeSwitchService;

    /**
     * Raw list of AbstractService objects; configure() clears and refills it, and its order is the
     * order in which every fan-out loop notifies the services.
     */
    private List services = new ArrayList();
    /**
     * Read lazily from the secure settings by getResource() and cached after the first call.
     */
    private String androidId;
    /**
     * Replaced on each configure(); volatile so the reconnect thread and listener callbacks see
     * the latest one.
     */
    private volatile WebSocketConnection connection;
    /**
     * True from a successful handleConnected() until the doDisconnect() that clears it.
     */
    private AtomicBoolean connectedFlag;
    /**
     * lock and lockCondition let the reconnect thread sleep until doDisconnect() wakes it with
     * signalAll().
     */
    private ReentrantLock lock;
    private Condition lockCondition;

    /**
     * The executors and lock exist from construction, before onCreate(), so onDestroy() can shut
     * them down even if configure() never ran.
     */
    public EvrorenImpl() {
        senderExecutor = Executors.newSingleThreadExecutor(new SenderThreadFactory());
        observerExecutor = Executors.newSingleThreadExecutor(new ObserverThreadFactory());
        connectedFlag = new AtomicBoolean(false);
        lock = new ReentrantLock();
        lockCondition = lock.newCondition();
    }

    @Override
    public void onCreate() {
        instance = this;
        running = true;
    }

    public class LocalBinder extends Binder {
        public EvrorenImpl getService() {
            return EvrorenImpl.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills the process; the
        // intent itself is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the task, a relaunch of restartHandler is scheduled only if the
        // service was not stopped, restarting is on and the account service reports it can
        // reconnect. The relaunch happens only for a launcher root intent. Example: restartTimeout
        // 16 gives an alarm at now + 16000 ms.
        if (!stopped && config.isRestartable && accountService != null && accountService.isReconnectable()) {
            if (rootIntent.getCategories() != null && rootIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                Intent restartIntent = new Intent(this, config.restartHandler);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // FLAG_ONE_SHOT lets the pending intent fire once; request code 0 is the same one
                // the crash handler uses for its pending intent.
                PendingIntent restartPendingIntent = PendingIntent.getActivity(this, 0,
                        restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // AlarmManager.RTC uses wall-clock time and does not wake a sleeping device, so
                // the relaunch may come later than the timeout.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + config.restartTimeout * 1000,
                        restartPendingIntent);
            }
        }
    }

    /**
     * The reconnect loop ends, the connection closes and the executors stop, even when the system
     * destroys the service without stop(). Only enabled services are destroyed. Clearing instance
     * makes isStarted() return false afterwards.
     */
    @Override
    public void onDestroy() {
        // running is cleared before disconnect(), so the signal that disconnect() sends wakes the
        // loop only to let it exit, not to reconnect.
        running = false;
        disconnect();
        // The creation listener is a static registration on Connection, so it stays active after
        // this service is gone unless it is removed here.
        Connection.removeConnectionCreationListener(connectionFeatureListener);
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).destroy();
            }
        }
        // databaseHelper is null when configure() returned before opening the database.
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        senderExecutor.shutdown();
        observerExecutor.shutdown();

        instance = null;
    }

    @Override
    public boolean isConfigured() {

        // Reading under configLock pairs with the writes in setConfigured() and signOut(), so
        // other threads see the latest value.
        synchronized (configLock) {
            return configured;
        }
    }

    @Override
    public boolean configure(EvrorenConfiguration evrorenConfiguration) {
        // Returns false without touching any state when there is nothing to apply.
        if (evrorenConfiguration == null) {
            return false;
        }

        synchronized (configLock) {

            // Application and service are identified by the service id and the application id.
            if (evrorenConfiguration.serviceId == null || evrorenConfiguration.applicationId == null) {

                return false;
            }
            // The ids are copied before the restart checks, so a call rejected below still leaves
            // the new ids in config.
            config.serviceId = evrorenConfiguration.serviceId;
            config.applicationId = evrorenConfiguration.applicationId;

            // A restartable configuration needs a non-negative timeout and a usable restart handler.
            if (evrorenConfiguration.isRestartable) {
                // The handler is later launched with PendingIntent.getActivity(), which is why it
                // must be an Activity subclass.
                if (evrorenConfiguration.restartTimeout < 0 || evrorenConfiguration.restartHandler == null ||
                        !Activity.class.isAssignableFrom(evrorenConfiguration.restartHandler)) {
                    return false;
                }
            }
            // The timeout is raised to at least 16 seconds, even when restarting is off.
            config.isRestartable = evrorenConfiguration.isRestartable;
            config.restartTimeout = evrorenConfiguration.restartTimeout;
            // Example: a timeout of 5 is stored as 16, while 30 stays 30.
            if (config.restartTimeout < 16) {
                config.restartTimeout = 16;
            }
            config.restartHandler = evrorenConfiguration.restartHandler;
        }

        // Both values come from the app package and go into the connection settings; if either
        // cannot be read, configure() stops before any connection or service exists.
        String fingerprint = getFingerprint();
        if (fingerprint == null) {

            return false;
        }
        String apiKey = getApiKey();
        if (apiKey == null) {

            return false;
        }

        // The host and service domain here match getDomain() and the domain getJid(name) appends.
        WebSocketConfiguration configuration = new WebSocketConfiguration(true,
                "ws.service.example", 443,
                "/app/server", "service.example",
                evrorenConfiguration.serviceId, evrorenConfiguration.applicationId,
                apiKey, fingerprint);

        try {
            // The connection is built before the services because each service constructor
            // receives it.
            connection = new WebSocketConnection(configuration);

        } catch (XMPPException e) {
            return false;
        }

        // Create and configure each service, in place of those of an earlier configure.
        services.clear();
        accountService = new AccountServiceImpl(this, connection);
        services.add(accountService);
        // Each service reads and writes the slot whose index is its BaseServiceId ordinal; the
        // effective configuration it reports is copied back into config.
        int id = BaseService.BaseServiceId.ACCOUNT_SERVICE_ID.ordinal();
        accountService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = accountService.getConfiguration();

        chatService = new ChatServiceImpl(this, connection);
        services.add(chatService);
        id = BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal();
        chatService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = chatService.getConfiguration();

        connectivityService = new ConnectivityServiceImpl(this, connection);
        services.add(connectivityService);
        id = BaseService.BaseServiceId.CONNECTIVITY_SERVICE_ID.ordinal();
        connectivityService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = connectivityService.getConfiguration();

        directoryService = new DirectoryServiceImpl(this, connection);
        services.add(directoryService);
        id = BaseService.BaseServiceId.DIRECTORY_SERVICE_ID.ordinal();
        directoryService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = directoryService.getConfiguration();

        peerConnectionService = new PeerConnectionServiceImpl(this, connection);
        services.add(peerConnectionService);
        id = BaseService.BaseServiceId.PEER_CONNECTION_SERVICE_ID.ordinal();
        peerConnectionService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = peerConnectionService.getConfiguration();

        managementService = new ManagementServiceImpl(this, connection);
        services.add(managementService);
        id = BaseService.BaseServiceId.MANAGEMENT_SERVICE_ID.ordinal();
        managementService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = managementService.getConfiguration();

        repositoryService = new RepositoryServiceImpl(this, connection);
        services.add(repositoryService);
        id = BaseService.BaseServiceId.REPOSITORY_SERVICE_ID.ordinal();
        repositoryService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = repositoryService.getConfiguration();

        rosterService = new RosterService(this, connection);
        services.add(rosterService);
        id = BaseService.BaseServiceId.ROSTER_SERVICE_ID.ordinal();
        rosterService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = rosterService.getConfiguration();

        twincodeFactoryService = new TwincodeFactoryServiceImpl(this, connection);
        services.add(twincodeFactoryService);
        id = BaseService.BaseServiceId.TWINCODE_FACTORY_SERVICE_ID.ordinal();
        twincodeFactoryService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = twincodeFactoryService.getConfiguration();

        twincodeInboundService = new TwincodeInboundServiceImpl(this, connection);
        services.add(twincodeInboundService);
        id = BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID.ordinal();
        twincodeInboundService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = twincodeInboundService.getConfiguration();

        twincodeOutboundService = new TwincodeOutboundServiceImpl(this, connection);
        services.add(twincodeOutboundService);
        id = BaseService.BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID.ordinal();
        twincodeOutboundService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = twincodeOutboundService.getConfiguration();

        twincodeSwitchService = new TwincodeSwitchServiceImpl(this, connection);
        services.add(twincodeSwitchService);
        id = BaseService.BaseServiceId.TWINCODE_SWITCH_SERVICE_ID.ordinal();
        twincodeSwitchService.configure(evrorenConfiguration.baseServiceConfigurations[id]);
        config.baseServiceConfigurations[id] = twincodeSwitchService.getConfiguration();

        // Configured only when every service is ready.
        boolean success = true;
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            AbstractService service = (AbstractService) iterator.next();
            success = success && service.isEnabled();
        }
        // When a service is disabled, configure() still opens the database, installs the handlers
        // and starts the loop, but the loop returns on its first check because isConfigured() is
        // false.
        if (success) {
            setConfigured();
        }

        // At version 2, getWritableDatabase() at once calls onCreate() for a new file or
        // onUpgrade() for an older one, then onOpen(). The list of services must already be filled
        // so those callbacks reach them.
        databaseHelper = new DatabaseHelper(this, "evroren.db", null, 2);
        databaseHelper.getWritableDatabase();

        // This replaces the default handler for every thread in the process. A crash is reported
        // through managementService. When restartable, a one-shot alarm is set restartTimeout
        // seconds ahead, and then the process exits with status 2 so the alarm can relaunch the
        // handler activity; otherwise the handler that was in place before takes the crash.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                // The problem report is sent first, before the restart alarm or the earlier
                // handler, so it is sent in both branches.
                managementService.sendProblemReport(exception);
                if (config.isRestartable) {

                    // Restart the application using an alarm manager since we are about to exit!
                    Intent intent = new Intent(EvrorenImpl.this, config.restartHandler);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    PendingIntent pendingIntent = PendingIntent.getActivity(EvrorenImpl.this, 0,
                            intent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + config.restartTimeout * 1000,
                            pendingIntent);

                    // Exit the application so that the alarm manager launches it.
                    System.exit(2);
                } else if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, exception);
                }
            }
        });

        // The broadcast manager is set only here, so broadcast() needs a prior configure().
        broadcastManager = LocalBroadcastManager.getInstance(getApplication());

        // Configure the XMPP stack and the connection.
        connectionFeatureListener = new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                // Creation listeners are global to the library, so connections other than this
                // instance's current one are ignored and do not release the semaphore.
                if (EvrorenImpl.this.connection != connection) {
                    return;
                }
                // Wakes up connect() waiting on the semaphore.
                connectSemaphore.release();
            }
        };
        Connection.addConnectionCreationListener(connectionFeatureListener);

        // A close from the library goes through disconnect(), which notifies the services and
        // wakes the reconnect thread.
        connectionListener = new AbstractConnectionListener() {
            @Override
            public void connectionClosed() {
                disconnect();
            }
        };

        // These registrations let incoming vCard and ping IQs be parsed into typed packets instead
        // of generic ones.
        ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());

        // Every IqPacket that passes packetFilter is answered with a ForwardedIqPacket built from
        // it, with sender and recipient swapped. The listener is attached in handleConnected().
        packetListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (!(packet instanceof IqPacket)) {
                    return;
                }
                IqPacket iq = (IqPacket) packet;
                ForwardedIqPacket answer = new ForwardedIqPacket(packet);
                String from = iq.getFrom();
                answer.setFrom(iq.getTo());
                answer.setTo(from);
                connection.sendPacket(answer);
            }
        };

        // Accepts only IqPacket instances, so the listener above never sees any other packet type.
        packetFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                if (packet instanceof IqPacket) {
                    return true;
                }
                return false;
            }
        };

        // One-time global registration shared by all instances.
        if (!initialized) {
            // Registry.register() is a process-wide call; the static flag keeps a second
            // configure() from registering again.
            Registry.register(new DefaultProvider());
            initialized = true;
        }

        // Configure other services ready for sign-in.
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).onCreate();
            }
        }
        startReconnectLoop();

        // The result reflects whether every service came out enabled, not whether the connection
        // succeeded; the connection is made later by the loop.
        return isConfigured();
    }

    @Override
    public void stop() {
        // running is cleared before disconnect(), so the loop exits once woken, and stopped keeps
        // onTaskRemoved() from scheduling a relaunch; stopSelf() leads the system to onDestroy().
        running = false;
        stopped = true;
        disconnect();
        stopSelf();
    }

    //
    // Evroren Services
    //

    @Override
    public Executor getObserverExecutor() {
        return observerExecutor;
    }

    @Override
    public String getDomain() {
        // The same domain is passed to the connection settings and appended by getJid(name).
        return "service.example";
    }

    /**
     * This and the other service getters return null until configure() has built the services, and
     * each configure() replaces them with new instances.
     */
    @Override
    public AccountService getAccountService() {

        return accountService;
    }


    @Override
    public ChatService getChatService() {

        return chatService;
    }

    @Override
    public ConnectivityService getConnectivityService() {

        return connectivityService;
    }

    @Override
    public ContextSource getDirectoryService() {

        return directoryService;
    }

    @Override
    public ManagementService getManagementService() {

        return managementService;
    }

    @Override
    public PeerConnectionService getPeerConnectionService() {

        return peerConnectionService;
    }

    @Override
    public RepositoryService getRepositoryService() {

        return repositoryService;
    }

    @Override
    public RosterInterface getRosterService() {

        return rosterService;
    }

    @Override
    public TwincodeFactoryService getTwincodeFactoryService() {

        return twincodeFactoryService;
    }

    @Override
    public TwincodeInboundService getTwincodeInboundService() {

        return twincodeInboundService;
    }

    @Override
    public TwincodeOutboundService getTwincodeOutboundService() {

        return twincodeOutboundService;
    }

    @Override
    public TwincodeSwitchService getTwincodeSwitchService() {

        return twincodeSwitchService;
    }

    //
    // Internal Methods
    //

    public static boolean isStarted() {
        // True between onCreate() and onDestroy() of the last created instance.
        return instance != null;
    }

    /**
     * The own full JID, set at sign-in.
     */
    public String getJid() {
        return jid;
    }

    public String getBareJid() {
        // Strips the resource part from the JID that signIn() stored.
        return StringUtils.parseBareAddress(jid);
    }

    public String getAccountHash() {
        return accountHash;
    }

    public String getJid(String name) {
        return StringUtils.escapeNode(name.toLowerCase(Locale.US)) + "@" + "service.example";
    }

    /**
     * The user name sent to log in and to sign up: the JID node of getJid(username).
     */
    public String getFullUsername(String username) {
        // Example: "Alice" becomes the escaped node "alice", the part before the '@' that
        // getJid(name) added.
        return StringUtils.parseName(getJid(username));
    }

    /**
     * Returns 'android' concatenated to the Android unique identification: the XMPP resource.
     * (Named getResource because Context has an int getDeviceId().)
     *
     * @return The device identification.
     */
    public String getResource() {
        // ANDROID_ID is read once and cached; the result is "android" followed by that id.
        if (androidId == null) {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        return "android" + androidId;
    }

    public boolean isConnected() {
        // False before configure() has created a connection.
        return connection != null && connection.isConnected();
    }

    public void disconnect() {
        // Every disconnect path goes through doDisconnect(), whose flag check makes repeated calls
        // harmless.
        doDisconnect();
    }

    /**
     * The automatic login failed: the connection is dropped so that the reconnect loop retries.
     */
    public void onLoginError() {
        // Dropping the connection wakes the reconnect loop, which then tries again after its
        // waits.
        disconnect();
    }

    public EventProcessor getEventProcessor() {
        return eventProcessor;
    }

    public Executor getSenderExecutor() {
        return senderExecutor;
    }

    /**
     * accountHash is derived from jid, so both change together on each sign-in. Enabled
     * services are told only after both are set.
     */
    public void signIn() {
        // This must run after login, since jid is taken from the connection's logged-in user.
        jid = connection.getUser();
        accountHash = AccountHash.hash(jid);

        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).onSignIn();
            }
        }
    }

    /**
     * Services hear onSignOut() while the connection is still up, then the connection is dropped.
     * The database is closed and deleted, and configured is cleared, so the loop exits at its next
     * check and a new configure() is needed.
     */
    public void signOut() {
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).onSignOut();
            }
        }

        disconnect();

        synchronized (configLock) {
            // The helper is closed before its file is deleted, so no open handle still points at
            // the removed database.
            databaseHelper.close();
            deleteDatabase("evroren.db");
            configured = false;
        }

        stopped = true;
        stopSelf();
    }

    /**
     * Maps each enabled service id to its version; when two services share an id, the later one in
     * the list wins.
     */
    public java.util.HashMap getServiceVersions() {
        java.util.HashMap map = new java.util.HashMap();
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                map.put(((AbstractService)service).getId(), ((AbstractService)service).getVersion());
            }
        }
        return map;
    }

    /**
     * These return the concrete classes for callers in this package that need more than the public
     * interfaces offer.
     */
    public AccountServiceImpl getAccountServiceImpl() {

        return accountService;
    }

    public ManagementServiceImpl getManagementServiceImpl() {

        return managementService;
    }

    public PeerConnectionServiceImpl getPeerConnectionServiceImpl() {

        return peerConnectionService;
    }

    public void broadcast(Intent intent) {
        // broadcastManager is null until configure() has set it.
        broadcastManager.sendBroadcast(intent);
    }

    //
    // Private Methods
    //

    private String getFingerprint() {
        // Hex SHA-1 of the DER encoding of the app's first signing certificate. Any failure while
        // reading the package, parsing the certificate or hashing returns null, which makes
        // configure() fail.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(LOG_TAG, "getFingerprint exception=" + exception);
            return null;
        }

        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            return null;
        }
        // Only the first signature is used when the package has several.
        byte raw[] = packageInfo.signatures[0].toByteArray();

        InputStream certStream = new ByteArrayInputStream(raw);

        CertificateFactory certFactory = null;
        X509Certificate cert = null;

        try {
            certFactory = CertificateFactory.getInstance("X509");
        } catch (Exception exception) {
            Log.e(LOG_TAG, "getFingerprint exception=" + exception);
            return null;
        }

        try {
            cert = (X509Certificate) certFactory.generateCertificate(certStream);
        } catch (Exception exception) {
            Log.e(LOG_TAG, "getFingerprint exception=" + exception);
            return null;
        }

        byte digest[];
        try {
            // The algorithm name is looked up through the JCA providers; an unknown name throws,
            // which the catch turns into null.
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            digest = sha1.digest(cert.getEncoded());
        } catch (Exception exception) {
            Log.e(LOG_TAG, "getFingerprint exception=" + exception);
            return null;
        }
        return StringUtils.encodeHex(digest);
    }

    /**
     * Reads the API key string from the application meta-data in the manifest; it returns null
     * when the package, its application info, the meta-data or the key is missing.
     */
    private String getApiKey() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
            Log.e(LOG_TAG, "getApiKey exception=" + exception);
            return null;
        }

        if (packageInfo.applicationInfo == null) {
            return null;
        }

        Bundle metaData = packageInfo.applicationInfo.metaData;
        if (metaData == null) {
            return null;
        }

        return metaData.getString("org.evroren.device.android.evroren.API_KEY");
    }

    private void setConfigured() {
        synchronized (configLock) {
            configured = true;
        }
    }

    private void startReconnectLoop() {
        // The thread runs until running is false or the service is no longer configured; each
        // configure() starts its own thread.
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                while (running) {
                    if (!isConfigured()) {
                        return;
                    }

                    // Step 1: wait for a connectivity service/network to be available (result is ignored).
                    if (!connectivityService.waitForNetwork()) {
                    }
                    // Step 2: make the connection if it is not there.
                    if (!isConnected()) {
                        // connect() blocks for up to 64 seconds on the semaphore, so a round may
                        // take that long before the wait below starts.
                        connect();
                    }

                    // Step 3: wait for a signal that the connection is now closed.
                    try {
                        // The lock must be held to await, and await releases it while waiting,
                        // which lets doDisconnect() take it to signal.
                        lock.lock();

                        // The await wait doubles each round (1, 2, 4, … 1024 s) and stays at 1024
                        // s. If the connection is still down afterwards, a second wait doubles 1,
                        // 2, … 64 s and stays at 64 s. Both delays go back to 1 in
                        // handleConnected() and doDisconnect().
                        lockCondition.await(connectRetryDelay, TimeUnit.SECONDS);
                        if (connectRetryDelay < 1024) {
                            connectRetryDelay *= 2;
                        }

                    } catch (InterruptedException exception) {
                    } finally {
                        lock.unlock();
                    }

                    // This second back-off runs only while still disconnected, so a reconnect made
                    // in the meantime moves straight to the next round.
                    if (!isConnected()) {
                        try {
                            Thread.sleep(sleepDelay * 1000);
                            if (sleepDelay < 64) {
                                sleepDelay *= 2;
                            }
                        } catch (InterruptedException exception) {

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Opens the connection, waits up to 64 seconds for the creation callback, then sets up the
     * connected state. handleConnected() runs once the wait ends, whether a permit arrived or the
     * time ran out.
     */
    private void connect() {
        try {
            connection.connect();
            connectSemaphore.tryAcquire(64, TimeUnit.SECONDS);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "connect exception=" + exception);
            // On a first failed attempt connectedFlag is still false, so doDisconnect() returns at
            // once and the loop's waits set the retry pace.
            disconnect();
            return;
        }

        try {
            handleConnected();
        } catch (Exception exception) {
            Log.e(LOG_TAG, "onConnect exception=" + exception);
            disconnect();
        }
    }

    private void handleConnected() {
        // Only the call that moves the flag from false to true attaches listeners and notifies
        // services, so a repeated call does not add listeners twice.
        if (!connectedFlag.compareAndSet(false, true)) {

            return;
        }

        connection.addConnectionListener(connectionListener);
        connection.addPacketListener(packetListener, packetFilter);

        // A successful connect resets the back-off, so the next outage starts again from 1-second
        // waits.
        connectRetryDelay = 1;
        sleepDelay = 1;

        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();
            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).onConnect();
            }
        }
    }

    private void doDisconnect() {
        // This is the matching guard for disconnect. Only the call that moves the flag from true
        // to false notifies the services and closes the connection. Later or nested calls, such as
        // connectionListener firing while closing, return at once.
        if (!connectedFlag.compareAndSet(true, false)) {

            return;
        }

        // The back-off is reset here too, so the loop's first retry after a drop waits 1 second.
        connectRetryDelay = 1;
        sleepDelay = 1;
        if (connection != null) {
            // The session listener is removed before the services hear onDisconnect() and before
            // connection.disconnect(), so the close does not reach this instance through
            // connectionListener again.
            connection.removeConnectionListener(connectionListener);
        }
        for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
            Object service = iterator.next();

            if (((AbstractService)service).isEnabled()) {
                ((AbstractService)service).onDisconnect();
            }
        }

        // Errors while closing are only logged, so the reconnect thread is still woken below.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception exception) {
                Log.e(LOG_TAG, "disconnect exception=" + exception);
            }
        }

        // Wake up the reconnect thread.
        lock.lock();
        // signalAll() ends the loop's await early, so a reconnect starts without waiting out
        // connectRetryDelay.
        lockCondition.signalAll();
        lock.unlock();
    }

    //
    // Private Classes
    //

    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * configure() passes "evroren.db", version 2 and no cursor factory.
         */
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * SQLiteOpenHelper calls this when the database file does not exist yet, so each enabled
         * service creates its own tables.
         */
        public void onCreate(SQLiteDatabase database) {
            for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
                Object service = iterator.next();
                if (((AbstractService)service).isEnabled()) {
                    ((AbstractService)service).onCreateDatabase(database);
                }
            }
        }

        /**
         * Called when the stored schema version is below the one passed to the constructor; each
         * enabled service migrates its own tables.
         */
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
                Object service = iterator.next();
                if (((AbstractService)service).isEnabled()) {
                    ((AbstractService)service).onUpgradeDatabase(database, oldVersion, newVersion);
                }
            }
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            // super.onOpen() runs first, then each enabled service gets the opened database, after
            // any create or upgrade.
            super.onOpen(database);
            for (Iterator iterator = services.iterator(); iterator.hasNext(); ) {
                Object service = iterator.next();

                if (((AbstractService)service).isEnabled()) {
                    ((AbstractService)service).onOpenDatabase(database);
                }
            }
        }
    }

    /**
     * Records whether a call is active; the peer connection service enables it while it has a
     * peer connection.
     */
    public static class EventProcessor {

        /**
         * Volatile, so a value set on one thread is seen by readers on other threads.
         */
        private volatile boolean enabled = false;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    private class SenderThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            // Naming the thread "evroren-sender" makes sender tasks easy to find in thread dumps
            // and logs.
            return new Thread(runnable, "evroren-sender");
        }
    }

    private class ObserverThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable runnable) {
            // Observer callbacks run on this single thread named "evroren-observer", one after
            // another.
            return new Thread(runnable, "evroren-observer");
        }
    }
}
