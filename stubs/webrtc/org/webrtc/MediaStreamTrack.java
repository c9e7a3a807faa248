/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

/**
 * A track of a media stream: id, kind ("audio" or "video") and whether it is enabled. No media
 * flows in the stand-in; a disabled local track is what a muted microphone or camera is.
 */
public class MediaStreamTrack {

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id, String kind) {

        this.id = id;
        this.kind = kind;
    }

    public String id() {

        return id;
    }

    public String kind() {

        return kind;
    }

    public boolean enabled() {

        return enabled;
    }

    public boolean setEnabled(boolean enable) {

        // Always reports true here, where the library returns the native track's answer.
        enabled = enable;
        return true;
    }
}
