/*
 * Keeps a map of active calls keyed by UUID and routes application requests and Jingle signaling
 * to the CallConnection stored there. Outgoing calls are created here, counted against
 * maxPeerConnections, then given a Jingle session and a WebRTC connection. Incoming calls are put
 * into the same map by PeerSessionListener, which onConnect registers with the session manager
 * that onCreate built. The map is guarded by the service's own monitor: each method looks up or
 * removes the call under that lock and then calls it outside the lock. After each change to the
 * map, the event processor stays enabled only while at least one call remains, and every event
 * reaches observers as one observer-executor task per observer.
 */
package org.evroren.device.android.evroren.peer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.jingle.JingleIqProvider;
import org.evroren.device.android.evroren.jingle.JingleSession;
import org.evroren.device.android.evroren.jingle.JingleSessionListener;
import org.evroren.device.android.evroren.jingle.JingleSessionManager;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * A PeerConnectionService implemented using Jingle.
 */
public class PeerConnectionServiceImpl extends AbstractService implements PeerConnectionService {

    /**
     * The name is picked from SERVICE_NAMES by the ordinal of PEER_CONNECTION_SERVICE_ID, so the
     * array must list names in the same order as the enum.
     */
    public static final String serviceName = BaseService.SERVICE_NAMES[BaseService.BaseServiceId.PEER_CONNECTION_SERVICE_ID.ordinal()];

    /**
     * Raw map from UUID to CallConnection. It is package-visible because PeerSessionListener reads
     * and writes it while holding this service's lock. A lookup that returns null means the call
     * was never created or has already been removed by a terminate path.
     */
    HashMap peerConnections;

    /**
     * Filled once in onCreate and passed to every createConnection, incoming and outgoing, so
     * onCreate must have run before any call is built.
     */
    private LinkedList iceServers;

    /**
     * Created in onCreate, started in onConnect and stopped in onDisconnect; outgoing calls create
     * and remove their Jingle sessions through it.
     */
    private JingleSessionManager signaling;

    /**
     * Given to the session manager on each onConnect, before it starts.
     */
    private JingleSessionListener signalingListener;

    public static class ConnectionContext {
        public String label;
    }

    /**
     * Each new call receives this reference when it is created. Replacing it with
     * setConnectionContext affects only calls created afterwards; earlier calls keep the object
     * they were given.
     */
    ConnectionContext connectionContext;

    /**
     * Defaults are DEFAULT_FRAME_SIZE pixels at DEFAULT_FRAME_RATE frames per second, for both
     * receiving and sending. The send limits are the ones advertised in the outgoing Jingle session.
     */
    public static class VideoSettings {
        public int maxPixels = DEFAULT_FRAME_SIZE;
        public int maxFrameRate = DEFAULT_FRAME_RATE;
        public int sendMaxPixels = DEFAULT_FRAME_SIZE;
        public int sendMaxFrameRate = DEFAULT_FRAME_RATE;

        public VideoSettings() {
        }

        /**
         * A copy, so that a call lowering its limits leaves the service's settings unchanged.
         */
        VideoSettings(VideoSettings settings) {
            // All four fields are ints, so the copy shares nothing with the source and later
            // per-call limit changes never reach the template.
            this.maxPixels = settings.maxPixels;
            this.maxFrameRate = settings.maxFrameRate;
            this.sendMaxPixels = settings.sendMaxPixels;
            this.sendMaxFrameRate = settings.sendMaxFrameRate;
        }
    }

    /**
     * Template for per-call limits: each new call gets a copy (outgoing in
     * createOutgoingPeerConnection, incoming in PeerSessionListener). The outgoing session offer
     * reads sendMaxPixels and sendMaxFrameRate straight from this object, not from the copy.
     */
    VideoSettings videoSettings;

    /**
     * Only a PeerConnectionServiceConfiguration is accepted; anything else, including null,
     * disables the service. A fresh configuration is built, and the caller's fields are copied
     * into it only when the service is on and the values pass the check. For example, serviceOn
     * true, acceptIncomingCalls true and a null handler disables the service and leaves the
     * previous configuration in place.
     */
    public void configure(BaseService.ServiceConfiguration base) {

        if (base != null && base instanceof PeerConnectionServiceConfiguration) {
            PeerConnectionServiceConfiguration config = new PeerConnectionServiceConfiguration();

            if (base.serviceOn) {
                PeerConnectionServiceConfiguration  currentConfig = (PeerConnectionServiceConfiguration) base;

                // The values are valid when incoming calls are off or a handler class is supplied,
                // and the connection limit is positive. For example, accept false, handler null
                // and max 2 pass; max 0 always fails, because the outgoing and incoming size
                // checks would then refuse every call.
                if ((!currentConfig.acceptIncomingCalls || currentConfig.incomingCallHandler != null) && currentConfig.maxPeerConnections > 0) {
                    config.acceptIncomingCalls = currentConfig.acceptIncomingCalls;
                    config.incomingCallHandler = currentConfig.incomingCallHandler;
                    config.maxPeerConnections = currentConfig.maxPeerConnections;
                } else {
                    // Returns before setConfiguration, so the configuration stored earlier stays
                    // active while the service is disabled.
                    setEnabled(false);
                    return;
                }
            }

            // When serviceOn is false, the stored configuration has the default field values of a
            // new PeerConnectionServiceConfiguration, not the caller's values.
            setConfiguration(config);
            setServiceOn(base.serviceOn);
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Stores a default configuration and creates the call map, context and video template here, so
     * they exist before onCreate and before any configure call.
     */
    public PeerConnectionServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {

        super(evrorenImpl, connection);

        PeerConnectionService.PeerConnectionServiceConfiguration config = new PeerConnectionService.PeerConnectionServiceConfiguration();
        // Incoming calls are refused until configure enables them together with a
        // handler.
        config.acceptIncomingCalls = false;
        setConfiguration(config);

        this.peerConnections = new HashMap();
        this.connectionContext = new ConnectionContext();
        this.videoSettings = new VideoSettings();
    }

    /**
     * Builds the ICE server list, registers JingleIqProvider for the jingle element in the
     * urn:xmpp:jingle:1 namespace so incoming Jingle IQs are parsed, and creates the session
     * manager and listener. Each of these must exist before onConnect starts signaling.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // The list is built under the same lock as the call map, so it is assigned in full before
        // any call reads it.
        synchronized (this) {
            // Two relay entries that differ only in their transport parameter, one UDP and one
            // TCP, each with its own credentials.
            this.iceServers = new LinkedList<>();
            this.iceServers.add(new PeerConnection.IceServer("turn:relay.example:80?transport=udp", "<turn-username>", "<turn-password>"));
            this.iceServers.add(new PeerConnection.IceServer("turn:relay.example:80?transport=tcp", "<turn-username>", "<turn-password>"));
        }

        //
        // Initialize stanza providers and parsing
        //
        org.jivesoftware.smack.provider.ProviderManager.getInstance().addIQProvider("jingle", "urn:xmpp:jingle:1", new JingleIqProvider());

        //
        // Initialize Signaling session support
        //
        signaling = new JingleSessionManager(connection);
        // The listener is only registered with the signaling manager in onConnect.
        signalingListener = new PeerSessionListener(this);
    }

    /**
     * Called when the connection is up: incoming Jingle IQs are handled from now on.
     */
    @Override
    public void onConnect() {

        // The base class runs first; then signaling is started and the event processor state is
        // restored for calls still in the map.
        super.onConnect();

        // signaling is created in onCreate, so onConnect must come after onCreate. The listener is
        // given before the packet listener starts, so no IQ finds it unset.
        signaling.setListener(signalingListener);
        signaling.start();

        // onDisconnect does not clear the map, so connections may still be present on restart. The event
        // processor is enabled only when at least one connection remains.
        boolean foundPendingConnection = false;

        synchronized(this) {
            if (this.peerConnections.size() > 0) {
                foundPendingConnection = true;
            }
        }

        // If we are currently having an active peer connection, enable the event processor.
        this.evroren.getEventProcessor().setEnabled(foundPendingConnection);
    }

    /**
     * Called when the connection goes down.
     */
    @Override
    public void onDisconnect() {

        super.onDisconnect();

        // The null check lets onDisconnect run even if onCreate never created the signaling manager.
        if (signaling != null) {
            signaling.stop();
        }
    }

    /**
     * After the observer is stored, each existing call is asked to report its streams, so an
     * observer added during a call still hears about media already in place.
     */
    @Override
    public void setServiceObserver(BaseService.ServiceObserver observer) {

        super.setServiceObserver(observer);

        Object[] list;
        synchronized (this) {
            // The values are copied to an array under the lock, and reportStreams runs on the copy
            // outside the lock, so calls added or removed during the replay cannot disturb the
            // loop.
            list = this.peerConnections.values().toArray();
        }
        for (Object connection : list) {
            ((CallConnection) connection).reportStreams();
        }
    }

    //////////////////
    // PeerConnectionService Interface
    //////////////////

    @Override
    public boolean createIncomingPeerConnection(UUID peerConnectionId, Offer offer, OfferToReceive offerToReceive) {

        // The call must already be in the map, put there by PeerSessionListener.onSessionInitiate
        // under the UUID sent to the incoming-call activity. An unknown id reports
        // CANCELED_OPERATION with operation id -1 and returns false.
        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                notifyError(-1L, EvrorenException.ErrorCode.CANCELED_OPERATION);
                return false;
            }
        }

        // The local offer and receive choices are stored on the call before createConnection runs,
        // in this order.
        connection.setOffer(offer);
        connection.setOfferToReceive(offerToReceive);
        return connection.createConnection(this.evroren, iceServers);
    }

    @Override
    public UUID createOutgoingPeerConnection(String peerId, Offer offer, OfferToReceive offerToReceive) {

        // The configuration is read outside the lock; configure can replace it at any time, so the
        // limit used is the one current at this moment.
        PeerConnectionServiceConfiguration configuration = (PeerConnectionServiceConfiguration) getConfiguration();

        // Check we don't open too  many peer connections in the time.
        CallConnection connection;
        synchronized (this) {
            // The check and the put below share one lock, so when one slot is left, two concurrent
            // callers cannot both pass. Incoming calls count toward the same limit. For example,
            // with maxPeerConnections 1 and one incoming call active, this reports
            // NOT_AUTHORIZED_OPERATION and returns null.
            if (this.peerConnections.size() >= configuration.maxPeerConnections) {
                notifyError(-1L, EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION);
                return null;
            }

            // The settings are copied so that updateVideoLimits on this call never changes the
            // template.
            connection = new CallConnection(this.evroren, peerId, offer, offerToReceive, connectionContext, new VideoSettings(videoSettings));
            this.peerConnections.put(connection.getId(), connection);
        }

        // We are now having an active peer connection, enable the event processor.
        this.evroren.getEventProcessor().setEnabled(true);

        //
        // Step 1: create the signaling Jingle session object.
        //
        JingleSession signalingSession = this.signaling.createSession(this.evroren.getJid(), peerId,
                connection.getId().toString(), "1.2.3", offer, offerToReceive,
                videoSettings.sendMaxPixels, videoSettings.sendMaxFrameRate);
        // The session above carries the local jid, the peer, the call's UUID as text, the offers
        // and the template's send limits. PeerSessionListener finds the call by
        // jingleSession.getUuid(), so that UUID must equal connection.getId(). The session is
        // stored on the call before createConnection so that signaling during setup already has
        // it.
        connection.setSignaling(signalingSession);

        // On failure the call is undone in reverse: removed from the map, its session removed from
        // the manager, the call released, and the event processor reset from what remains.
        // Observers get no termination event, since the caller only receives null.
        if (!connection.createConnection(this.evroren, iceServers)) {
            // The failed call is removed again, so it holds no slot of maxPeerConnections.
            boolean foundPendingConnection;
            synchronized (this) {
                this.peerConnections.remove(connection.getId());
                foundPendingConnection = this.peerConnections.size() > 0;
            }
            this.signaling.removeSession(signalingSession);
            connection.release();
            this.evroren.getEventProcessor().setEnabled(foundPendingConnection);
            return null;
        }
        // The caller passes this id to every other method of the service.
        return connection.getId();
    }

    /**
     * Looks up the call and hands the media choices to configureMedia, returning its result. An
     * unknown id reports CANCELED_OPERATION with operation id -1 and returns false.
     */
    @Override
    public boolean initLocalPeerConnection(UUID peerConnectionId, boolean withAudio, boolean withVideo,
                                          CameraConstraints cameraConstraints, boolean withMessages) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
        }
        if (connection == null) {
            notifyError(-1L, EvrorenException.ErrorCode.CANCELED_OPERATION);
            return false;
        }

        return connection.configureMedia(withAudio, withVideo, cameraConstraints, withMessages);
    }

   /**
    * Removing the call under the lock makes this the only path that ends it; a second request with
    * the same id finds nothing and returns quietly. The finally block notifies observers even when
    * terminate throws, and the exception still reaches the caller.
    */
   @Override
    public void terminatePeerConnection(UUID peerConnectionId, TerminateReason reason) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.remove(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        try {
            connection.terminate(reason);
        } finally {
            // The event processor and the local observers learn of the end here, since the
            // connection is no longer in the map.
            notifyTerminated(connection, reason);
        }
    }

    @Override
    public Offer getPeerOffer(UUID peerConnectionId) {

        // This operation may be called when the connection is terminated.  Don't raise an exception!
        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                // An unknown or ended id yields a newly constructed Offer with its default fields.
                return new Offer();
            }
        }

        return connection.getPeerOffer();
    }

    @Override
    public OfferToReceive getPeerOfferToReceive(UUID peerConnectionId) {

        // This operation may be called when the connection is terminated.  Don't raise an exception!
        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                // An unknown or ended id yields a newly constructed OfferToReceive with its
                // default fields.
                return new OfferToReceive();
            }
        }

        return connection.getPeerOfferToReceive();
    }

    /**
     * An unknown id is ignored without an error report. The flag is passed to setRemoteAudioMuted
     * on the call.
     */
    @Override
    public void setAudioMute(UUID peerConnectionId, boolean mute) {

        CallConnection connection;
        synchronized(this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.setRemoteAudioMuted(mute);
    }

    /**
     * Uses the same lookup as setAudioMute: an unknown id is ignored, and rotation is passed to
     * the call unchanged.
     */
    @Override
    public void setCaptureRotation(UUID peerConnectionId, int rotation) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.setCaptureRotation(rotation);
    }

    @Override
    public void setCameraMute(UUID peerConnectionId, boolean mute) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.setCameraMute(mute);
    }

    /**
     * The orientation value is passed to the call unchanged; an unknown id does nothing.
     */
    @Override
    public void switchCamera(UUID peerConnectionId, int orientation) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.switchCamera(orientation);
    }

    /**
     * An unknown id answers false, the same answer as a call that has no zoom.
     */
    @Override
    public boolean isZoomSupported(UUID peerConnectionId) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return false;
            }
        }

        return connection.isZoomSupported();
    }

    /**
     * The zoom factor is passed through without a range check here; an unknown id does nothing.
     */
    @Override
    public void setZoom(UUID peerConnectionId, int zoomFactor) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.setZoom(zoomFactor);
    }

    /**
     * kind and seqNumber are passed to sendMessage unchanged; text for an unknown id is dropped
     * without an error.
     */
    @Override
    public void sendText(UUID peerConnectionId, int kind, int seqNumber, String message) {

        CallConnection connection;
        synchronized (this) {
            connection = (CallConnection) this.peerConnections.get(peerConnectionId);
            if (connection == null) {
                return;
            }
        }

        connection.sendMessage(kind, seqNumber, message);
    }

    /**
     * Assigned without the lock; only calls created after this assignment receive the new context.
     */
    public void setConnectionContext(ConnectionContext connectionContext) {

        this.connectionContext = connectionContext;
    }

    /**
     * Stores the caller's object, not a copy. Each call copies the template when it is created, so
     * changes the caller later makes to this object affect only calls created afterwards.
     */
    public void setVideoSettings(VideoSettings videoSettings) {

        this.videoSettings = videoSettings;
    }

    //
    // Package specific Methods
    //

    /**
     * Ends a call that failed inside: the connection is removed, the peer gets a
     * session-terminate, the call is released and the local observers hear
     * onTerminatePeerConnection. As in notifyPeerConnectionTerminated, only the caller that takes
     * the connection out of the map does this.
     *
     * @param connection the CallConnection to terminate.
     * @param terminateReason the reason sent to the peer and reported to the observers.
     */
    void terminatePeerConnection(final CallConnection connection, final TerminateReason terminateReason) {

        // Only the caller whose remove returns the call goes on to terminate and notify; a
        // concurrent terminatePeerConnection or notifyPeerConnectionTerminated for the same call
        // finds null and returns.
        synchronized (this) {
            if (this.peerConnections.remove(connection.getId()) == null) {
                return;
            }
        }
        try {
            connection.terminate(terminateReason);
        } catch (Exception exception) {
            // The peer could not be told; terminate has released the call all the same.
        }
        // Runs whether or not terminate threw, so observers always hear of the end once the call
        // has left the map.
        notifyTerminated(connection, terminateReason);
    }

    /**
     * Removes the call connection instance and notifies that the call with the given peer id
     * has been terminated.
     *
     * @param connection the CallConnection that was terminated.
     * @param terminateReason the reason for the call termination.
     */
    void notifyPeerConnectionTerminated(final CallConnection connection, final TerminateReason terminateReason) {

        if (connection == null) {
            return;
        }

        synchronized (this) {
            if (this.peerConnections.remove(connection.getId()) == null) {
                return;
            }
        }
        connection.release();
        notifyTerminated(connection, terminateReason);
    }

    /**
     * Disables the event processor unless another call remains, and tells the local observers that
     * the call ended.
     */
    private void notifyTerminated(final CallConnection connection, final TerminateReason terminateReason) {

        // Disable the event processor when no other connection is active.
        boolean foundPendingConnection;
        // The count is read after the caller has removed the call, so the event processor is
        // disabled exactly when this was the last call.
        synchronized (this) {
            foundPendingConnection = this.peerConnections.size() > 0;
        }
        this.evroren.getEventProcessor().setEnabled(foundPendingConnection);

        // Each observer is cast to PeerConnectionService.ServiceObserver inside its task, so every
        // registered observer must implement that interface or the task fails with
        // ClassCastException.
        for (final BaseService.ServiceObserver observer : getObservers()) {

            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;
                    peerConnectionObserver.onTerminatePeerConnection(connection.getId(), terminateReason);
                }
            });
        }
    }

    /**
     * The three states are captured when this is called and delivered unchanged to each observer.
     */
    void notifyStateChange(final UUID peerConnectionId, final PeerConnection.SignalingState signalingState, final PeerConnection.IceGatheringState iceGatheringState, final PeerConnection.IceConnectionState iceConnectionState) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onStateChange(peerConnectionId, signalingState, iceGatheringState, iceConnectionState);
                }
            });
        }
    }

    /**
     * Each observer gets its own task with the same peerConnectionId and stream.
     */
    void notifyAddLocalMediaStream(final UUID peerConnectionId, final MediaStream stream) {

        for (final BaseService.ServiceObserver observer : getObservers()) {

            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddLocalMediaStream(peerConnectionId, stream);
                }
            });
        }
    }

    /**
     * The stream and track objects are passed to observers as they are.
     */
    void notifyAddLocalAudioTrack(final UUID peerConnectionId, final MediaStream stream, final AudioTrack audioTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddLocalAudioTrack(peerConnectionId, stream, audioTrack);
                }
            });
        }
    }

    void notifyAddLocalVideoTrack(final UUID peerConnectionId, final MediaStream stream, final VideoTrack videoTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddLocalVideoTrack(peerConnectionId, stream, videoTrack);
                }
            });
        }
    }

    /**
     * Mirrors notifyAddLocalAudioTrack for a removed local audio track.
     */
    void notifyRemoveLocalAudioTrack(final UUID peerConnectionId, final MediaStream stream, final AudioTrack audioTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onRemoveLocalAudioTrack(peerConnectionId, stream, audioTrack);
                }
            });
        }
    }

    void notifyRemoveLocalVideoTrack(final UUID peerConnectionId, final MediaStream stream, final VideoTrack videoTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onRemoveLocalVideoTrack(peerConnectionId, stream, videoTrack);
                }
            });
        }
    }

    /**
     * Remote-side events follow the same one-task-per-observer pattern as the local ones.
     */
    void notifyAddRemoteMediaStream(final UUID peerConnectionId, final MediaStream stream) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddRemoteMediaStream(peerConnectionId, stream);
                }
            });
        }
    }

    void notifyAddRemoteAudioTrack(final UUID peerConnectionId, final MediaStream stream, final AudioTrack audioTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddRemoteAudioTrack(peerConnectionId, stream, audioTrack);
                }
            });
        }
    }

    void notifyAddRemoteVideoTrack(final UUID peerConnectionId, final MediaStream stream, final VideoTrack videoTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onAddRemoteVideoTrack(peerConnectionId, stream, videoTrack);
                }
            });
        }
    }

    /**
     * Reports a removed remote stream; the stream object is passed to observers as it is.
     */
    void notifyRemoveRemoteMediaStream(final UUID peerConnectionId, final MediaStream stream) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onRemoveRemoteMediaStream(peerConnectionId, stream);
                }
            });
        }
    }

    void notifyRemoveRemoteAudioTrack(final UUID peerConnectionId, final MediaStream stream, final AudioTrack audioTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onRemoveRemoteAudioTrack(peerConnectionId, stream, audioTrack);
                }
            });
        }
    }

    void notifyRemoveRemoteVideoTrack(final UUID peerConnectionId, final MediaStream stream, final VideoTrack videoTrack) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onRemoveRemoteVideoTrack(peerConnectionId, stream, videoTrack);
                }
            });
        }
    }

    /**
     * Unlike the other notify methods, this one is public, so it can be called from outside the
     * package.
     */
    public void notifyReceiveText(final UUID peerConnectionId, final int kind, final int seqNumber, final String message) {

        for (final BaseService.ServiceObserver observer : this.getObservers()) {

            evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) observer;

                    peerConnectionObserver.onReceiveText(peerConnectionId, kind, seqNumber, message);
                }
            });
        }
    }

    /**
     * Calls onError on the base ServiceObserver without a cast, so every registered observer
     * receives it. Callers in this class pass -1L as the operation id, and the third argument is
     * always null.
     */
    void notifyError(final long operationId, final EvrorenException.ErrorCode errorCode) {

        for (final BaseService.ServiceObserver serviceObserver : this.getObservers()) {

            this.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    serviceObserver.onError(operationId, errorCode, null);
                }
            });
        }
    }
}
