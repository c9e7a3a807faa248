/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

/**
 * The microphone source of audio tracks; it keeps the constraints it was made with.
 */
public class AudioSource {

    private final MediaConstraints constraints;

    public AudioSource(MediaConstraints constraints) {

        this.constraints = constraints;
    }

    public MediaConstraints getConstraints() {

        return constraints;
    }

    /**
     * Releases the source; this stand-in holds no microphone, so there is nothing to free.
     */
    public void dispose() {
    }
}
