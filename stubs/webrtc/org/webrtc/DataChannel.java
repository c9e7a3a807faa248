/*
 * Stand-in for the WebRTC library (org.webrtc): plain Java, no native code, no network. The two
 * ends of a channel live in the two linked PeerConnections of one JVM; a buffer sent on one end
 * is copied and handed to the observer of the other end on that end's signalling thread.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class DataChannel {

    /**
     * Holds no options in this stub, so every channel is made the same way; the library's Init
     * carries fields such as ordered, maxRetransmits, protocol, negotiated and id that shape the
     * channel.
     */
    public static class Init {
    }

    public static class Buffer {

        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {

            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final PeerConnection owner;
    private final String label;
    /**
     * True for a channel made by createDataChannel, false for the end that a linked peer receives
     * through onDataChannel.
     */
    private final boolean local;

    // Guarded by this.
    private DataChannel twin;
    private State state = State.CONNECTING;
    private Observer observer;
    private final LinkedList<Buffer> outbox = new LinkedList<Buffer>();
    private final LinkedList<Buffer> inbox = new LinkedList<Buffer>();
    private long bytesSent = 0;
    private long bytesReceived = 0;

    DataChannel(PeerConnection owner, String label, boolean local) {

        this.owner = owner;
        this.label = label;
        this.local = local;
    }

    public String label() {

        return label;
    }

    public synchronized State state() {

        return state;
    }

    /**
     * Messages that arrived before an observer was registered are handed to it then.
     */
    public void registerObserver(Observer observer) {

        synchronized (this) {
            this.observer = observer;
        }
        owner.post(new Runnable() {
            @Override
            public void run() {
                deliver();
            }
        }, 0);
    }

    /**
     * Sends the remaining bytes of the buffer (the buffer itself is not consumed). Until the
     * channel is paired with the peer's end, messages wait in order. False once closed.
     */
    public boolean send(Buffer buffer) {

        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);

        synchronized (this) {
            if (state == State.CLOSING || state == State.CLOSED) {
                return false;
            }
            bytesSent += bytes.length;
            // While the channel is unpaired, the message is queued and send reports true, whereas
            // the library's send returns false for a channel that is not yet open.
            if (twin == null) {
                outbox.add(copy);
            } else {
                twin.receive(copy);
            }
        }
        return true;
    }

    //
    // Used by PeerConnection
    //

    boolean isLocal() {

        return local;
    }

    synchronized boolean isPaired() {

        return twin != null;
    }

    synchronized long getBytesSent() {

        return bytesSent;
    }

    synchronized long getBytesReceived() {

        return bytesReceived;
    }

    /**
     * Pairs a channel made on one peer connection with its end on the linked one: both open, and
     * what was sent before goes across, in order.
     */
    static void pair(DataChannel channel, DataChannel end) {

        synchronized (end) {
            end.twin = channel;
            end.state = State.OPEN;
        }
        synchronized (channel) {
            channel.twin = end;
            channel.state = State.OPEN;
            for (Buffer buffer : channel.outbox) {
                end.receive(buffer);
            }
            channel.outbox.clear();
        }
        channel.notifyStateChange();
    }

    /**
     * Tells the observer, on the owner's signalling thread, that the state changed.
     */
    void notifyStateChange() {

        owner.post(new Runnable() {
            @Override
            public void run() {
                Observer current;
                synchronized (DataChannel.this) {
                    current = observer;
                }
                if (current != null) {
                    current.onStateChange();
                }
            }
        }, 0);
    }

    /**
     * Closes this end (its owner is disposed) and the other end, whose observer is told.
     */
    void close() {

        DataChannel other;
        synchronized (this) {
            state = State.CLOSED;
            other = twin;
        }
        if (other != null) {
            boolean changed;
            synchronized (other) {
                changed = other.state != State.CLOSED;
                other.state = State.CLOSED;
            }
            if (changed) {
                other.notifyStateChange();
            }
        }
    }

    private void receive(final Buffer buffer) {

        owner.post(new Runnable() {
            @Override
            public void run() {
                synchronized (DataChannel.this) {
                    inbox.add(buffer);
                    bytesReceived += buffer.data.remaining();
                }
                deliver();
            }
        }, 0);
    }

    /**
     * Runs on the owner's signalling thread, so messages reach the observer one at a time and in
     * the order they were sent.
     */
    private void deliver() {

        while (true) {
            Observer current;
            Buffer buffer;
            synchronized (this) {
                if (observer == null || inbox.isEmpty()) {
                    return;
                }
                current = observer;
                buffer = inbox.removeFirst();
            }
            current.onMessage(buffer);
        }
    }
}
