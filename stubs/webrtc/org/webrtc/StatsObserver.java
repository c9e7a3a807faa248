/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

/**
 * Receives the reports asked for with PeerConnection.getStats, on the signalling thread.
 */
public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
