/*
 * Gives the engine tests one running server per test class, and engines that are stopped after
 * every test. startServer registers the host app's application, service and API key so that
 * engines configured by HostApp are accepted. engine binds and configures, and signedIn then waits
 * until the engine has a JID. await polls a condition while running main-looper work, and snapshot
 * builds a second object from a service's private cache so a test can compare it with what an
 * observer received.
 */
package org.evroren.device.android.evroren;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.evroren.host.HostApp;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run engines, as the host app starts them, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {

    protected static EvrorenServer server;

    /**
     * JUnit creates a new instance for each test method, so this list holds only the engines of
     * the current test.
     */
    private final List<EvrorenImpl> engines = new ArrayList<EvrorenImpl>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new EvrorenServer();
        server.start();
        // Must run before any engine is configured, since every engine uses the HostApp ids and
        // key registered here.
        server.registerApplication(HostApp.APPLICATION_ID, HostApp.SERVICE_ID, HostApp.API_KEY);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void stopEngines() {
        for (EvrorenImpl engine : engines) {
            // Only the engines are stopped; the server keeps running for the next test of the
            // class.
            engine.stop();
        }
    }

    /**
     * Binds a new engine with its own preferences and database, and configures it.
     */
    protected EvrorenImpl engine(String name, Evroren.EvrorenConfiguration configuration) {
        EvrorenImpl engine = HostApp.bind(name);
        // Added before configure, so an engine whose configure assertion fails is still stopped
        // after the test.
        engines.add(engine);
        assertTrue("configure " + name, engine.configure(configuration));
        return engine;
    }

    /**
     * An engine configured to sign in by the given authority, once signed in.
     */
    protected EvrorenImpl signedIn(String name, Evroren.EvrorenConfiguration configuration) throws Exception {
        final EvrorenImpl engine = engine(name, configuration);
        await("sign-in of " + name, new Callable<Boolean>() {
            public Boolean call() {
                // A non-null getJid is taken as the sign-in having completed.
                return engine.getJid() != null;
            }
        });
        return engine;
    }

    protected EvrorenImpl signedIn(String name, AccountService.AuthenticationAuthority authenticationAuthority) throws Exception {
        return signedIn(name, HostApp.configuration(authenticationAuthority));
    }

    /**
     * Waits up to 30 s for the condition, running what the engine posted to the main thread.
     */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        // 300 passes with a 100 ms sleep give the 30 s limit; the condition is checked right after
        // idling, so one that is already true returns without sleeping.
        for (int i = 0; i < 300; i++) {
            // Robolectric's main looper does not run on its own in these tests; idling it runs
            // everything posted to it before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * A second snapshot, of the class of the given one, of what the service holds under id in its cache map.
     */
    protected static Object snapshot(Object snapshot, Object service, String cache, UUID id) throws Exception {
        // Takes the first declared constructor and passes it the cached entry, so the snapshot
        // class needs one constructor taking that single object; setAccessible allows it to be
        // private.
        Constructor<?> constructor = snapshot.getClass().getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return constructor.newInstance(((Map<?, ?>) ReflectionHelpers.getField(service, cache)).get(id));
    }
}
