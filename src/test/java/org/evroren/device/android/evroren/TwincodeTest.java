/*
 * Drives the twincode factory, inbound, outbound and switch services of signed-in engines against
 * the EngineTest server. Each test installs a Recorder as a service's observer through a dynamic
 * proxy, starts operations with request ids, then waits for or looks up the callback that carries
 * that id. The tests also read the engine's SQLite tables, and the twincode IQs it sends, to check
 * cache and store behaviour. As the tests use it, server.createFactoryTwincode returns ids in the
 * order factory, inbound, outbound, switch.
 */
package org.evroren.device.android.evroren;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evroren.device.android.evroren.twincode.TwincodeIq;
import org.evroren.host.HostApp;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The twincode jobs (factory, inbound, outbound, switch) through the engine against the replacement
 * server, then the reply and cache rules they rest on.
 */
public class TwincodeTest extends EngineTest {

    /**
     * Ordinals index the baseServiceConfigurations array of a configuration.
     */
    private static final int INBOUND = BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID.ordinal();
    private static final int OUTBOUND = BaseService.BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID.ordinal();

    @Test
    public void outboundOperations() throws Exception {
        EvrorenImpl engine = signedIn("outbound", configuration());
        UUID outbound = server.createFactoryTwincode(null, Collections.singletonMap("name", "alpha"))[2];
        TwincodeOutboundService service = engine.getTwincodeOutboundService();
        // Each recorded call is {method name, arguments...}, so index 1 is usually the request id
        // and index 2 the twincode or its id.
        Recorder recorder = observe(service, TwincodeOutboundService.ServiceObserver.class);

        service.getTwincode(1, outbound);
        assertEquals("alpha", twincode(recorder.await("onGetTwincode", 1L)).getAttribute("name"));
        // The third argument adds attributes and the fourth names attributes to remove, so
        // afterwards color is present and name is gone.
        service.updateTwincode(2, outbound, attributes("color", "red"), Arrays.asList("name"));
        Twincode updated = twincode(recorder.await("onUpdateTwincode", 2L));
        assertEquals("red", updated.getAttribute("color"));
        assertNull(updated.getAttribute("name"));
        service.deployTwincode(3, outbound);
        // Deploy and undeploy report the twincode id rather than a twincode.
        assertEquals(outbound, recorder.await("onDeployTwincode", 3L)[2]);
        service.undeployTwincode(4, outbound);
        assertEquals(outbound, recorder.await("onUndeployTwincode", 4L)[2]);
        // The undeploy dropped the cached copy, so the refresh gets the server's twincode in full.
        service.refreshTwincode(5, outbound);
        assertEquals("red", twincode(recorder.await("onRefreshTwincode", 5L)).getAttribute("color"));
        service.invokeTwincode(6, outbound, "ring", null);
        // The third entry is the invocation id, as invocationReachesBoundAccount relies on.
        assertNotNull(recorder.await("onInvokeTwincode", 6L)[2]);
    }

    @Test
    public void inboundOperations() throws Exception {
        EvrorenImpl engine = signedIn("inbound", configuration());
        // Index 1 is the inbound twincode, the facet the inbound service works on.
        UUID inbound = server.createFactoryTwincode(null, Collections.singletonMap("name", "alpha"))[1];
        TwincodeInboundService service = engine.getTwincodeInboundService();
        Recorder recorder = observe(service, TwincodeInboundService.ServiceObserver.class);

        service.getTwincode(1, inbound);
        assertEquals("alpha", twincode(recorder.await("onGetTwincode", 1L)).getAttribute("name"));
        service.updateTwincode(2, inbound, attributes("color", "red"), Arrays.asList("name"));
        Twincode updated = twincode(recorder.await("onUpdateTwincode", 2L));
        assertEquals("red", updated.getAttribute("color"));
        assertNull(updated.getAttribute("name"));
        service.deployTwincode(3, inbound);
        assertEquals(inbound, recorder.await("onDeployTwincode", 3L)[2]);
        service.undeployTwincode(4, inbound);
        assertEquals(inbound, recorder.await("onUndeployTwincode", 4L)[2]);
        service.refreshTwincode(5, inbound);
        assertEquals("red", twincode(recorder.await("onRefreshTwincode", 5L)).getAttribute("color"));
        service.bindTwincode(6, inbound);
        assertEquals(inbound, recorder.await("onBindTwincode", 6L)[2]);
        service.unbindTwincode(7, inbound);
        assertEquals(inbound, recorder.await("onUnbindTwincode", 7L)[2]);
    }

    @Test
    public void invocationReachesBoundAccount() throws Exception {
        EvrorenImpl owner = signedIn("owner", configuration());
        // Two engines on the same server, one owning the inbound twincode and one invoking its
        // outbound side.
        EvrorenImpl peer = signedIn("peer", configuration());
        UUID[] ids = server.createFactoryTwincode(null, null);
        TwincodeInboundService inbound = owner.getTwincodeInboundService();
        Recorder owned = observe(inbound, TwincodeInboundService.ServiceObserver.class);
        Recorder invoker = observe(peer.getTwincodeOutboundService(), TwincodeOutboundService.ServiceObserver.class);

        inbound.bindTwincode(1, ids[1]);
        // The bind is awaited before invoking, so the invocation has a bound account to reach.
        owned.await("onBindTwincode", 1L);
        peer.getTwincodeOutboundService().invokeTwincode(2, ids[2], "ring", attributes("from", "peer"));
        // The invoker's callback carries the invocation id, which then finds the matching callback
        // on the owner.
        UUID invocationId = (UUID) invoker.await("onInvokeTwincode", 2L)[2];
        Object[] invocation = owned.await("onInvokeTwincode", invocationId);
        // In the owner's callback, index 3 is the outbound id, index 4 the action and index 5 the
        // attribute list.
        assertEquals(ids[2], invocation[3]);
        assertEquals("ring", invocation[4]);
        assertEquals("peer", ((BaseService.Attribute) ((List) invocation[5]).get(0)).value);

        // Not acknowledged: a trigger delivers it again, before its own answer.
        inbound.triggerPendingInvocations(3);
        owned.await("onTriggerPendingInvocations", 3L);
        // Two deliveries of the same invocation id: the original one and the one the trigger
        // repeated.
        assertEquals(2, owned.count("onInvokeTwincode", invocationId));
        inbound.acknowledgeInvocation(4, invocationId);
        owned.await("onAcknowledgeInvocation", 4L);
        inbound.triggerPendingInvocations(5);
        owned.await("onTriggerPendingInvocations", 5L);
        // Still two after the acknowledgement, so an acknowledged invocation is not delivered
        // again.
        assertEquals(2, owned.count("onInvokeTwincode", invocationId));
    }

    @Test
    public void factoryAndSwitchPushes() throws Exception {
        final EvrorenImpl engine = signedIn("factory", configuration());
        // Pushes are sent only after the server lists this engine's session as available.
        await("available presence", new Callable<Boolean>() {
            public Boolean call() {
                return server.getSessions(true).contains(engine.getJid());
            }
        });
        Recorder factory = observe(engine.getTwincodeFactoryService(), TwincodeFactoryService.Observer.class);
        Recorder switches = observe(engine.getTwincodeSwitchService(), TwincodeSwitchService.SwitchObserver.class);

        // Passing the engine's bare JID makes the server push the creation to this engine, which
        // the factory observer receives with no request id.
        UUID[] ids = server.createFactoryTwincode(engine.getBareJid(), Collections.singletonMap("name", "alpha"));
        Twincode created = twincode(factory.await("onCreateTwincode", null));
        assertEquals(ids[0], created.getId());
        assertEquals("alpha", created.getAttribute("name"));
        // The pushed twincode is also stored as a row keyed by its uuid.
        assertEquals(1, rows(engine, "twincodeFactoryTwincodeFactory", ids[0]));
        server.pushTwincode(engine.getBareJid(), ids[0], "delete");
        factory.await("onDeleteTwincode", ids[0]);
        assertEquals(0, rows(engine, "twincodeFactoryTwincodeFactory", ids[0]));

        // Index 3 is the switch twincode; a get push reaches the switch observer.
        server.pushTwincode(engine.getBareJid(), ids[3], "get");
        Twincode got = twincode(switches.await("onGetTwincode", null));
        assertEquals(ids[3], got.getId());
        assertEquals(Twincode.TwincodeFacet.SWITCH, got.getFacet());
        assertEquals(got, snapshot(got, engine.getTwincodeSwitchService(), "switchCache", ids[3]));
        assertEquals("alpha", got.getAttribute("name"));
        assertEquals(1, rows(engine, "twincodeSwitchTwincodeSwitch", ids[3]));
        server.pushTwincode(engine.getBareJid(), ids[3], "undeploy");
        switches.await("onUndeployTwincode", ids[3]);
        assertEquals(0, rows(engine, "twincodeSwitchTwincodeSwitch", ids[3]));
    }

    @Test
    public void cachedTwincodeServedAfterRestart() throws Exception {
        // Created before any engine starts, so both engines see the same twincode.
        UUID outbound = server.createFactoryTwincode(null, Collections.singletonMap("name", "alpha"))[2];
        EvrorenImpl first = signedIn("restart", configuration());
        Recorder before = observe(first.getTwincodeOutboundService(), TwincodeOutboundService.ServiceObserver.class);
        first.getTwincodeOutboundService().getTwincode(1, outbound);
        before.await("onGetTwincode", 1L);
        // The first engine is stopped before the second signs in under the same name and uses its
        // store.
        first.stop();

        EvrorenImpl second = signedIn("restart", configuration());
        Recorder after = observe(second.getTwincodeOutboundService(), TwincodeOutboundService.ServiceObserver.class);
        second.getTwincodeOutboundService().getTwincode(2, outbound);
        // Answered at once, on this thread, from the store of the first engine.
        Object[] call = after.find("onGetTwincode", 2L);
        assertNotNull("served from the store", call);
        assertEquals("alpha", twincode(call).getAttribute("name"));
    }

    @Test
    public void shortReplyTouchesFullReplyReplaces() throws Exception {
        EvrorenImpl reader = signedIn("reader", configuration());
        EvrorenImpl writer = signedIn("writer", configuration());
        UUID outbound = server.createFactoryTwincode(null, Collections.singletonMap("name", "alpha"))[2];
        TwincodeOutboundService service = reader.getTwincodeOutboundService();
        Recorder recorder = observe(service, TwincodeOutboundService.ServiceObserver.class);
        // The writer's own recorder tells when the update has reached the server.
        Recorder written = observe(writer.getTwincodeOutboundService(), TwincodeOutboundService.ServiceObserver.class);

        service.getTwincode(1, outbound);
        recorder.await("onGetTwincode", 1L);
        // Unchanged: the short answer notifies nobody (the deploy answer comes after it).
        service.refreshTwincode(2, outbound);
        service.deployTwincode(3, outbound);
        recorder.await("onDeployTwincode", 3L);
        // The refresh reply arrived before the deploy reply, so a missing callback here means the
        // refresh notified nobody.
        assertNull(recorder.find("onRefreshTwincode", 2L));

        writer.getTwincodeOutboundService().updateTwincode(4, outbound, attributes("color", "red"), null);
        written.await("onUpdateTwincode", 4L);
        // Changed: the full answer replaces the cached twincode and notifies.
        service.refreshTwincode(5, outbound);
        assertEquals("red", twincode(recorder.await("onRefreshTwincode", 5L)).getAttribute("color"));
        service.getTwincode(6, outbound);
        // find rather than await: the refreshed entry is now cached, so the get answers at once
        // with the new attribute.
        assertEquals("red", twincode(recorder.find("onGetTwincode", 6L)).getAttribute("color"));
    }

    @Test
    public void freshEntryAnsweredStaleOrEvictedRefreshed() throws Exception {
        Evroren.EvrorenConfiguration configuration = configuration();
        // Only the outbound timeout is zero; inbound keeps its configured timeout, so its entries
        // stay fresh.
        configuration.baseServiceConfigurations[OUTBOUND].cacheExpireTimeout = 0;
        final EvrorenImpl engine = signedIn("cache", configuration);
        UUID[] ids = server.createFactoryTwincode(null, null);
        // Installed before any request, so the list holds every twincode IQ this engine sends.
        final List<String> sent = sent(engine);
        TwincodeInboundService inbound = engine.getTwincodeInboundService();
        Recorder recorder = observe(inbound, TwincodeInboundService.ServiceObserver.class);

        inbound.getTwincode(1, ids[1]);
        recorder.await("onGetTwincode", 1L);
        inbound.getTwincode(2, ids[1]);
        assertNotNull("fresh entry answered at once", recorder.find("onGetTwincode", 2L));
        // After eviction the next get sends a refresh, not a get, as the expected list shows with
        // refresh-twincode 3.
        inbound.evictTwincode(ids[1]);
        inbound.getTwincode(3, ids[1]);
        inbound.deployTwincode(4, ids[1]);
        recorder.await("onDeployTwincode", 4L);
        // The short answer to the refresh renewed the entry without notifying.
        assertEquals(1, recorder.count("onGetTwincode", 3L));
        // Answered from the cache renewed by refresh 3, so no request 5 is sent.
        inbound.getTwincode(5, ids[1]);
        inbound.evictAll();
        // After evictAll the get again becomes a refresh, refresh-twincode 6.
        inbound.getTwincode(6, ids[1]);

        // Outbound with a zero timeout: the cached entry is stale at once.
        TwincodeOutboundService outbound = engine.getTwincodeOutboundService();
        Recorder outboundRecorder = observe(outbound, TwincodeOutboundService.ServiceObserver.class);
        outbound.getTwincode(7, ids[2]);
        outboundRecorder.await("onGetTwincode", 7L);
        // The entry cached by get 7 is already stale, so this get sends refresh-twincode 8.
        outbound.getTwincode(8, ids[2]);
        await("refresh 8", new Callable<Boolean>() {
            public Boolean call() {
                return sent.contains("refresh-twincode 8");
            }
        });
        // Requests 2 and 5 are missing because they were answered from the cache; evicted and
        // stale entries were refreshed, not fetched again.
        assertEquals(Arrays.asList("get-twincode 1", "refresh-twincode 3", "deploy-twincode 4", "refresh-twincode 6",
                "get-twincode 7", "refresh-twincode 8"), sent);
    }

    //
    // Helpers
    //

    private static Evroren.EvrorenConfiguration configuration() {
        // Starts from the host app's configuration with DEVICE authority and turns the inbound
        // service on for the inbound tests.
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
        configuration.baseServiceConfigurations[INBOUND].serviceOn = true;
        return configuration;
    }

    /**
     * A mutable raw list holding one StringAttribute, in the form the update and invoke calls
     * take.
     */
    private static List attributes(String name, String value) {
        List attributes = new ArrayList();
        attributes.add(new BaseService.StringAttribute(name, value));
        return attributes;
    }

    /**
     * Index 2 of a recorded call is the second callback argument, which holds the twincode for
     * get, update and refresh callbacks.
     */
    private static Twincode twincode(Object[] call) {
        return (Twincode) call[2];
    }

    private static int rows(EvrorenImpl engine, String table, UUID id) {
        // Opens the engine's own database file read-only, separately from the engine, counts the
        // rows with that uuid and closes the cursor and database again.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(engine.getDatabasePath("evroren.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = database.rawQuery("SELECT uuid FROM " + table + " WHERE uuid = ?", new String[] { id.toString() });
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    /**
     * The twincode requests the engine sends, as "{operation} {request id}".
     */
    private static List<String> sent(EvrorenImpl engine) {
        // The sending listener adds to this list on the connection's thread while the test thread
        // reads it, hence a copy-on-write list.
        final List<String> sent = new CopyOnWriteArrayList<String>();
        ((AbstractService) engine.getTwincodeInboundService()).connection.addPacketSendingListener(new PacketListener() {
            public void processPacket(Packet packet) {
                TwincodeIq iq = (TwincodeIq) packet;
                // Keeps the text after the action's last colon; for example
                // "evroren:twincode:outbound:invoke-twincode" with request id 6 gives
                // "invoke-twincode 6".
                sent.add(iq.getAction().substring(iq.getAction().lastIndexOf(':') + 1) + " " + iq.getRequestId());
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof TwincodeIq;
            }
        });
        return sent;
    }

    private static Recorder observe(BaseService service, Class<?> observer) {
        Recorder recorder = new Recorder();
        // The proxy implements the given observer interface, and every call on it goes to the
        // recorder's invoke.
        service.setServiceObserver((BaseService.ServiceObserver) Proxy.newProxyInstance(observer.getClassLoader(),
                new Class<?>[] { observer }, recorder));
        return recorder;
    }

    /**
     * Records the callbacks of an observer as {method name, arguments...}.
     */
    private static class Recorder implements InvocationHandler {

        private final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // equals, hashCode and toString are answered by the recorder itself instead of being
            // recorded as callbacks.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // The call is stored as {method name, arguments...}, one slot longer than the
            // arguments.
            Object[] call = new Object[args.length + 1];
            call[0] = method.getName();
            System.arraycopy(args, 0, call, 1, args.length);
            calls.add(call);
            return null;
        }

        /**
         * The first callback of that name with the argument (any argument when null), or null.
         */
        Object[] find(String name, Object argument) {
            for (Object[] call : calls) {
                // contains compares with equals on any slot, so the Long 1L matches a boxed long
                // request id but not an Integer 1.
                if (call[0].equals(name) && (argument == null || Arrays.asList(call).contains(argument))) {
                    return call;
                }
            }
            return null;
        }

        /**
         * Unlike find, a null argument is not a wildcard here: it counts only calls that contain a
         * null.
         */
        int count(String name, Object argument) {
            int count = 0;
            for (Object[] call : calls) {
                count += call[0].equals(name) && Arrays.asList(call).contains(argument) ? 1 : 0;
            }
            return count;
        }

        /**
         * Waits through EngineTest.await, labelled with the name and argument, until a match is
         * recorded, then returns the first match.
         */
        Object[] await(final String name, final Object argument) throws Exception {
            EngineTest.await(name + " " + argument, new Callable<Boolean>() {
                public Boolean call() {
                    return find(name, argument) != null;
                }
            });
            return find(name, argument);
        }
    }
}
