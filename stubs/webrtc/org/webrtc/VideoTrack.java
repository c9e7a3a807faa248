/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    public VideoTrack(String id) {

        super(id, "video");
    }
}
