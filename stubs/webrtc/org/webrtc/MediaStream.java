/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 */
package org.webrtc;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A labelled group of audio and video tracks. Observers hear of tracks added or removed after
 * they registered.
 */
public class MediaStream {

    public interface Observer {

        void onAddTrack(MediaStream stream, AudioTrack track);

        void onAddTrack(MediaStream stream, VideoTrack track);

        void onRemoveTrack(MediaStream stream, AudioTrack track);

        void onRemoveTrack(MediaStream stream, VideoTrack track);
    }

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<Observer>();

    public MediaStream(String label) {

        this.label = label;
    }

    public String label() {

        return label;
    }

    public void addObserver(Observer observer) {

        observers.add(observer);
    }

    public boolean addTrack(AudioTrack track) {

        if (audioTracks.contains(track)) {
            return false;
        }
        audioTracks.add(track);
        for (Observer observer : observers) {
            observer.onAddTrack(this, track);
        }
        return true;
    }

    public boolean addTrack(VideoTrack track) {

        if (videoTracks.contains(track)) {
            return false;
        }
        videoTracks.add(track);
        for (Observer observer : observers) {
            observer.onAddTrack(this, track);
        }
        return true;
    }

    public boolean removeTrack(AudioTrack track) {

        if (!audioTracks.remove(track)) {
            return false;
        }
        for (Observer observer : observers) {
            observer.onRemoveTrack(this, track);
        }
        return true;
    }

    public boolean removeTrack(VideoTrack track) {

        if (!videoTracks.remove(track)) {
            return false;
        }
        for (Observer observer : observers) {
            observer.onRemoveTrack(this, track);
        }
        return true;
    }

    /**
     * Drops the tracks and the observers; the stream is not used afterwards.
     */
    public void dispose() {

        // Only the lists are cleared, with no onRemoveTrack calls; the library's dispose also
        // removes and disposes each track before freeing the stream.
        audioTracks.clear();
        videoTracks.clear();
        observers.clear();
    }

    @Override
    public String toString() {

        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
