/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

/**
 * The camera source of video tracks: its capturer and the constraints in force (frame size and
 * rate limits).
 */
public class VideoSource {

    private final VideoCapturer capturer;
    private volatile MediaConstraints constraints;
    private volatile boolean disposed = false;

    public VideoSource(VideoCapturer capturer, MediaConstraints constraints) {

        this.capturer = capturer;
        this.constraints = constraints;
    }

    public VideoCapturer getCapturer() {

        return capturer;
    }

    public MediaConstraints getConstraints() {

        return constraints;
    }

    public void updateConstraints(MediaConstraints constraints) {

        this.constraints = constraints;
    }

    public boolean isDisposed() {

        return disposed;
    }

    /**
     * Only sets the flag, whereas the library's dispose frees the native source.
     */
    public void dispose() {

        disposed = true;
    }
}
