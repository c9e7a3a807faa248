/*
 * Runs two engines through a complete call with voice and text, and through a call that is
 * refused. Each engine reports to a Party, whose concurrent collections the peer service fills
 * from its observer thread. Meanwhile the test thread polls those collections through the await
 * helpers, which wrap EngineTest.await. The call helper places the caller's offer and starts its
 * media. In the first test the callee then answers with the same id, and each later step waits on
 * the one before: nothing is accepted before the answer, and text, mute and hang-up need the
 * connection up.
 */
package org.evroren.device.android.evroren;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.evroren.host.HostApp;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls between two engines signed in to the replacement server: Jingle signalling through the
 * server, media and data through the WebRTC stand-in.
 */
public class CallTest extends EngineTest {

    /**
     * What the peer service of one engine reported (callbacks run on the engine's observer thread).
     */
    static class Party extends PeerConnectionService.DefaultServiceObserver {
        /**
         * Every collection here is concurrent because callbacks write to it while the polling test
         * thread reads it; a plain HashSet or HashMap could miss or corrupt entries.
         */
        final Set<UUID> accepted = ConcurrentHashMap.newKeySet();
        final Set<UUID> connected = ConcurrentHashMap.newKeySet();
        final Set<UUID> remoteAudio = ConcurrentHashMap.newKeySet();
        /**
         * Keeps the local track itself, not just the id, so the test can read its enabled flag
         * before and after muting.
         */
        final Map<UUID, AudioTrack> localAudio = new ConcurrentHashMap<UUID, AudioTrack>();
        final Set<String> texts = ConcurrentHashMap.newKeySet();
        /**
         * Holds one reason per call id; a later termination report for the same id replaces the
         * earlier one.
         */
        final Map<UUID, PeerConnectionService.TerminateReason> terminated = new ConcurrentHashMap<UUID, PeerConnectionService.TerminateReason>();

        @Override
        public void onAcceptPeerConnection(UUID id) {
            accepted.add(id);
        }

        @Override
        public void onStateChange(UUID id, PeerConnection.SignalingState signaling, PeerConnection.IceGatheringState gathering, PeerConnection.IceConnectionState ice) {
            // Only the CONNECTED ice state is recorded, and the signalling and gathering states
            // are ignored, so the set says only that the call reached CONNECTED at some point.
            if (ice == PeerConnection.IceConnectionState.CONNECTED) {
                connected.add(id);
            }
        }

        @Override
        public void onAddLocalAudioTrack(UUID id, MediaStream stream, AudioTrack track) {
            localAudio.put(id, track);
        }

        @Override
        public void onAddRemoteAudioTrack(UUID id, MediaStream stream, AudioTrack track) {
            remoteAudio.add(id);
        }

        @Override
        public void onReceiveText(UUID id, int messageId, int messageType, String message) {
            // Folds the four arguments into one space-separated string so one set lookup checks
            // them all; sendText(id, 3, 17, "hi: bob") must show up as id + " 3 17 hi: bob".
            texts.add(id + " " + messageId + " " + messageType + " " + message);
        }

        @Override
        public void onTerminatePeerConnection(UUID id, PeerConnectionService.TerminateReason reason) {
            terminated.put(id, reason);
        }
    }

    /**
     * An engine signed in by DEVICE with the peer service on, reporting to the given party.
     */
    private EvrorenImpl party(String name, boolean acceptIncomingCalls, Party party) throws Exception {
        // Starts from the host app's DEVICE configuration and switches its peer service on,
        // limited to one peer connection, which each test's single call fits within.
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
        PeerConnectionService.PeerConnectionServiceConfiguration calls = (PeerConnectionService.PeerConnectionServiceConfiguration)
                configuration.baseServiceConfigurations[BaseService.BaseServiceId.PEER_CONNECTION_SERVICE_ID.ordinal()];
        calls.serviceOn = true;
        calls.acceptIncomingCalls = acceptIncomingCalls;
        // The ringing intent in the first test must name this class as its component, and
        // acceptIncomingCalls false is what ends the second test's call as NOT_AUTHORIZED.
        calls.incomingCallHandler = Activity.class;
        calls.maxPeerConnections = 1;
        EvrorenImpl engine = signedIn(name, configuration);
        // The observer is set once signedIn has returned and before any call is placed, so no
        // callback of a call is lost.
        engine.getPeerConnectionService().setServiceObserver(party);
        return engine;
    }

    private static UUID call(EvrorenImpl caller, EvrorenImpl callee) {
        PeerConnectionService calls = caller.getPeerConnectionService();
        // Offer flags run audio, video, text, files, so this offer carries audio and text only;
        // the callee answers with the same flags.
        UUID id = calls.createOutgoingPeerConnection(callee.getBareJid(),
                new PeerConnectionService.Offer(true, false, true, false), new PeerConnectionService.OfferToReceive(true, false, true, false));
        assertNotNull("outgoing call", id);
        // A false return fails the test here instead of leaving it to a later await timeout.
        assertTrue("caller's media", calls.initLocalPeerConnection(id, true, false, PeerConnectionService.CameraConstraints.NO_CAMERA, true));
        return id;
    }

    /**
     * The element is compared with equals, so a UUID or an exact text string both work.
     */
    private static void await(String what, final Set<?> set, final Object element) throws Exception {
        await(what, new Callable<Boolean>() {
            public Boolean call() {
                return set.contains(element);
            }
        });
    }

    private static void await(String what, final Map<UUID, ?> map, final UUID id, final Object value) throws Exception {
        await(what, new Callable<Boolean>() {
            public Boolean call() {
                // value is the receiver of equals, so it must not be null; while the map has no
                // entry for id, get returns null and the check stays false.
                return value.equals(map.get(id));
            }
        });
    }

    @Test
    public void callRingsIsAnsweredCarriesTextMutesAndEnds() throws Exception {
        Party alice = new Party();
        Party bob = new Party();
        EvrorenImpl aliceEngine = party("alice", true, alice);
        EvrorenImpl bobEngine = party("bob", true, bob);

        final UUID id = call(aliceEngine, bobEngine);

        final Intent[] ringing = new Intent[1];
        // getNextStartedActivity removes intents from Robolectric's queue of started activities,
        // so the first one seen is kept in the array for the asserts below.
        await("incoming-call intent", new Callable<Boolean>() {
            public Boolean call() {
                ringing[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return ringing[0] != null;
            }
        });
        // The intent must name the configured incomingCallHandler and carry the call id as a
        // string and the caller's getJid value, so a handler could answer with that id.
        assertEquals(Activity.class.getName(), ringing[0].getComponent().getClassName());
        assertEquals(id.toString(), ringing[0].getStringExtra(PeerConnectionService.INTENT_PEER_CONNECTION_ID));
        assertEquals(aliceEngine.getJid(), ringing[0].getStringExtra(PeerConnectionService.INTENT_PEER_CONNECTION_PEER_ID));

        PeerConnectionService bobCalls = bobEngine.getPeerConnectionService();
        // Answers with the id from call(), which the asserts above showed equal to the intent's
        // id.
        assertTrue("answer", bobCalls.createIncomingPeerConnection(id,
                new PeerConnectionService.Offer(true, false, true, false), new PeerConnectionService.OfferToReceive(true, false, true, false)));
        assertTrue("callee's media", bobCalls.initLocalPeerConnection(id, true, false, PeerConnectionService.CameraConstraints.NO_CAMERA, true));

        // The caller learns of acceptance only after the answer; its stored peer offer then has
        // the text flag the callee answered with.
        await("onAcceptPeerConnection on the caller", alice.accepted, id);
        assertTrue("callee's offer kept by the caller", aliceEngine.getPeerConnectionService().getPeerOffer(id).text);
        // Both ends are awaited one after the other because each Party sees only its own engine's
        // ICE state.
        await("caller ICE CONNECTED", alice.connected, id);
        await("callee ICE CONNECTED", bob.connected, id);
        await("caller hears the callee", alice.remoteAudio, id);
        await("callee hears the caller", bob.remoteAudio, id);

        // The two sides use different message ids and types so the two expected strings cannot be
        // confused.
        aliceEngine.getPeerConnectionService().sendText(id, 3, 17, "hi: bob");
        bobCalls.sendText(id, 4, 1, "hello alice");
        await("text to the callee", bob.texts, id + " 3 17 hi: bob");
        await("text to the caller", alice.texts, id + " 4 1 hello alice");

        AudioTrack microphone = alice.localAudio.get(id);
        assertTrue(microphone.enabled());
        // Checked straight after the call with no await, so setAudioMute must turn the track off
        // before it returns.
        aliceEngine.getPeerConnectionService().setAudioMute(id, true);
        assertFalse("muted", microphone.enabled());

        // The caller ends the call; the callee must get the same SUCCESS reason through
        // signalling, and the caller reports its own end too.
        aliceEngine.getPeerConnectionService().terminatePeerConnection(id, PeerConnectionService.TerminateReason.SUCCESS);
        await("end seen by the callee", bob.terminated, id, PeerConnectionService.TerminateReason.SUCCESS);
        await("end seen by the caller", alice.terminated, id, PeerConnectionService.TerminateReason.SUCCESS);
    }

    @Test
    public void callToSideNotAcceptingCallsEndsNotAuthorized() throws Exception {
        Party alice = new Party();
        EvrorenImpl aliceEngine = party("alice", true, alice);
        EvrorenImpl bobEngine = party("bob", false, new Party());

        UUID id = call(aliceEngine, bobEngine);

        // With acceptIncomingCalls off on bob's side, the call never gets to an answer: the caller
        // sees NOT_AUTHORIZED.
        await("refusal seen by the caller", alice.terminated, id, PeerConnectionService.TerminateReason.NOT_AUTHORIZED);
        // Both engines run in one Robolectric application, so an empty queue of started activities
        // shows that no incoming-call handler was launched.
        assertNull("no ringing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
