/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network. Sources
 * open no device; tracks carry no media.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    /**
     * Nothing native to load: succeeds when given a context.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   Object renderEGLContext) {

        return context != null;
    }

    public PeerConnectionFactory() {
    }

    /**
     * The ICE servers and constraints are ignored here, while the library hands them to the native
     * connection to gather candidates and set up media.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {

        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {

        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {

        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {

        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {

        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {

        return new VideoTrack(id);
    }
}
