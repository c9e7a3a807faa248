/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network.
 *
 * Two PeerConnections of one JVM find each other through what the application carries between
 * them: every session description names its peer connection ("a=x-jvm-peer:<token>") and so does
 * every ICE candidate ("x-jvm-peer <token>"). A peer connection that holds its local description,
 * the remote one and a candidate of that remote side starts CHECKING; once the other side is as
 * far and names it back, both are linked and report CONNECTED, and their data channels are paired
 * in memory. Remote streams are those the remote description announces ("a=msid" lines).
 *
 * Each peer connection has one signalling thread (daemon): every observer callback runs there, in
 * order; the API calls only queue work on it and return. dispose() never waits.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {

    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {

            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {

            return uri + "[" + username + ":" + password + "]";
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onRenegotiationNeeded();

        void onDataChannel(DataChannel dataChannel);
    }

    private static final String PEER_ATTRIBUTE = "a=x-jvm-peer:";
    private static final String PEER_CANDIDATE = " x-jvm-peer ";
    /**
     * Several changes made together (a data channel, then a stream) ask for one negotiation.
     */
    private static final long NEGOTIATION_DELAY_MS = 50;

    private static final ConcurrentHashMap<String, PeerConnection> registry = new ConcurrentHashMap<String, PeerConnection>();
    /**
     * Guards the link state of every peer connection: remoteToken, candidateTokens, ready,
     * linkedPeer, closed (written), and the pairing of data channels.
     */
    private static final Object linkLock = new Object();
    private static final AtomicInteger counter = new AtomicInteger(0);

    private final String token = UUID.randomUUID().toString();
    private final int number = counter.incrementAndGet();
    private final Observer observer;
    private final ScheduledThreadPoolExecutor signalingThread;

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean closed = false;

    // Signalling thread only.
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int sessionVersion = 0;
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<String, MediaStream>();

    private final CopyOnWriteArrayList<MediaStream> localStreams = new CopyOnWriteArrayList<MediaStream>();
    private final CopyOnWriteArrayList<DataChannel> dataChannels = new CopyOnWriteArrayList<DataChannel>();
    private boolean negotiationPending = false;

    // Guarded by linkLock.
    private String remoteToken;
    private final Set<String> candidateTokens = new HashSet<String>();
    private boolean ready = false;
    private PeerConnection linkedPeer;

    PeerConnection(Observer observer) {

        this.observer = observer;
        signalingThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "webrtc-signaling-" + number);
                thread.setDaemon(true);
                return thread;
            }
        });
        signalingThread.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        registry.put(token, this);
    }

    public SignalingState signalingState() {

        return signalingState;
    }

    public IceGatheringState iceGatheringState() {

        return iceGatheringState;
    }

    public IceConnectionState iceConnectionState() {

        return iceConnectionState;
    }

    /**
     * The offer has a media section for audio and video when a local stream has such a track or
     * the constraints ask to receive it (OfferToReceiveAudio/Video), and a data section when a
     * data channel exists.
     */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {

        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                    sdpObserver.onCreateFailure("createOffer in state " + signalingState);
                    return;
                }
                List<String> mids = new ArrayList<String>();
                if (hasLocalTracks("audio") || isTrue(constraints, "OfferToReceiveAudio")) {
                    mids.add("audio");
                }
                if (hasLocalTracks("video") || isTrue(constraints, "OfferToReceiveVideo")) {
                    mids.add("video");
                }
                if (!dataChannels.isEmpty()) {
                    mids.add("data");
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(mids)));
            }
        }, 0);
    }

    /**
     * The answer has the media sections of the remote offer, with the local tracks of those kinds.
     */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {

        post(new Runnable() {
            @Override
            public void run() {
                if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("createAnswer in state " + signalingState);
                    return;
                }
                // The constraints are ignored here; the library passes them on to the native
                // answer.
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        describe(mids(remoteDescription.description))));
            }
        }, 0);
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription description) {

        post(new Runnable() {
            @Override
            public void run() {
                SignalingState next = nextState(description.type, true);
                // Also rejects a description without this connection's own x-jvm-peer line, so
                // only text made by its own createOffer or createAnswer is accepted; the library
                // parses the SDP itself and needs no such line.
                if (next == null || !token.equals(peerToken(description.description))) {
                    sdpObserver.onSetFailure("setLocalDescription " + description.type + " in state " + signalingState);
                    return;
                }
                localDescription = description;
                changeSignalingState(next);
                sdpObserver.onSetSuccess();
                if (iceGatheringState == IceGatheringState.NEW) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            gather();
                        }
                    }, 0);
                }
                updateLink();
            }
        }, 0);
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription description) {

        post(new Runnable() {
            @Override
            public void run() {
                String peer = peerToken(description.description);
                SignalingState next = nextState(description.type, false);
                // Fails for a description that names no peer connection or names this one, where
                // the library takes any valid SDP from the far side.
                if (peer == null || peer.equals(token) || next == null) {
                    sdpObserver.onSetFailure("setRemoteDescription " + description.type + " in state " + signalingState
                            + (peer == null ? ", no peer named" : ""));
                    return;
                }
                remoteDescription = description;
                synchronized (linkLock) {
                    remoteToken = peer;
                }
                changeSignalingState(next);
                updateRemoteStreams(description.description);
                sdpObserver.onSetSuccess();
                updateLink();
            }
        }, 0);
    }

    /**
     * False when the candidate names no peer connection (or this one is disposed).
     */
    public boolean addIceCandidate(IceCandidate candidate) {

        if (closed || candidate == null || candidate.sdp == null) {
            return false;
        }
        int start = candidate.sdp.indexOf(PEER_CANDIDATE);
        if (start < 0) {
            return false;
        }
        final String peer = candidate.sdp.substring(start + PEER_CANDIDATE.length()).trim().split(" ")[0];
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (linkLock) {
                    candidateTokens.add(peer);
                }
                updateLink();
            }
        }, 0);
        // Returns true once the candidate is queued, before its peer is looked at; the library
        // answers from the native call, which parses and applies the candidate first.
        return true;
    }

    public boolean addStream(MediaStream stream) {

        if (closed || !localStreams.addIfAbsent(stream)) {
            return false;
        }
        negotiationNeeded();
        return true;
    }

    /**
     * A channel made while linked is paired at once with a new end on the peer, which hears
     * onDataChannel; otherwise the pairing happens when the two link.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {

        if (closed) {
            return null;
        }
        // init is ignored here, while the library hands its options to the native channel.
        DataChannel channel = new DataChannel(this, label, true);
        dataChannels.add(channel);
        PeerConnection peer;
        DataChannel end = null;
        synchronized (linkLock) {
            peer = linkedPeer;
            if (peer != null && !peer.closed) {
                end = new DataChannel(peer, label, false);
                peer.dataChannels.add(end);
                DataChannel.pair(channel, end);
            }
        }
        if (end != null) {
            peer.announce(end);
        }
        negotiationNeeded();
        return channel;
    }

    /**
     * Reports of the moment: one "VideoBwe", one "ssrc" per local and remote track and one
     * "googCandidatePair" with the bytes the data channels carried. No media flows, so the media
     * counters stay 0.
     */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {

        if (closed) {
            return false;
        }
        // The track argument is ignored and every report comes back, where the library limits the
        // reports to the given track and returns all of them only for null.
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(statsReports());
            }
        }, 0);
        return true;
    }

    public void dispose() {

        final PeerConnection peer;
        synchronized (linkLock) {
            if (closed) {
                return;
            }
            closed = true;
            peer = linkedPeer;
        }
        // The local streams are neither removed nor disposed here, where the library's dispose
        // also disposes every stream added with addStream.
        registry.remove(token);
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
        for (DataChannel channel : dataChannels) {
            channel.close();
        }
        signalingThread.shutdown();
        if (peer != null) {
            peer.post(new Runnable() {
                @Override
                public void run() {
                    peer.changeIceConnectionState(IceConnectionState.DISCONNECTED);
                }
            }, 0);
        }
    }

    @Override
    public String toString() {

        return "PeerConnection-" + number + "[" + token + "]";
    }

    //
    // Signalling thread
    //

    /**
     * Runs the task on the signalling thread after the delay; nothing runs once disposed. An
     * exception thrown by an observer is printed and the thread goes on.
     */
    void post(final Runnable task, long delayMs) {

        if (closed) {
            return;
        }
        try {
            signalingThread.schedule(new Runnable() {
                @Override
                public void run() {
                    if (closed) {
                        return;
                    }
                    try {
                        task.run();
                    } catch (RuntimeException exception) {
                        exception.printStackTrace();
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException exception) {
            // Disposed meanwhile.
        }
    }

    private void negotiationNeeded() {

        synchronized (this) {
            if (negotiationPending) {
                return;
            }
            negotiationPending = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (PeerConnection.this) {
                    negotiationPending = false;
                }
                observer.onRenegotiationNeeded();
            }
        }, NEGOTIATION_DELAY_MS);
    }

    private void changeSignalingState(SignalingState state) {

        if (signalingState == state) {
            return;
        }
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void changeIceGatheringState(IceGatheringState state) {

        if (iceGatheringState == state) {
            return;
        }
        iceGatheringState = state;
        observer.onIceGatheringChange(state);
    }

    private void changeIceConnectionState(IceConnectionState state) {

        if (iceConnectionState == state) {
            return;
        }
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /**
     * The state after applying a local or remote description of the given type, or null when the
     * description is not expected now.
     */
    private SignalingState nextState(SessionDescription.Type type, boolean local) {

        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answering = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState provisional = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;

        if (type == SessionDescription.Type.OFFER) {
            return (signalingState == SignalingState.STABLE || signalingState == offered) ? offered : null;
        }
        if (signalingState != answering && signalingState != provisional) {
            return null;
        }
        return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : provisional;
    }

    /**
     * One host candidate per media section of the local description.
     */
    private void gather() {

        changeIceGatheringState(IceGatheringState.GATHERING);
        List<String> mids = mids(localDescription.description);
        for (int index = 0; index < mids.size(); index++) {
            // Each candidate is a fixed loopback host line that carries this connection's token;
            // the library gathers real addresses from the network and the configured ICE servers,
            // and IceServer plays no part here.
            observer.onIceCandidate(new IceCandidate(mids.get(index), index, "candidate:1 1 udp 2122260223 127.0.0.1 "
                    + port(this) + " typ host generation 0" + PEER_CANDIDATE + token));
        }
        changeIceGatheringState(IceGatheringState.COMPLETE);
    }

    /**
     * Ready: local description, remote description and a candidate of the remote side. When the
     * remote side is ready too and names this one, both are linked.
     */
    private void updateLink() {

        PeerConnection peer = null;
        boolean failed = false;
        List<DataChannel> ends = new ArrayList<DataChannel>();
        List<DataChannel> peerEnds = new ArrayList<DataChannel>();
        synchronized (linkLock) {
            if (closed || linkedPeer != null || iceConnectionState == IceConnectionState.FAILED
                    || localDescription == null || remoteToken == null || !candidateTokens.contains(remoteToken)) {
                return;
            }
            ready = true;
            PeerConnection remote = registry.get(remoteToken);
            if (remote == null || remote.closed) {
                failed = true;
            } else if (remote.ready && token.equals(remote.remoteToken) && remote.linkedPeer == null) {
                peer = remote;
                linkedPeer = peer;
                peer.linkedPeer = this;
                pairChannels(this, peer, peerEnds);
                pairChannels(peer, this, ends);
            }
        }

        // Only NEW, CHECKING, CONNECTED and FAILED are reached this way; COMPLETED is never
        // reported here, whereas the library may move on from CONNECTED to COMPLETED once checking
        // ends.
        changeIceConnectionState(IceConnectionState.CHECKING);
        if (failed) {
            changeIceConnectionState(IceConnectionState.FAILED);
            return;
        }
        if (peer == null) {
            // The remote side links both when it is ready.
            return;
        }
        changeIceConnectionState(IceConnectionState.CONNECTED);
        for (DataChannel end : ends) {
            announce(end);
        }
        final PeerConnection linked = peer;
        peer.post(new Runnable() {
            @Override
            public void run() {
                linked.changeIceConnectionState(IceConnectionState.CONNECTED);
            }
        }, 0);
        for (DataChannel end : peerEnds) {
            peer.announce(end);
        }
    }

    /**
     * Pairs each unpaired channel made on owner with a new end on the other peer connection.
     */
    private static void pairChannels(PeerConnection owner, PeerConnection other, List<DataChannel> ends) {

        for (DataChannel channel : owner.dataChannels) {
            if (channel.isLocal() && !channel.isPaired()) {
                DataChannel end = new DataChannel(other, channel.label(), false);
                other.dataChannels.add(end);
                DataChannel.pair(channel, end);
                ends.add(end);
            }
        }
    }

    private void announce(final DataChannel end) {

        post(new Runnable() {
            @Override
            public void run() {
                observer.onDataChannel(end);
                end.notifyStateChange();
            }
        }, 0);
    }

    /**
     * Streams and tracks are those of the "a=msid:<stream> <track>" lines: a new stream is
     * reported with its tracks already in place, a new track of a known stream through the stream,
     * and what is no longer announced is removed.
     */
    private void updateRemoteStreams(String description) {

        Map<String, List<String>> announced = new LinkedHashMap<String, List<String>>();
        String mid = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                mid = mid(line);
            } else if (line.startsWith("a=msid:") && mid != null) {
                String[] msid = line.substring("a=msid:".length()).trim().split(" ");
                if (msid.length == 2) {
                    if (!announced.containsKey(msid[0])) {
                        announced.put(msid[0], new ArrayList<String>());
                    }
                    announced.get(msid[0]).add(mid + " " + msid[1]);
                }
            }
        }

        List<MediaStream> removed = new ArrayList<MediaStream>();
        for (String label : new ArrayList<String>(remoteStreams.keySet())) {
            if (!announced.containsKey(label)) {
                removed.add(remoteStreams.remove(label));
            }
        }
        for (MediaStream stream : removed) {
            observer.onRemoveStream(stream);
        }

        for (Map.Entry<String, List<String>> entry : announced.entrySet()) {
            MediaStream stream = remoteStreams.get(entry.getKey());
            boolean added = stream == null;
            if (added) {
                stream = new MediaStream(entry.getKey());
                remoteStreams.put(entry.getKey(), stream);
            }
            for (AudioTrack track : new ArrayList<AudioTrack>(stream.audioTracks)) {
                if (!entry.getValue().contains("audio " + track.id())) {
                    stream.removeTrack(track);
                }
            }
            for (VideoTrack track : new ArrayList<VideoTrack>(stream.videoTracks)) {
                if (!entry.getValue().contains("video " + track.id())) {
                    stream.removeTrack(track);
                }
            }
            for (String track : entry.getValue()) {
                String id = track.substring(track.indexOf(' ') + 1);
                if (track.startsWith("audio ") && !hasTrack(stream.audioTracks, id)) {
                    stream.addTrack(new AudioTrack(id));
                } else if (track.startsWith("video ") && !hasTrack(stream.videoTracks, id)) {
                    stream.addTrack(new VideoTrack(id));
                }
            }
            if (added) {
                observer.onAddStream(stream);
            }
        }
    }

    private String describe(List<String> mids) {

        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\n");
        sdp.append("o=- ").append(number).append(' ').append(++sessionVersion).append(" IN IP4 127.0.0.1\r\n");
        sdp.append("s=-\r\n");
        sdp.append("t=0 0\r\n");
        sdp.append(PEER_ATTRIBUTE).append(token).append("\r\n");
        for (String mid : mids) {
            if ("data".equals(mid)) {
                sdp.append("m=application 9 DTLS/SCTP 5000\r\n");
            } else {
                sdp.append("m=").append(mid).append(" 9 UDP/TLS/RTP/SAVPF ").append("audio".equals(mid) ? "111" : "100").append("\r\n");
            }
            sdp.append("a=mid:").append(mid).append("\r\n");
            for (MediaStream stream : localStreams) {
                for (MediaStreamTrack track : tracks(stream, mid)) {
                    sdp.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
        return sdp.toString();
    }

    private StatsReport[] statsReports() {

        double now = System.currentTimeMillis();
        List<StatsReport> reports = new ArrayList<StatsReport>();
        reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[] {
                new StatsReport.Value("googAvailableSendBandwidth", "0"),
                new StatsReport.Value("googAvailableReceiveBandwidth", "0"),
                new StatsReport.Value("googTargetEncBitrate", "0"),
                new StatsReport.Value("googActualEncBitrate", "0")}));

        int ssrc = 0;
        for (MediaStream stream : localStreams) {
            ssrc = addSsrcReports(reports, now, stream, "send", ssrc);
        }
        for (MediaStream stream : remoteStreams.values()) {
            ssrc = addSsrcReports(reports, now, stream, "recv", ssrc);
        }

        long bytesSent = 0;
        long bytesReceived = 0;
        for (DataChannel channel : dataChannels) {
            bytesSent += channel.getBytesSent();
            bytesReceived += channel.getBytesReceived();
        }
        PeerConnection peer;
        synchronized (linkLock) {
            peer = linkedPeer;
        }
        reports.add(new StatsReport("Conn-" + number, "googCandidatePair", now, new StatsReport.Value[] {
                new StatsReport.Value("googActiveConnection", Boolean.toString(peer != null)),
                new StatsReport.Value("bytesReceived", Long.toString(bytesReceived)),
                new StatsReport.Value("bytesSent", Long.toString(bytesSent)),
                new StatsReport.Value("googLocalAddress", "127.0.0.1:" + port(this)),
                new StatsReport.Value("googRemoteAddress", peer == null ? "" : "127.0.0.1:" + port(peer)),
                new StatsReport.Value("googTransportType", "udp"),
                new StatsReport.Value("googLocalCandidateType", "local"),
                new StatsReport.Value("googRemoteCandidateType", "local"),
                new StatsReport.Value("googRtt", "0"),
                new StatsReport.Value("googWritable", Boolean.toString(peer != null))}));
        return reports.toArray(new StatsReport[reports.size()]);
    }

    private int addSsrcReports(List<StatsReport> reports, double now, MediaStream stream, String direction, int ssrc) {

        List<MediaStreamTrack> tracks = new ArrayList<MediaStreamTrack>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            ssrc++;
            String bytes = "send".equals(direction) ? "bytesSent" : "bytesReceived";
            String packets = "send".equals(direction) ? "packetsSent" : "packetsReceived";
            reports.add(new StatsReport("ssrc_" + ssrc + "_" + direction, "ssrc", now, new StatsReport.Value[] {
                    new StatsReport.Value("ssrc", Integer.toString(ssrc)),
                    new StatsReport.Value("googTrackId", track.id()),
                    new StatsReport.Value("transportId", "Channel-" + number),
                    new StatsReport.Value("mediaType", track.kind()),
                    new StatsReport.Value(bytes, "0"),
                    new StatsReport.Value(packets, "0"),
                    new StatsReport.Value("googTrackEnabled", Boolean.toString(track.enabled()))}));
        }
        return ssrc;
    }

    private boolean hasLocalTracks(String kind) {

        for (MediaStream stream : localStreams) {
            if (!tracks(stream, kind).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    //
    // Description text
    //

    private static List<? extends MediaStreamTrack> tracks(MediaStream stream, String kind) {

        if ("audio".equals(kind)) {
            return stream.audioTracks;
        }
        if ("video".equals(kind)) {
            return stream.videoTracks;
        }
        return Collections.<MediaStreamTrack>emptyList();
    }

    private static boolean hasTrack(List<? extends MediaStreamTrack> tracks, String id) {

        for (MediaStreamTrack track : tracks) {
            if (track.id().equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTrue(MediaConstraints constraints, String key) {

        return constraints != null && "true".equals(constraints.getMandatory(key));
    }

    private static int port(PeerConnection peerConnection) {

        return 40000 + peerConnection.number % 20000;
    }

    /**
     * The mid of an "m=" line: "audio", "video" or "data" (m=application).
     */
    private static String mid(String line) {

        String media = line.substring(2).split(" ")[0];
        return "application".equals(media) ? "data" : media;
    }

    /**
     * The mids of the media sections, in order. The text may have lost its CRs on the way.
     */
    private static List<String> mids(String description) {

        List<String> mids = new ArrayList<String>();
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                mids.add(mid(line));
            }
        }
        return mids;
    }

    private static String peerToken(String description) {

        if (description == null) {
            return null;
        }
        for (String line : description.split("\r?\n")) {
            if (line.startsWith(PEER_ATTRIBUTE)) {
                return line.substring(PEER_ATTRIBUTE.length()).trim();
            }
        }
        return null;
    }
}
