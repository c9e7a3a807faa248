/*
 * Checks that a signed-in engine answers a ping sent by the server: server.ping returns the ping's
 * id, and the test polls the ping records until one has that id as its code and the engine's JID
 * as its text.
 */
package org.evroren.device.android.evroren;

import java.util.concurrent.Callable;

import org.evroren.server.EvrorenServer;
import org.junit.Test;

public class PingTest extends EngineTest {

    @Test
    public void serverPingIsAnswered() throws Exception {
        final EvrorenImpl engine = signedIn("pinged", AccountService.AuthenticationAuthority.DEVICE);
        final String id = server.ping(engine.getJid());

        await("the ping answer", new Callable<Boolean>() {
            public Boolean call() {
                for (EvrorenServer.Record record : server.getRecords("ping")) {
                    if (record.code.equals(id) && record.text.equals(engine.getJid())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
