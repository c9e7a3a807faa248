/*
 * Declares the contract for a WebRTC peer connection service: its configuration, intent key names,
 * observer callbacks for connection lifecycle, signaling and ICE state, track changes and text,
 * and operations that create, set up, control and end connections. Every per-connection call and
 * callback is keyed by a UUID. For outgoing connections, createOutgoingPeerConnection returns that
 * UUID. For incoming ones, the caller supplies it to createIncomingPeerConnection. Offer and
 * OfferToReceive flag sets travel with each create call and can be read back per connection.
 */
package org.evroren.device.android.evroren;

import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

public interface PeerConnectionService extends BaseService {

    final static String VERSION = "1.2.3";

    /**
     * The keys are prefixed with the package name, the usual form for Android intent extra names,
     * so they do not clash with other apps' extras.
     */
    final static String INTENT_PEER_CONNECTION_ID = "org.evroren.device.android.evroren.PeerConnectionId";
    final static String INTENT_PEER_CONNECTION_PEER_ID = "org.evroren.device.android.evroren.PeerId";
    final static String INTENT_PEER_CONNECTION_PEER_NAME = "org.evroren.device.android.evroren.PeerName";

    /**
     * This is a pixel count, not bytes.
     */
    final static int DEFAULT_FRAME_SIZE = 480 * 640;
    /**
     * Together with DEFAULT_FRAME_SIZE, 307,200 pixels at 30 frames per second is 9,216,000 pixels
     * per second.
     */
    final static int DEFAULT_FRAME_RATE = 30;

    /**
     * The defaults refuse incoming calls, name no handler and allow a single connection. The
     * fields are public and mutable, so callers set them after construction.
     */
    static class PeerConnectionServiceConfiguration extends ServiceConfiguration {

        public boolean acceptIncomingCalls = false;
        /**
         * This is a raw Class, so nothing here restricts which type may be stored.
         */
        public Class incomingCallHandler = null;
        public int maxPeerConnections = 1;

        public PeerConnectionServiceConfiguration() {

            super(BaseServiceId.PEER_CONNECTION_SERVICE_ID, VERSION, false);
        }
    }

    /**
     * Each callback carries the connection's UUID, so one observer can tell apart several
     * connections when maxPeerConnections exceeds one.
     */
    interface ServiceObserver extends BaseService.ServiceObserver {

        public void onAcceptPeerConnection(UUID peerConnectionId);

        public void onTerminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason);

        /**
         * The signaling, ICE gathering and ICE connection states arrive together, giving the
         * listener all three in a single call.
         */
        public void onStateChange(UUID peerConnectionId, PeerConnection.SignalingState signalingState, PeerConnection.IceGatheringState iceGatheringState, PeerConnection.IceConnectionState iceConnectionState);

        public void onAddLocalAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack);

        public void onAddLocalMediaStream(UUID peerConnectionId, MediaStream stream);

        public void onAddLocalVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack);

        public void onAddRemoteAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack);

        public void onAddRemoteMediaStream(UUID peerConnectionId, MediaStream stream);

        public void onAddRemoteVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack);

        public void onRemoveLocalAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack);

        public void onRemoveLocalMediaStream(UUID peerConnectionId, MediaStream stream);

        public void onRemoveLocalVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack);

        public void onRemoveRemoteAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack);

        public void onRemoveRemoteMediaStream(UUID peerConnectionId, MediaStream stream);

        public void onRemoveRemoteVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack);

        /**
         * messageType and messageId are plain ints with no enum. They mirror the arguments of
         * sendText.
         */
        public void onReceiveText(UUID peerConnectionId, int messageType, int messageId, String message);

    }

    /**
     * Every method is empty, so a subclass overrides only the callbacks it cares about and the
     * rest are dropped.
     */
    static class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        public void onAcceptPeerConnection(UUID peerConnectionId) {

        }

        public void onTerminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason) {

        }

        public void onStateChange(UUID peerConnectionId, PeerConnection.SignalingState signalingState, PeerConnection.IceGatheringState iceGatheringState, PeerConnection.IceConnectionState iceConnectionState) {

        }

        public void onAddLocalAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack) {

        }

        public void onAddLocalMediaStream(UUID peerConnectionId, MediaStream stream) {

        }

        public void onAddLocalVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack) {

        }

        public void onAddRemoteAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack) {

        }

        public void onAddRemoteMediaStream(UUID peerConnectionId, MediaStream stream) {

        }

        public void onAddRemoteVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack) {

        }

        public void onRemoveLocalAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack) {

        }

        public void onRemoveLocalMediaStream(UUID peerConnectionId, MediaStream stream) {

        }

        public void onRemoveLocalVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack) {

        }

        public void onRemoveRemoteAudioTrack(UUID peerConnectionId, MediaStream stream, AudioTrack audioTrack) {

        }

        public void onRemoveRemoteMediaStream(UUID peerConnectionId, MediaStream stream) {

        }

        public void onRemoveRemoteVideoTrack(UUID peerConnectionId, MediaStream stream, VideoTrack videoTrack) {

        }

        public void onReceiveText(UUID peerConnectionId, int messageType, int messageId, String message) {

        }
    }

    /**
     * The same enum is used when asking for termination and when reporting it. SUCCESS is one of
     * the values, so a normal end also goes through this path.
     */
    static enum TerminateReason {BUSY, CANCEL, CONNECTIVITY_ERROR, DECLINE, GENERAL_ERROR, GONE, NOT_AUTHORIZED, SUCCESS, TIMEOUT, UNKNOWN}

    /**
     * Passed to initLocalPeerConnection to choose any camera, the back-facing one, the
     * front-facing one, or none.
     */
    static enum CameraConstraints { ANY_CAMERA, FACING_BACK_CAMERA, FACING_FRONT_CAMERA, NO_CAMERA};

    /**
     * The field initializers already set all four flags false; the no-argument constructor repeats
     * that.
     */
    class Offer {
        public boolean audio = false;
        public boolean video = false;
        public boolean text = false;
        public boolean files = false;

        public Offer() {
            this.audio = false;
            this.video = false;
            this.text = false;
            this.files = false;
        }

        /**
         * The argument order is audio, video, text, files. For example, new Offer(true, true,
         * false, false) sets audio and video only.
         */
        public Offer(boolean audio, boolean video, boolean text, boolean files) {
            this.audio = audio;
            this.video = video;
            this.text = text;
            this.files = files;
        }
    }

    /**
     * It is field-for-field identical to Offer but a separate type, so the two flag sets cannot be
     * passed in each other's place.
     */
    class OfferToReceive {
        public boolean audio = false;
        public boolean video = false;
        public boolean text = false;
        public boolean files = false;

        public OfferToReceive() {
            this.audio = false;
            this.video = false;
            this.text = false;
            this.files = false;
        }

        public OfferToReceive(boolean audio, boolean video, boolean text, boolean files) {
            this.audio = audio;
            this.video = video;
            this.text = text;
            this.files = files;
        }
    }

    /**
     * Unlike the outgoing variant, the caller supplies the connection id and gets a boolean back
     * instead of a new UUID.
     */
    boolean createIncomingPeerConnection(UUID peerConnectionId, Offer offer, OfferToReceive offerToReceive);

    /**
     * The returned UUID is the key for every later call and callback on this connection.
     */
    UUID createOutgoingPeerConnection(String peerId, Offer offer, OfferToReceive offerToReceive);

    /**
     * The flags choose whether the audio and video tracks and the message data channel are
     * created; setAudioMute and setCameraMute mute them later.
     */
    boolean initLocalPeerConnection(UUID peerConnectionId, boolean withAudio, boolean withVideo, CameraConstraints cameraConstraints, boolean withMessages);

    /**
     * The reason given here uses the same enum that onTerminatePeerConnection reports.
     */
    void terminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason);

    /**
     * Returns the Offer recorded for the connection, which getPeerOfferToReceive pairs with its
     * receive-side counterpart.
     */
    Offer getPeerOffer(UUID peerConnectionId);

    OfferToReceive getPeerOfferToReceive(UUID peerConnectionId);

    void setAudioMute(UUID peerConnectionId, boolean isMuted);

    void setCaptureRotation(UUID peerConnectionId, int rotation);

    void setCameraMute(UUID peerConnectionId, boolean cameraMute);

    /**
     * Switches to the camera on the other side; orientation is the capture rotation applied after
     * the switch.
     */
    void switchCamera(UUID peerConnectionId, int orientation);

    boolean isZoomSupported(UUID peerConnectionId);

    void setZoom(UUID peerConnectionId, int zoom);

    /**
     * Takes the same type, id and message arguments as the onReceiveText callback.
     */
    void sendText(UUID peerConnectionId, int messageType, int messageId, String message);
}
