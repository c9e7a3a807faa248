/*
 * Receives Jingle events from the session manager and applies each one to the call whose id equals
 * the session's UUID in the service's map. A session-initiate is checked against the service
 * configuration and either refused with NOT_AUTHORIZED or BUSY, or added to the map and handed to
 * the application by starting the configured activity. Accept, update and transport-info events
 * for an unknown session are answered with GONE, while a terminate for an unknown session is
 * ignored. All map access holds the service's monitor, the same lock the service's own methods
 * use.
 */
package org.evroren.device.android.evroren.peer;

import android.content.Intent;


import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.jingle.JingleSession;
import org.evroren.device.android.evroren.jingle.JingleSessionListener;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Implements the JingleSessionListener interface to receive notifications of Jingle messages.
 */
class PeerSessionListener implements JingleSessionListener {

    /**
     * Reads the service's package fields peerConnections, evroren, connectionContext and
     * videoSettings directly.
     */
    final PeerConnectionServiceImpl service;

    PeerSessionListener(PeerConnectionServiceImpl service) {
        this.service = service;
    }

    /**
     * The checks run in order: the accept flag first, then capacity under the lock. For example,
     * with maxPeerConnections 2 and two calls active, the peer receives BUSY. The offer SDP is
     * kept with setPendingRemoteDescription instead of being applied, and the call is built later
     * when the application calls createIncomingPeerConnection with the UUID from the intent.
     */
    @Override
    public void onSessionInitiate(final JingleSession jingleSession, final String sdp, final String version,
                                  final PeerConnectionService.Offer offer, final PeerConnectionService.OfferToReceive offerToReceive,
                                  final int maxPixels, final int maxFrameRate) {

        PeerConnectionService.PeerConnectionServiceConfiguration configuration = (PeerConnectionService.PeerConnectionServiceConfiguration) service.getConfiguration();
        if (!configuration.acceptIncomingCalls) {
            jingleSession.sendSessionTerminate(CallConnection.terminateReasonToString(PeerConnectionService.TerminateReason.NOT_AUTHORIZED));
            return;
        }

        CallConnection connection;
        synchronized (service) {
            if (service.peerConnections.size() >= configuration.maxPeerConnections) {
                jingleSession.sendSessionTerminate(CallConnection.terminateReasonToString(PeerConnectionService.TerminateReason.BUSY));
                return;
            }

            connection = new CallConnection(service.evroren, jingleSession, service.connectionContext,
                    new PeerConnectionServiceImpl.VideoSettings(service.videoSettings));

            // Set the remote offer and the peer capabilities.
            connection.setPendingRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, sdp));
            connection.setPeerOffer(offer);
            connection.setPeerOfferToReceive(offerToReceive);
            // The peer's limits are applied only when the peer's OfferToReceive has video set;
            // otherwise the call keeps the copy of the template limits.
            if (offerToReceive.video) {
                connection.updateVideoLimits(maxPixels, maxFrameRate);
            }
            // The put happens under the same lock as the size check, so concurrent initiates
            // cannot exceed the limit.
            service.peerConnections.put(connection.getId(), connection);
        }

        // We are now having an active peer connection, enable the event processor.
        service.evroren.getEventProcessor().setEnabled(true);

        //
        // Notify the application by starting the incoming call handler activity.
        //
        Intent intent = new Intent();
        // The handler activity receives the session UUID as text and must pass it back to
        // createIncomingPeerConnection, which looks the call up by that UUID.
        intent.putExtra("org.evroren.device.android.evroren.PeerConnectionId", jingleSession.getUuid().toString());
        intent.putExtra("org.evroren.device.android.evroren.PeerId", jingleSession.getTo());
        intent.setClass(service.evroren, configuration.incomingCallHandler);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that is
        // not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.evroren.startActivity(intent);
    }

    /**
     * The peer's capabilities and limits are recorded before the answer SDP is applied with
     * setRemoteDescription. Observers then receive onAcceptPeerConnection with the session UUID.
     */
    @Override
    public void onSessionAccept(final JingleSession jingleSession, final String sdp, final String version,
                                        final PeerConnectionService.Offer offer, final PeerConnectionService.OfferToReceive offerToReceive,
                                        final int maxPixels, final int maxFrameRate) {

        CallConnection connection;
        synchronized (service) {
            connection = (CallConnection) service.peerConnections.get(jingleSession.getUuid());
        }

        if (connection == null) {
            jingleSession.sendSessionTerminate(
                    CallConnection.terminateReasonToString(PeerConnectionService.TerminateReason.GONE));
            return;
        }

        // Keep the peer capabilities.
        connection.setPeerOffer(offer);
        connection.setPeerOfferToReceive(offerToReceive);

        // Adjust the video limits to the peer capabilities.
        if (offerToReceive.video) {
            connection.updateVideoLimits(maxPixels, maxFrameRate);
        }

        connection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdp));

        for (final BaseService.ServiceObserver serviceObserver : this.service.getObservers()) {

            this.service.evroren.getObserverExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PeerConnectionService.ServiceObserver peerConnectionObserver = (PeerConnectionService.ServiceObserver) serviceObserver;

                    peerConnectionObserver.onAcceptPeerConnection(jingleSession.getUuid());
                }
            });
        }
    }

    /**
     * Type "offer" or "answer" selects the SessionDescription type; any other type is ignored and
     * no reply is sent.
     */
    @Override
    public void onSessionUpdate(JingleSession jingleSession, String type, String sdp) {

        CallConnection connection;
        synchronized (service) {
            connection = (CallConnection) service.peerConnections.get(jingleSession.getUuid());
        }

        if (connection == null) {
            jingleSession.sendSessionTerminate(
                    CallConnection.terminateReasonToString(PeerConnectionService.TerminateReason.GONE));
            return;
        }

        if ("offer".equals(type)) {
            connection.handleRemoteDescription(
                    new SessionDescription(SessionDescription.Type.OFFER, sdp));

        } else if ("answer".equals(type)) {
            connection.handleRemoteDescription(
                    new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    /**
     * A terminate for a call already gone is ignored, with no reply. If another path removes the
     * call between this lookup and notifyPeerConnectionTerminated, that method finds nothing and
     * notifies no one.
     */
    @Override
    public void onSessionTerminate(JingleSession jingleSession, String reason) {

        CallConnection connection;
        synchronized (service) {
            connection = (CallConnection) service.peerConnections.get(jingleSession.getUuid());
            if (connection == null) {
                return;
            }
        }

        // The reason text is converted back to a TerminateReason for the observers.
        service.notifyPeerConnectionTerminated(connection, CallConnection.parseTerminateReason(reason));
    }

    @Override
    public void onTransportInfo(JingleSession jingleSession, String sdpMid, int sdpMLineIndex, String sdp) {

        CallConnection connection;
        synchronized (service) {
            connection = (CallConnection) this.service.peerConnections.get(jingleSession.getUuid());
        }

        if (connection == null) {
            jingleSession.sendSessionTerminate(
                    CallConnection.terminateReasonToString(PeerConnectionService.TerminateReason.GONE));
            return;
        }

        // Candidates are applied only when they come on the very session object stored on the
        // call; the comparison is by identity, not by UUID.
        if (connection.getSignaling() != jingleSession) {
            return;
        }

        // sdpMid, sdpMLineIndex and the candidate line go into the IceCandidate unchanged.
        connection.addIceCandidate(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
    }
}
