/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

/**
 * An ICE candidate: the media section it belongs to (mid and index) and its SDP line.
 */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {

        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {

        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
