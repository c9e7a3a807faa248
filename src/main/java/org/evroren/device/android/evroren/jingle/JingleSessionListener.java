/*
 * Callbacks through which JingleSessionManager hands each received Jingle action to the
 * application, one method per action. They run after the manager has acknowledged the IQ and
 * filled defaults for a missing version, offers and frame limits. The session passed is the one
 * registered under the stanza's sid, created on first sight.
 */
package org.evroren.device.android.evroren.jingle;

import org.evroren.device.android.evroren.PeerConnectionService;

public interface JingleSessionListener {

    // onSessionInitiate
    void onSessionInitiate(JingleSession session, String sdp, String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate);

    // onSessionAccept
    void onSessionAccept(JingleSession session, String sdp, String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate);

    // onSessionUpdate
    void onSessionUpdate(JingleSession session, String type, String sdp);

    // onSessionTerminate
    void onSessionTerminate(JingleSession session, String reason);

    // onTransportInfo
    void onTransportInfo(JingleSession session, String id, int label, String candidate);
}
