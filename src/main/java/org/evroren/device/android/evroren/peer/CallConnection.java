/*
 * Wraps one WebRTC peer connection for a call with a single peer, tying the library's callbacks to
 * a Jingle signaling session and to the service's notification and reporting paths. Callers build
 * it for an outgoing or incoming call, then call createConnection and configureMedia, then feed in
 * remote descriptions and candidates. Negotiation is driven by onRenegotiationNeeded and by remote
 * offers; each created offer or answer is set locally and sent through the signaling session.
 * Remote ICE candidates are queued until the first remote description is applied, and a data
 * channel carries "kind:seqId:text" messages. A timer polls stats every minute into a fixed buffer
 * that is flushed as a log event, and terminate or release disposes the WebRTC objects; camera
 * data and the UTF-8 coders are static and shared by all instances.
 */
package org.evroren.device.android.evroren.peer;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.peer.PeerConnectionServiceImpl.ConnectionContext;
import org.evroren.device.android.evroren.peer.PeerConnectionServiceImpl.VideoSettings;
import org.evroren.device.android.evroren.jingle.JingleSession;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallConnection {
    private static final String LOG_TAG = "PeerConnectionImpl";

    /**
     * Camera id, its CameraInfo as filled by the platform, and a readable label, built once per
     * camera in the static initializer.
     */
    private static class CameraDescriptor {
        int cameraId;
        Camera.CameraInfo info;
        String description;

        CameraDescriptor() {
            info = new Camera.CameraInfo();
        }

        /**
         * Only the two facing constraints can match; NO_CAMERA and any other value, ANY_CAMERA
         * included, fall to false, which is why selectCamera turns ANY_CAMERA into the facing
         * constraints itself.
         */
        public boolean matches(PeerConnectionService.CameraConstraints cameraConstraint) {

            switch (cameraConstraint) {
                case NO_CAMERA:
                    return false;

                case FACING_FRONT_CAMERA:
                    return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                case FACING_BACK_CAMERA:
                    return info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;

                default:
                    return false;
            }
        }
    }

    //
    // Private Members
    //

    private class RemoteSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            // Nothing to report to the WebRTC crowd
        }

        /**
         * After a remote description is applied, the queued ICE candidates are handed to the peer
         * connection. The swap to null under the instance lock pairs with addIceCandidate: once
         * the list is null, new candidates go straight to the connection, and any later successful
         * remote description finds null and returns here. For example, three candidates queued
         * before the first answer are added in arrival order when it succeeds.
         */
        @Override
        public void onSetSuccess() {

            LinkedList<IceCandidate> pendingCandidates;
            synchronized (CallConnection.this) {
                pendingCandidates = pendingIceCandidates;
                pendingIceCandidates = null;
            }
            if (pendingCandidates == null) {
                return;
            }

            PeerConnection pc = peerConnection.get();
            if (pc == null) {

                return;
            }
            for (IceCandidate candidate : pendingCandidates) {
                // A rejected candidate ends the call: the rest of the queue is dropped, a problem
                // report is sent and the connection is terminated with CONNECTIVITY_ERROR.
                if (!pc.addIceCandidate(candidate)) {

                    service.getManagementService().sendProblemReport(new EvrorenException(
                            EvrorenException.ErrorCode.WEBRTC_FAILURE));
                    service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
                    return;
                }
            }
        }

        @Override
        public void onCreateFailure(String s) {

            // Nothing to report here
        }

        /**
         * Used for every remote description set through setRemoteDescription,
         * handleRemoteDescription and createConnection; a description that can't be applied is
         * reported and ends the call.
         */
        @Override
        public void onSetFailure(String error) {
            Log.e(LOG_TAG, CallConnection.this + "onSetFailure error=" + error);

            service.getManagementService().sendProblemReport(new EvrorenException(
                    EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
        }
    }

    /**
     * Passed to setLocalDescription by the offer and answer observers; only a failure to apply the
     * local description does anything, reporting it and terminating with CONNECTIVITY_ERROR.
     */
    private class LocalSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            // Nothing to report to the WebRTC crowd
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {

        }

        @Override
        public void onSetFailure(String error) {
            Log.e(LOG_TAG, CallConnection.this + "onSetFailure error=" + error);

            service.getManagementService().sendProblemReport(new EvrorenException(
                    EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
        }
    }

    /**
     * Attached by addLocalStream; forwards track changes on the local stream to the service under
     * this connection's id.
     */
    private class LocalStreamObserver implements MediaStream.Observer {

        @Override
        public void onAddTrack(MediaStream mediaStream, AudioTrack audioTrack) {
            service.getPeerConnectionServiceImpl().notifyAddLocalAudioTrack(connectionId, mediaStream, audioTrack);
        }

        @Override
        public void onAddTrack(MediaStream mediaStream, VideoTrack videoTrack) {
            service.getPeerConnectionServiceImpl().notifyAddLocalVideoTrack(connectionId, mediaStream, videoTrack);
        }

        @Override
        public void onRemoveTrack(MediaStream mediaStream, AudioTrack audioTrack) {
            service.getPeerConnectionServiceImpl().notifyRemoveLocalAudioTrack(connectionId, mediaStream, audioTrack);
        }

        @Override
        public void onRemoveTrack(MediaStream mediaStream, VideoTrack videoTrack) {
            service.getPeerConnectionServiceImpl().notifyRemoveLocalVideoTrack(connectionId, mediaStream, videoTrack);
        }
    }

    /**
     * Attached by addRemoteStream; same forwarding as LocalStreamObserver, but to the remote-track
     * notifications.
     */
    private class RemoteStreamObserver implements MediaStream.Observer {

        @Override
        public void onAddTrack(MediaStream mediaStream, AudioTrack audioTrack) {
            service.getPeerConnectionServiceImpl().notifyAddRemoteAudioTrack(connectionId, mediaStream, audioTrack);
        }

        @Override
        public void onAddTrack(MediaStream mediaStream, VideoTrack videoTrack) {
            service.getPeerConnectionServiceImpl().notifyAddRemoteVideoTrack(connectionId, mediaStream, videoTrack);
        }

        @Override
        public void onRemoveTrack(MediaStream mediaStream, AudioTrack audioTrack) {
            service.getPeerConnectionServiceImpl().notifyRemoveRemoteAudioTrack(connectionId, mediaStream, audioTrack);
        }

        @Override
        public void onRemoveTrack(MediaStream mediaStream, VideoTrack videoTrack) {
            service.getPeerConnectionServiceImpl().notifyRemoveRemoteVideoTrack(connectionId, mediaStream, videoTrack);
        }
    }

    /**
     * Receives messages on the data channel, whether it was created locally in configureMedia or
     * announced by the peer in onDataChannel.
     */
    private class DataChannelObserver implements DataChannel.Observer {

        @Override
        public void onStateChange() {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            try {
                CharBuffer str;
                // Bytes that aren't valid UTF-8 make the decoder throw CharacterCodingException,
                // which is turned into a problem report at the end.
                synchronized (decoder) {
                    str = decoder.decode(buffer.data);
                }
                String msg = str.toString();
                // Messages have the form "kind:seqId:text" that sendMessage builds. Only the first
                // two colons split it, so "2:15:a:b" yields kind 2, seqId 15 and text "a:b". A
                // message with fewer than two colons, or with a kind or seqId that isn't an
                // integer, is dropped without a report.
                int p1 = msg.indexOf(':');
                if (p1 < 0) {
                    return;
                }
                int p2 = msg.indexOf(':', p1 + 1);
                if (p2 < 0) {
                    return;
                }
                int kind;
                int seqId;
                try {
                    kind = Integer.parseInt(msg.substring(0, p1));
                    seqId = Integer.parseInt(msg.substring(p1 + 1, p2));
                } catch (NumberFormatException exception) {
                    return;
                }
                service.getPeerConnectionServiceImpl().notifyReceiveText(connectionId, kind, seqId, msg.substring(p2 + 1));
            } catch (CharacterCodingException exception) {
                service.getManagementServiceImpl().sendProblemReport(exception);
            }
        }
    }

    private class OfferObserver implements SdpObserver {
        /**
         * The offer is applied locally, then sent. offerSent is shared with AnswerObserver:
         * whichever description goes out first opens the session, here as a session-initiate, and
         * every later offer goes as a session-update of type "offer". A send that throws, for
         * example with no signaling session set, ends the call with CONNECTIVITY_ERROR.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }

            // Set the local description.
            pc.setLocalDescription(localSdpObserver, sessionDescription);
            if (offerSent.compareAndSet(false, true)) {
                try {
                    //
                    // Send the session-initiate with the local offer
                    //
                    signaling.sendSessionInitiate(sessionDescription.description);
                } catch (Exception exception) {

                    service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
                }
            } else {
                try {
                    signaling.sendSessionUpdate("offer", sessionDescription.description);
                } catch (Exception exception) {

                    service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
                }
            }
        }

        @Override
        public void onSetSuccess() {

            // Nothing to report
        }

        /**
         * A failure to create the offer is reported and ends the call. Set results go to
         * localSdpObserver, not here.
         */
        @Override
        public void onCreateFailure(String s) {

            service.getManagementService().sendProblemReport(new EvrorenException(
                    EvrorenException.ErrorCode.WEBRTC_FAILURE, s));
            service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
        }

        @Override
        public void onSetFailure(String s) {

            // Nothing to report
        }
    }

    private class AnswerObserver implements SdpObserver {
        /**
         * Mirror of OfferObserver. When no description has gone out yet, the answer opens the
         * session with a session-accept, which also carries this side's offer, its offerToReceive
         * and the send limits from videoLimits; otherwise the answer goes as a session-update of
         * type "answer".
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }

            // Set the local description to the session description
            pc.setLocalDescription(localSdpObserver, sessionDescription);

            // Send the session-accept with the local answer
            if (offerSent.compareAndSet(false, true)) {
                try {
                    signaling.sendSessionAccept(sessionDescription.description, "1.2.3", offer, offerToReceive,
                            videoLimits.sendMaxPixels, videoLimits.sendMaxFrameRate);
                } catch (Exception exception) {
                    service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
                }
            } else {
                try {
                    signaling.sendSessionUpdate("answer", sessionDescription.description);
                } catch (Exception exception) {
                    service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
                }
            }
        }

        @Override
        public void onSetSuccess() {

            // Nothing to report
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(LOG_TAG, CallConnection.this + "onCreateFailure error=" + s);

            service.getManagementService().sendProblemReport(new EvrorenException(
                    EvrorenException.ErrorCode.WEBRTC_FAILURE, s));
            service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
        }

        @Override
        public void onSetFailure(String s) {

            // Nothing to report
        }
    }

    private class PeerObserver implements PeerConnection.Observer {

        /**
         * Each of the three state callbacks reports a full snapshot: the state that changed plus
         * the other two read from the peer connection. Once release has cleared peerConnection,
         * the callbacks report nothing.
         */
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }
            service.getPeerConnectionServiceImpl().notifyStateChange(connectionId, newState, pc.iceGatheringState(), pc.iceConnectionState());
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }
            service.getPeerConnectionServiceImpl().notifyStateChange(connectionId, pc.signalingState(), pc.iceGatheringState(), newState);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }
            service.getPeerConnectionServiceImpl().notifyStateChange(connectionId, pc.signalingState(), newState, pc.iceConnectionState());
        }

        /**
         * Each local candidate is sent at once as a transport-info, with no local queue, so
         * signaling must already be set when gathering starts; a failed send terminates the
         * connection.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {

            //
            // Send the transport-info with the ICE candidate to the peer.
            //
            try {
                signaling.sendTransportInfo(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
            } catch (Exception exception) {
                service.getPeerConnectionServiceImpl().terminatePeerConnection(CallConnection.this, PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR);
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {

            CallConnection.this.addRemoteStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {

            CallConnection.this.removeRemoteStream(mediaStream);
        }

        /**
         * Picks the role from the signaling state: with a remote offer applied but not yet
         * answered, an answer is created; in every other state an offer is, which OfferObserver
         * then sends as an initiate or an update.
         */
        @Override
        public void onRenegotiationNeeded() {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }
            if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                createAnswer();
            } else {
                createOffer();
            }
        }

        /**
         * A channel opened by the peer replaces the dataChannel field, so sendMessage then writes
         * to it and its messages reach DataChannelObserver.
         */
        @Override
        public void onDataChannel(DataChannel dataChannel) {

            CallConnection.this.dataChannel = dataChannel;
            CallConnection.this.dataChannel.registerObserver(dataChannelObserver);
        }
    }

    private class StatsCollector implements StatsObserver {

        /**
         * Gets the result of each minute's getStats request. Only VideoBwe, ssrc and
         * googCandidatePair reports are buffered, the three types that flushStats formats.
         */
        @Override
        public void onComplete(StatsReport[] reports) {

            // Filter the reports and keep only the one we use for logging.
            for (StatsReport report : reports) {
                if ("VideoBwe".equals(report.type))
                    addStatsReport(report);
                else if ("ssrc".equals(report.type))
                    addStatsReport(report);
                else if ("googCandidatePair".equals(report.type))
                    addStatsReport(report);
            }
        }
    }

    private class StatsTimerTask extends TimerTask {

        /**
         * Runs on the Timer thread started in createConnection. The request is asynchronous, and
         * its results come back through statsObserver.
         */
        @Override
        public void run() {

            PeerConnection pc = peerConnection.get();
            if (pc == null) {
                return;
            }

            // Request a fresh stats report.
            pc.getStats(statsObserver, null);
        }
    }

    /**
     * Shared by all instances and filled in the static initializer; the index equals the camera
     * id.
     */
    private static CameraDescriptor[] cameras = null;

    private final EvrorenImpl service;
    private final UUID connectionId;
    private final String peerId;
    /**
     * These two describe this side's media. The incoming constructor leaves them null until
     * setOffer and setOfferToReceive are called, and createOffer and createAnswer read
     * offerToReceive, so it must be set before negotiation.
     */
    private PeerConnectionService.Offer offer;
    private PeerConnectionService.OfferToReceive offerToReceive;
    /**
     * What the peer offered: read from the signaling session by the incoming constructor, or set
     * later.
     */
    private PeerConnectionService.Offer peerOffer;
    private PeerConnectionService.OfferToReceive peerOfferToReceive;
    /**
     * Only its label is read, in createConnection, to exclude audio codecs.
     */
    private ConnectionContext codecs;
    private VideoSettings videoLimits;

    /**
     * Null before createConnection and after release; callbacks and public methods read it once
     * and return early on null.
     */
    private AtomicReference<PeerConnection> peerConnection = new AtomicReference<>(null);
    /**
     * Shared by all instances and created by the first createConnection in the process.
     */
    private static PeerConnectionFactory factory = null;
    private JingleSession signaling;
    /**
     * A random id per connection that names the local media stream.
     */
    private String streamId;
    private CameraDescriptor camera;
    private VideoCapturer capturer;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private DataChannel dataChannel;
    /**
     * Set by whichever of the offer or answer observers sends the first description; from then on
     * every description goes as a session-update.
     */
    private AtomicBoolean offerSent = new AtomicBoolean(false);
    private CopyOnWriteArrayList<MediaStream> remoteStreams = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MediaStream> localStreams = new CopyOnWriteArrayList<>();

    // CallObservers callBack
    private PeerObserver peerObserver = new PeerObserver();
    private OfferObserver offerObserver = new OfferObserver();
    private AnswerObserver answerObserver = new AnswerObserver();
    private LocalSdpObserver localSdpObserver = new LocalSdpObserver();
    private RemoteSdpObserver remoteSdpObserver = new RemoteSdpObserver();
    private DataChannelObserver dataChannelObserver = new DataChannelObserver();
    /**
     * A remote description that arrived before the peer connection existed; createConnection
     * applies it and clears it.
     */
    private SessionDescription pendingRemoteDescription;
    /**
     * Remote candidates waiting for the first successful remote description; null once
     * RemoteSdpObserver has drained it.
     */
    private LinkedList<IceCandidate> pendingIceCandidates = new LinkedList<>();

    private StatsCollector statsObserver = new StatsCollector();
    private StatsTimerTask statsTimerTask = new StatsTimerTask();
    /**
     * One timer thread per connection for the stats task, cancelled in release; a cancelled Timer
     * can't schedule again, so createConnection can't follow release on the same object.
     */
    private Timer timer = new Timer();
    /**
     * The encoder and decoder are static, so every CallConnection uses the same instances. A coder
     * is not thread-safe: each use holds its monitor.
     */
    public static CharsetEncoder encoder;
    public static CharsetDecoder decoder;

    static {
        // Cameras are enumerated once, when the class loads, so a camera attached later isn't
        // seen. The UTF-8 encoder and decoder are made here as well.
        int cameraCount = Camera.getNumberOfCameras();
        cameras = new CameraDescriptor[cameraCount];
        for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
            CameraDescriptor camera = new CameraDescriptor();
            camera.cameraId = cameraId;
            Camera.getCameraInfo(camera.cameraId, camera.info);
            camera.description = describeCamera(camera.cameraId, camera.info);
            cameras[cameraId] = camera;
        }
        Charset cs = Charset.forName("UTF-8");
        CallConnection.encoder = cs.newEncoder();
        CallConnection.decoder = cs.newDecoder();
    }

    /**
     * Maps a terminate reason string from the peer to the enum. The match is exact and
     * case-sensitive, and null or any unlisted string gives UNKNOWN; note that "expired" maps to
     * TIMEOUT.
     */
    public static PeerConnectionService.TerminateReason parseTerminateReason(String reason) {

        if ("busy".equals(reason)) {

            return PeerConnectionService.TerminateReason.BUSY;
        } else  if ("cancel".equals(reason)) {

            return PeerConnectionService.TerminateReason.CANCEL;
        } else  if ("connectivity-error".equals(reason)) {

            return PeerConnectionService.TerminateReason.CONNECTIVITY_ERROR;
        } else  if ("decline".equals(reason)) {

            return PeerConnectionService.TerminateReason.DECLINE;
        } else  if ("gone".equals(reason)) {

            return PeerConnectionService.TerminateReason.GONE;
        } else  if ("general-error".equals(reason)) {

            return PeerConnectionService.TerminateReason.GENERAL_ERROR;
        } else  if ("success".equals(reason)) {

            return PeerConnectionService.TerminateReason.SUCCESS;
        } else  if ("expired".equals(reason)) {

            return PeerConnectionService.TerminateReason.TIMEOUT;
        } else  if ("not-authorized".equals(reason)) {

            return PeerConnectionService.TerminateReason.NOT_AUTHORIZED;
        } else {

            return PeerConnectionService.TerminateReason.UNKNOWN;
        }
    }

    /**
     * Inverse of parseTerminateReason for the nine named reasons, so TIMEOUT goes out as "expired"
     * and is parsed back as TIMEOUT; any other value, UNKNOWN included, becomes "unknown".
     */
    public static String terminateReasonToString(PeerConnectionService.TerminateReason reason) {

        switch (reason) {
            case BUSY:
                return "busy";

            case CANCEL:
                return "cancel";

            case CONNECTIVITY_ERROR:
                return "connectivity-error";

            case DECLINE:
                return "decline";

            case GENERAL_ERROR:
                return "general-error";

            case GONE:
                return "gone";

            case SUCCESS:
                return "success";

            case TIMEOUT:
                return "expired";

            case NOT_AUTHORIZED:
                return "not-authorized";

            default:
                return "unknown";
        }
    }

    /**
     * For a call this side starts. The id is fresh and signaling stays null until setSignaling,
     * which has to happen before the first offer or local candidate is sent.
     */
    public CallConnection(EvrorenImpl service, String peerId, PeerConnectionService.Offer offer,
                          PeerConnectionService.OfferToReceive offerToReceive,
                          ConnectionContext codecs,
                          VideoSettings videoLimits) {

        this.service = service;
        this.connectionId = UUID.randomUUID();
        this.peerId = peerId;
        this.offer = offer;
        this.offerToReceive = offerToReceive;
        this.streamId = UUID.randomUUID().toString();
        this.codecs = codecs;
        this.videoLimits = videoLimits;
    }

    /**
     * For a call the peer starts: the id, the peer and the peer's offer come from the incoming
     * session. offer and offerToReceive stay null, so setOffer and setOfferToReceive must come
     * before an answer is created.
     */
    public CallConnection(EvrorenImpl service, JingleSession signaling,
                          ConnectionContext codecs,
                          VideoSettings videoLimits) {

        this.service = service;
        this.connectionId = signaling.getUuid();
        this.peerId = signaling.getTo();
        this.peerOffer = signaling.getOffer();
        this.peerOfferToReceive = signaling.getOfferToReceive();
        this.signaling = signaling;
        this.streamId = UUID.randomUUID().toString();
        this.codecs = codecs;
        this.videoLimits = videoLimits;
    }

    public UUID getId() {

        return connectionId;
    }

    public void setOffer(PeerConnectionService.Offer offer) {

        this.offer = offer;
    }

    public void setOfferToReceive(PeerConnectionService.OfferToReceive offerToReceive) {

        this.offerToReceive = offerToReceive;
    }

    public PeerConnectionService.Offer getPeerOffer() {

        return peerOffer;
    }

    public void setPeerOffer(PeerConnectionService.Offer peerOffer) {

        this.peerOffer = peerOffer;
    }

    public PeerConnectionService.OfferToReceive getPeerOfferToReceive() {

        return peerOfferToReceive;
    }

    public void setPeerOfferToReceive(PeerConnectionService.OfferToReceive peerOfferToReceive) {

        this.peerOfferToReceive = peerOfferToReceive;
    }

    public void updateVideoLimits(int maxPixel, int maxFrameRate) {

        // Limits can only go down: each value becomes the minimum of the current one and the new
        // one. For example, 921600 then 307200 gives 307200, and a later 2073600 leaves 307200.
        // The VideoSettings object passed to the constructor, the call's own copy, is changed in
        // place.
        videoLimits.maxPixels = Math.min(videoLimits.maxPixels, maxPixel);
        videoLimits.maxFrameRate = Math.min(videoLimits.maxFrameRate, maxFrameRate);

        // Before configureMedia creates the video source, the new limits are only stored and take
        // effect when the source is created; afterwards they are pushed to the running source. The
        // send limits in sendMaxPixels and sendMaxFrameRate are not changed here.
        if (videoSource != null) {
            MediaConstraints videoConstraints = new MediaConstraints();

            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameSize", Integer.toString(videoLimits.maxPixels)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoLimits.maxFrameRate)));

            videoSource.updateConstraints(videoConstraints);
        }
    }

    public JingleSession getSignaling() {

        return signaling;
    }

    public void setSignaling(JingleSession signaling) {

        this.signaling = signaling;
    }

    @Override
    public String toString() {

        return "[id=" + connectionId + " peerId=" + peerId + "]";
    }

    //
    // Private Methods
    //

    private static boolean isFrontFacing(Camera.CameraInfo info) {

        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Gives labels like "Camera 1, Facing front, Orientation 270"; any camera that isn't
     * front-facing is labelled back.
     */
    private static String describeCamera(int cameraId, Camera.CameraInfo info) {

        StringBuilder sb = new StringBuilder();
        sb.append("Camera ");
        sb.append(cameraId);
        sb.append(", Facing ");
        sb.append((isFrontFacing(info) ? "front" : "back"));
        sb.append(", Orientation ");
        sb.append(info.orientation);
        return sb.toString();
    }

    /**
     * NO_CAMERA gives null. ANY_CAMERA tries the first front-facing camera and then the first
     * back-facing one, while an explicit facing constraint gets only its own pass. On a device
     * with only a back camera, ANY_CAMERA returns that camera and FACING_FRONT_CAMERA returns
     * null.
     */
    private CameraDescriptor selectCamera(PeerConnectionService.CameraConstraints cameraConstraint) {

        if (cameraConstraint == PeerConnectionService.CameraConstraints.NO_CAMERA) {
            return null;
        }
        PeerConnectionService.CameraConstraints firstConstraint = cameraConstraint;
        if (cameraConstraint == PeerConnectionService.CameraConstraints.ANY_CAMERA) {
            firstConstraint = PeerConnectionService.CameraConstraints.FACING_FRONT_CAMERA;
        }

        // First try with the specified camera.
        for (int cameraId = 0; cameraId < cameras.length; cameraId++) {
            if (cameras[cameraId].matches(firstConstraint)) {
                return cameras[cameraId];
            }
        }

        if (cameraConstraint != PeerConnectionService.CameraConstraints.ANY_CAMERA) {
            return null;
        }

        // Try again and find a back facing camera.
        cameraConstraint = PeerConnectionService.CameraConstraints.FACING_BACK_CAMERA;
        for (int cameraId = 0; cameraId < cameras.length; cameraId++) {
            if (cameras[cameraId].matches(cameraConstraint)) {
                return cameras[cameraId];
            }
        }

        return null;
    }

    /**
     * Asks for the opposite facing: a back camera leads to a front search and any other camera to
     * a back search. Returns null when the device has no such camera.
     */
    private CameraDescriptor selectOtherCamera(CameraDescriptor current) {

        PeerConnectionService.CameraConstraints cameraConstraint = (current.info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                ? PeerConnectionService.CameraConstraints.FACING_FRONT_CAMERA : PeerConnectionService.CameraConstraints.FACING_BACK_CAMERA;
        return selectCamera(cameraConstraint);
    }

    /**
     * Clearing peerConnection first makes every callback and public method that reads it return
     * early, and a second release finds null and skips that dispose. The final flush logs whatever
     * the current stats buffer holds.
     */
    public void release() {

        PeerConnection pc = peerConnection.getAndSet(null);
        if (pc != null) {

            pc.dispose();
        }
        if (capturer != null) {

            capturer.dispose();
        }
        if (videoSource != null) {

            videoSource.dispose();
        }
        if (audioSource != null) {

            audioSource.dispose();
        }
        timer.cancel();
        flushStats(statsReports.get());
    }

    public void setPendingRemoteDescription(SessionDescription description) {

        pendingRemoteDescription = description;
    }

    /**
     * For each local stream and then each remote stream, re-sends the same stream and track
     * notifications that addLocalStream and addRemoteStream sent, then sends one state snapshot.
     * Does nothing when there is no peer connection.
     */
    public void reportStreams() {

        PeerConnection pc = peerConnection.get();
        if (pc == null) {

            return;
        }

        for (MediaStream ms : localStreams) {
            service.getPeerConnectionServiceImpl().notifyAddLocalMediaStream(connectionId, ms);
            for (AudioTrack track : ms.audioTracks) {
                service.getPeerConnectionServiceImpl().notifyAddLocalAudioTrack(connectionId, ms, track);
            }
            for (VideoTrack track : ms.videoTracks) {
                service.getPeerConnectionServiceImpl().notifyAddLocalVideoTrack(connectionId, ms, track);
            }
        }
        for (MediaStream ms : remoteStreams) {
            service.getPeerConnectionServiceImpl().notifyAddRemoteMediaStream(connectionId, ms);
            for (AudioTrack track : ms.audioTracks) {
                service.getPeerConnectionServiceImpl().notifyAddRemoteAudioTrack(connectionId, ms, track);
            }
            for (VideoTrack track : ms.videoTracks) {
                service.getPeerConnectionServiceImpl().notifyAddRemoteVideoTrack(connectionId, ms, track);
            }
        }
        service.getPeerConnectionServiceImpl().notifyStateChange(connectionId, pc.signalingState(), pc.iceGatheringState(), pc.iceConnectionState());
    }

    /**
     * Acts on the local streams' audio tracks only: true disables every one, false enables them
     * all, and remote tracks are untouched.
     */
    public void setRemoteAudioMuted(boolean muted) {

        for (MediaStream ms : localStreams) {
            for (AudioTrack track : ms.audioTracks) {
                // mic mute: local stream mute, remote user should be aware
                //           of the mute as well
                track.setEnabled(!muted);
            }
        }
    }

    public void setCaptureRotation(int rotation) {

        if (capturer == null) {
            return;
        }

        capturer.setCaptureRotation(rotation);
    }

    public void setCameraMute(boolean muted) {

        if (capturer == null) {
            return;
        }

        capturer.setCameraMute(muted);
    }

    /**
     * Does nothing without video or without an opposite-facing camera. The chosen camera is
     * recorded before the switch, so the next call toggles back, and the given orientation is then
     * set on the capturer.
     */
    public void switchCamera(int orientation) {

        if (capturer == null) {
            return;
        }

        CameraDescriptor otherCamera = selectOtherCamera(camera);
        if (otherCamera == null) {
            return;
        }

        this.camera = otherCamera;
        capturer.switchCamera(otherCamera.cameraId, otherCamera.info);
        capturer.setCaptureRotation(orientation);
    }

    public boolean isZoomSupported() {

        if (capturer == null) {
            return false;
        }

        return capturer.isZoomSupported();
    }

    public void setZoom(int position) {

        if (capturer == null) {
            return;
        }

        capturer.setZoom(position);
    }

    /**
     * Does nothing until a data channel exists, either from configureMedia with messages or from
     * the peer. Builds "kind:seqId:msg", so kind 2, seqId 15 and "hi" give "2:15:hi", then encodes
     * it as UTF-8 and sends it as text, since the binary flag is false.
     */
    public void sendMessage(int kind, int seqId, String msg) {

        if (dataChannel == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(kind);
        sb.append(':');
        sb.append(seqId);
        sb.append(':');
        sb.append(msg);
        String message = sb.toString();

        // send
        try {
            ByteBuffer buf;
            synchronized (encoder) {
                buf = encoder.encode(CharBuffer.wrap(message));
            }
            dataChannel.send(new DataChannel.Buffer(buf, false));
        } catch (CharacterCodingException exception) {
            service.getManagementServiceImpl().sendProblemReport(exception);
        }
    }

    /**
     * The static factory is made on the first call. If initialization fails, this returns false
     * and leaves the factory null, so the next call tries again.
     */
    public boolean createConnection(Context context, LinkedList<PeerConnection.IceServer> iceServers) {

        if (factory == null) {
            if (!PeerConnectionFactory.initializeAndroidGlobals(context, true, true, null)) {
                return false;
            }

            factory = new PeerConnectionFactory();
        }

        MediaConstraints peerConstraints = new MediaConstraints();
        // Each codec whose name appears in the codecs label is excluded; a label containing both
        // "OPUS" and "ISAC" excludes both, and a null label excludes none.
        peerConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        if (codecs.label != null && codecs.label.contains("OPUS")) {
            peerConstraints.optional.add(new MediaConstraints.KeyValuePair("excludeOpusCodec", "true"));
        }
        if (codecs.label != null && codecs.label.contains("ISAC")) {
            peerConstraints.optional.add(new MediaConstraints.KeyValuePair("excludeIsacCodec", "true"));
        }

        // compareAndSet refuses when a connection already exists, and false is returned. A null
        // from createPeerConnection passes compareAndSet, because the field was already null, so
        // the next check catches it.
        if (!peerConnection.compareAndSet(null, factory.createPeerConnection(iceServers, peerConstraints, peerObserver))) {
            return false;
        }

        if (peerConnection.get() == null) {

            return false;
        }

        // A remote description that came in early, through setRemoteDescription or
        // setPendingRemoteDescription, is applied now.
        if (pendingRemoteDescription != null) {
            peerConnection.get().setRemoteDescription(remoteSdpObserver, pendingRemoteDescription);
            pendingRemoteDescription = null;
        }

        // Log statistics internal to webrtc code every minute.
        timer.scheduleAtFixedRate(statsTimerTask, 60L * 1000L, 60L * 1000L);
        return true;
    }

    /**
     * Must follow a successful createConnection. Builds one local stream for audio and video under
     * streamId and announces it before any track is added. The stream is added to the peer
     * connection only at the end, after the optional data channel, and any failing step returns
     * false at once.
     */
    public boolean configureMedia(boolean audio, boolean video,
                                  PeerConnectionService.CameraConstraints cameraConstraint, boolean messages) {

        PeerConnection pc = peerConnection.get();
        if (pc == null) {
            return false;
        }

        MediaStream mediaStream = null;
        // The stream is created only when audio or video is requested, which is why both track
        // branches use it without a null check.
        if (audio || video) {
            mediaStream = factory.createLocalMediaStream(streamId);
            if (mediaStream == null) {
                return false;
            }
            addLocalStream(mediaStream);
        }

        if (audio) {
            MediaConstraints audioConstraints = new MediaConstraints();
            audioSource = factory.createAudioSource(audioConstraints);
            if (audioSource == null) {
                // A false return leaves whatever was already created in the fields. release
                // disposes the capturer and the sources.
                return false;
            }

            AudioTrack audioTrack = factory.createAudioTrack(UUID.randomUUID().toString(), audioSource);
            if (audioTrack == null) {
                return false;
            }
            if (!mediaStream.addTrack(audioTrack)) {
                return false;
            }
        }

        if (video) {
            // Video with no matching camera, NO_CAMERA included, fails the whole call.
            camera = selectCamera(cameraConstraint);
            if (camera == null) {
                return false;
            }

            capturer = VideoCapturer.create(camera.info, camera.description);
            if (capturer == null) {
                return false;
            }

            MediaConstraints videoConstraints = new MediaConstraints();
            // The frame size and rate caps come from videoLimits, as lowered by any earlier
            // updateVideoLimits.
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameSize", Integer.toString(videoLimits.maxPixels)));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(videoLimits.maxFrameRate)));

            videoSource = factory.createVideoSource(capturer, videoConstraints);
            if (videoSource == null) {
                return false;
            }

            VideoTrack videoTrack = factory.createVideoTrack(UUID.randomUUID().toString(), videoSource);
            if (videoTrack == null) {
                return false;
            }
            if (!mediaStream.addTrack(videoTrack)) {
                return false;
            }
        }

        if (messages) {
            // This side's channel label; a channel the peer opens replaces it through
            // onDataChannel.
            dataChannel = pc.createDataChannel("evroren:rtt:1.0", new DataChannel.Init());
            if (dataChannel == null) {
                return false;
            }
            dataChannel.registerObserver(dataChannelObserver);
        }
        if (audio || video) {

            if (!pc.addStream(mediaStream)) {
                return false;
            }
        }

        return true;
    }

    //
    // Set the remote description in the peer connection, or keep it until the connection exists
    //
    public void setRemoteDescription(SessionDescription sessionDescription) {

        PeerConnection pc = peerConnection.get();
        if (pc != null) {
            pc.setRemoteDescription(remoteSdpObserver, sessionDescription);
        } else {
            // Only the latest early description is kept; a second one that arrives before
            // createConnection replaces the first.
            this.pendingRemoteDescription = sessionDescription;
        }
    }

    /**
     * Unlike setRemoteDescription, a description that arrives with no peer connection is dropped
     * here, not kept.
     */
    public void handleRemoteDescription(SessionDescription sessionDescription) {

        PeerConnection pc = peerConnection.get();
        if (pc == null) {
            return;
        }

        //
        // Apply the remote SDP
        //
        pc.setRemoteDescription(remoteSdpObserver, sessionDescription);

        // For an offer, an answer is created right away; answers and other types are only applied.
        if (sessionDescription.type == SessionDescription.Type.OFFER) {

            createAnswer();
        }
    }

    /**
     * Candidates queue until the first successful remote description drains the list. The check
     * and the add share the lock with that drain, so no candidate is lost between them. After
     * draining, a candidate that arrives with no peer connection is dropped, and the library's
     * accept result is not checked here.
     */
    public void addIceCandidate(IceCandidate candidate) {

        synchronized(this) {
            if (pendingIceCandidates != null) {
                pendingIceCandidates.add(candidate);
                return;
            }
        }

        PeerConnection pc = peerConnection.get();
        if (pc == null) {
            return;
        }

        pc.addIceCandidate(candidate);
    }

    /**
     * The peer is told the reason before local resources are released. With no signaling session,
     * only the release happens; when the peer cannot be told, the release happens all the same.
     */
    public void terminate(PeerConnectionService.TerminateReason reason) {

        try {
            if (signaling != null) {
                signaling.sendSessionTerminate(terminateReasonToString(reason));
            }
        } finally {
            release();
        }
    }

    /**
     * Add the local media stream which we will send to the peer.
     */
    private void addLocalStream(MediaStream stream) {
        // The observer forwards later track changes. The loops below report the tracks already in
        // the stream, of which there are none when configureMedia calls this.
        stream.addObserver(new LocalStreamObserver());

        localStreams.add(stream);
        service.getPeerConnectionServiceImpl().notifyAddLocalMediaStream(connectionId, stream);
        for (AudioTrack track : stream.audioTracks) {
            service.getPeerConnectionServiceImpl().notifyAddLocalAudioTrack(connectionId, stream, track);
        }
        for (VideoTrack track : stream.videoTracks) {
            service.getPeerConnectionServiceImpl().notifyAddLocalVideoTrack(connectionId, stream, track);
        }
    }

    /**
     * Called when a remote stream is received.
     */
    private void addRemoteStream(MediaStream stream) {
        // Called from onAddStream. The stream is kept for reportStreams, and its current tracks
        // are reported at once.
        stream.addObserver(new RemoteStreamObserver());

        remoteStreams.add(stream);
        service.getPeerConnectionServiceImpl().notifyAddRemoteMediaStream(connectionId, stream);
        for (AudioTrack track : stream.audioTracks) {
            service.getPeerConnectionServiceImpl().notifyAddRemoteAudioTrack(connectionId, stream, track);
        }
        for (VideoTrack track : stream.videoTracks) {
            service.getPeerConnectionServiceImpl().notifyAddRemoteVideoTrack(connectionId, stream, track);
        }
    }

    /**
     * The stream is disposed after listeners are told, so they must not use it afterwards.
     */
    private void removeRemoteStream(MediaStream stream) {

        remoteStreams.remove(stream);
        service.getPeerConnectionServiceImpl().notifyRemoveRemoteMediaStream(connectionId, stream);

        stream.dispose();
    }

    /**
     * Reads offerToReceive, so an incoming call needs setOfferToReceive first. Each true flag adds
     * a mandatory receive constraint and a false flag adds nothing; the answer arrives in
     * AnswerObserver.
     */
    private void createAnswer() {

        PeerConnection pc = peerConnection.get();
        if (pc == null) {
            return;
        }

        MediaConstraints constraints = new MediaConstraints();
        if (offerToReceive.audio) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        }
        if (offerToReceive.video) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        //
        // Create an SDP answer with the audio and video components
        //
        pc.createAnswer(answerObserver, constraints);
    }

    /**
     * Builds the same constraints as createAnswer; the result goes to OfferObserver.
     */
    private void createOffer() {

        PeerConnection pc = peerConnection.get();
        if (pc == null) {
            return;
        }

        MediaConstraints constraints = new MediaConstraints();
        if (offerToReceive.audio) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        }
        if (offerToReceive.video) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }

        //
        // Create an SDP offer with the audio and video components
        //
        pc.createOffer(offerObserver, constraints);
    }

    /**
     * Reports are buffered in a fixed array of 32 slots, and the 33rd report flushes the full
     * array to the log and starts a new one.
     */
    private final static int MAX_STATISTICS = 32;
    private AtomicReference<StatsReport[]> statsReports = new AtomicReference<>(new StatsReport[MAX_STATISTICS]);
    private AtomicInteger statsIndex = new AtomicInteger(0);
    String statsTag = "evroren::webrtcStatistics";

    /**
     * Worked case: after 32 adds statsIndex is 32. The next add resets it to 0, flushes the old
     * array, swaps in an empty one and writes to slot 0, which leaves the index at 1. Only
     * StatsCollector calls this.
     */
    private void addStatsReport(StatsReport report) {
        if (statsIndex.compareAndSet(MAX_STATISTICS, 0)) {
            flushStats(statsReports.getAndSet(new StatsReport[MAX_STATISTICS]));
        }
        statsReports.get()[statsIndex.getAndIncrement()] = report;
    }

    /**
     * Turns the buffered reports into one log event, with a comma-joined table per report type.
     * Each table's header comes from the first report's value names, and each report adds a row
     * that starts with its timestamp: VideoBwe values a=1 and b=2 at 5.0 give
     * "[timestamp,a,b],[5.0,1,2]". Null slots, left when the buffer isn't full, are skipped.
     */
    private void flushStats(StatsReport[] reports) {
        StringBuilder video = null;
        HashMap<String, StringBuilder> streams = new HashMap<>();
        StringBuilder candidate = null;

        for (StatsReport report : reports) {
            if (report == null || report.values == null) {
                continue;
            }

            // Later VideoBwe rows reuse the first report's header, so the columns line up only
            // while the value list keeps the same order.
            if ("VideoBwe".equals(report.type)) {
                if (video == null) {
                    video = new StringBuilder();
                    video.append("[timestamp");
                    for (StatsReport.Value value : report.values) {
                        video.append(',');
                        video.append(value.name);
                    }
                    video.append(']');
                }
                video.append(",[");
                video.append(report.timestamp);
                for (StatsReport.Value value : report.values) {
                    video.append(',');
                    video.append(value.value);
                }
                video.append(']');
            } else if ("ssrc".equals(report.type)) {
                // ssrc reports get one table per report id, and each table leaves out the first
                // three values in both the header and the rows.
                StringBuilder stats = streams.get(report.id);
                if (stats == null) {
                    stats = new StringBuilder();
                    streams.put(report.id, stats);
                    stats.append("[timestamp");
                    for (int i = 3, n = report.values.length; i < n; i++) {
                        StatsReport.Value value = report.values[i];
                        stats.append(',');
                        stats.append(value.name);
                    }
                    stats.append(']');
                }
                stats.append(",[");
                stats.append(report.timestamp);
                for (int i = 3, n = report.values.length; i < n; i++) {
                    StatsReport.Value value = report.values[i];
                    stats.append(',');
                    stats.append(value.value);
                }
                stats.append(']');
            } else if ("googCandidatePair".equals(report.type)) {
                if (candidate == null) {
                    candidate = new StringBuilder();
                    candidate.append("[timestamp");
                    for (int i = 0, n = report.values.length; i < n; i++) {
                        // googCandidatePair rows leave out values 0, 6 and 7, and all candidate
                        // pairs share one table.
                        if (i == 0 || i == 6 || i == 7) {
                            continue;
                        }
                        StatsReport.Value value = report.values[i];
                        candidate.append(',');
                        candidate.append(value.name);
                    }
                    candidate.append(']');
                }
                candidate.append(",[");
                candidate.append(report.timestamp);
                for (int i = 0, n = report.values.length; i < n; i++) {
                    if (i == 0 || i == 6 || i == 7) {
                        continue;
                    }
                    StatsReport.Value value = report.values[i];
                    candidate.append(',');
                    candidate.append(value.value);
                }
                candidate.append(']');
            }
        }

        Map<String, String> message = new HashMap<>();
        // The event always carries peerConnectionId, even when no report was kept.
        message.put("peerConnectionId", connectionId.toString());
        if (video != null) {
            message.put("VideoBwe", video.toString());
        }
        // Stream tables are keyed ssrc0, ssrc1 and so on in HashMap iteration order, so a given
        // number isn't tied to the same report id from one flush to the next.
        int count = 0;
        for (StringBuilder stats : streams.values()) {
            message.put("ssrc" + Integer.toString(count++), stats.toString());
        }
        if (candidate != null) {
            message.put("googCandidatePair", candidate.toString());
        }
        service.getManagementServiceImpl().logEvent(statsTag, message);
    }
}
