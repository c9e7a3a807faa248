/*
 * Starts the replacement server and registers the host app's ids and key with it. It then binds an
 * engine, configures it for device sign-in and waits for a JID, and prints that JID and the
 * service versions. The server is stopped whatever happens.
 */
package org.evroren.host;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.server.EvrorenServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The start: runs the replacement server, starts and binds the engine as a host app does, signs in
 * with the device and prints the signed-in JID and the configured services.
 * Run with: mvn -q test -Dtest=EvrorenStart
 */
@RunWith(RobolectricTestRunner.class)
public class EvrorenStart {

    @Test
    public void start() throws Exception {
        EvrorenServer server = new EvrorenServer();
        server.start();
        server.registerApplication(HostApp.APPLICATION_ID, HostApp.SERVICE_ID, HostApp.API_KEY);
        try {
            EvrorenImpl engine = HostApp.bind("start");
            assertTrue("configure", engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));
            // Polls every 100 ms for at most 600 rounds, about 60 seconds, because sign-in ends
            // after configure returns; on timeout the loop just ends and null is printed.
            for (int i = 0; i < 600 && engine.getJid() == null; i++) {
                Thread.sleep(100);
            }
            System.out.println("Signed in as " + engine.getJid());
            System.out.println("Configured services " + engine.getServiceVersions());
            engine.stop();
        } finally {
            server.stop();
        }
    }
}
