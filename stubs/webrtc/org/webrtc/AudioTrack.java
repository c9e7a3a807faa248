/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    public AudioTrack(String id) {

        super(id, "audio");
    }
}
