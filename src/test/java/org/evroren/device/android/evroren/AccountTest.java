/*
 * Drives real engines against the replacement server through the account flows: device, password
 * and social sign-in, sign-up, refusal of a wrong password, sign-out, deletion, attribute,
 * password and avatar changes, password reset and presence. Each engine gets its own name, so its
 * preferences and database stay apart from the others. Each outcome is checked on the engine and
 * also through the server's own view of accounts, sessions, roster and records. Password sign-ins
 * wait for the connectivity observer to report the connection before signing in.
 */
package org.evroren.device.android.evroren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evroren.host.HostApp;
import org.evroren.server.EvrorenServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class AccountTest extends EngineTest {

    @Test
    public void signInByDevice() throws Exception {
        EvrorenImpl engine = signedIn("device", AccountService.AuthenticationAuthority.DEVICE);

        // A device sign-in yields a JID beginning with "device\2f", and its bare JID must exist as
        // an account on the server.
        assertTrue(engine.getJid(), engine.getJid().startsWith("device\\2f"));
        assertTrue(server.hasAccount(engine.getBareJid()));
        assertTrue(engine.getAccountService().isSignIn());
    }

    @Test
    public void signInByPasswordAfterSignUp() throws Exception {
        EvrorenImpl engine = connected("sign-up");
        engine.getAccountService().signUp("Alice", "secret",
                Collections.singletonMap(AccountService.AccountAttribute.NICKNAME, "Ally"));
        // The account appears under the lower-cased name: "Alice" is stored as "alice".
        assertTrue(server.hasAccount("alice"));

        engine.getAccountService().signIn("Alice", "secret", true);

        assertTrue(engine.getJid(), engine.getJid().startsWith("alice@service.example/"));
        // The NICKNAME given at sign-up is read back after sign-in.
        assertEquals("Ally", engine.getAccountService().getNickname());
    }

    @Test
    public void signInByFacebookToken() throws Exception {
        EvrorenImpl engine = connected("facebook");
        // Signs in with a social network token instead of a password; the JID prefix and the
        // reported authority both show which authority was used.
        engine.getAccountService().signInSocialNetwork(AccountService.AuthenticationAuthority.FACEBOOK, "token", 3600);

        assertTrue(engine.getJid(), engine.getJid().startsWith("facebook.com\\2f"));
        assertTrue(server.hasAccount(engine.getBareJid()));
        assertEquals(AccountService.AuthenticationAuthority.FACEBOOK, engine.getAccountService().getAuthenticationAuthority());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        server.createAccount("bob", "right", null);
        EvrorenImpl engine = connected("wrong-password");
        try {
            engine.getAccountService().signIn("bob", "wrong", false);
            fail("signed in with a wrong password");
        } catch (Exception exception) {
            // signIn throws it undeclared.
            assertEquals(EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION, ((EvrorenException) exception).getErrorCode());
        }
        // A refused sign-in leaves the engine without a JID.
        assertNull(engine.getJid());

        // The failed attempt is not kept: the right password signs in on the same engine.
        engine.getAccountService().signIn("bob", "right", false);
        assertTrue(engine.getJid(), engine.getJid().startsWith("bob@service.example/"));
    }

    @Test
    public void signOutDeletesTheDatabaseAndUnconfigures() throws Exception {
        final EvrorenImpl engine = signedIn("sign-out", AccountService.AuthenticationAuthority.DEVICE);
        final String jid = engine.getJid();
        // The path goes through the prefixed context, so this is the file of this engine only,
        // "sign-out-evroren.db".
        File database = engine.getDatabasePath("evroren.db");
        assertTrue(database.exists());

        engine.getAccountService().signOut();

        assertFalse(database.exists());
        assertFalse(engine.isConfigured());
        // The session close is awaited because it may end after signOut returns, while deleting
        // the file and unconfiguring are checked at once.
        await("the session closed", new Callable<Boolean>() {
            public Boolean call() {
                return !server.getSessions(false).contains(jid);
            }
        });

        // Configured again, the same engine signs in again.
        assertTrue(engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));
        // Configuring again starts a new device sign-in without a new bind; the wait needs both a
        // JID and a matching open session on the server.
        await("the sign-in after configure", new Callable<Boolean>() {
            public Boolean call() {
                return engine.getJid() != null && server.getSessions(false).contains(engine.getJid());
            }
        });
    }

    @Test
    public void accountAttributesReadAndChanged() throws Exception {
        server.createAccount("carol", "pw", Collections.singletonMap("first", "Carol"));
        // The server attribute "first" is expected back as FIRSTNAME.
        EvrorenImpl engine = signedIn("attributes", "carol", "pw");
        assertEquals("Carol", engine.getAccountService().getAccountAttribute(AccountService.AccountAttribute.FIRSTNAME));

        engine.getAccountService().setAccountAttributes(Collections.singletonMap(AccountService.AccountAttribute.LASTNAME, "King"));
        assertEquals("King", engine.getAccountService().getAccountAttribute(AccountService.AccountAttribute.LASTNAME));
        // The second engine has a different name and so a new local database, so the LASTNAME it
        // reads must come from the server.
        engine.stop();

        engine = signedIn("attributes-again", "carol", "pw");
        assertEquals("King", engine.getAccountService().getAccountAttribute(AccountService.AccountAttribute.LASTNAME));
    }

    @Test
    public void passwordChange() throws Exception {
        server.createAccount("dave", "old", null);
        EvrorenImpl engine = signedIn("password", "dave", "old");

        engine.getAccountService().setAccountAttributes(Collections.singletonMap(AccountService.AccountAttribute.PASSWORD, "new"));
        assertEquals("new", engine.getAccountService().getPassword());
        engine.stop();

        // A sign-in on a fresh engine with the new password proves the server took the change; a
        // refused password throws and fails the test.
        signedIn("password-again", "dave", "new");
    }

    @Test
    public void deleteAccount() throws Exception {
        EvrorenImpl engine = signedIn("delete", AccountService.AuthenticationAuthority.DEVICE);
        // Read before deletion, because the engine is unconfigured afterwards.
        String jid = engine.getBareJid();

        engine.getAccountService().deleteAccount();

        assertFalse(server.hasAccount(jid));
        assertFalse(engine.isConfigured());
    }

    @Test
    public void forgottenPasswordIsRecorded() throws Exception {
        // A connection is enough; the server keeps a "password-reset" record whose text is the
        // given name.
        connected("forgotten").getAccountService().forgetPassword("Erin");

        await("the password reset request", new Callable<Boolean>() {
            public Boolean call() {
                for (EvrorenServer.Record record : server.getRecords("password-reset")) {
                    if ("Erin".equals(record.text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void presenceSeenByContact() throws Exception {
        final EvrorenImpl alice = signedIn("alice", AccountService.AuthenticationAuthority.DEVICE);
        EvrorenImpl bob = signedIn("bob", AccountService.AuthenticationAuthority.DEVICE);
        // Keeps the last presence seen per JID from local broadcasts on the application-wide
        // manager, so it hears what either engine sends.
        final Map<String, Integer> seen = new HashMap<String, Integer>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                seen.put(intent.getStringExtra("org.evroren.device.android.evroren.Jid"),
                        intent.getIntExtra("org.evroren.device.android.evroren.Presence", -1));
            }
        }, new IntentFilter("org.evroren.device.android.evroren.action.PRESENCE_UPDATED"));
        // Mutual roster items with subscription "both" make each user a contact of the other on
        // the server.
        server.setRosterItem(alice.getBareJid(), bob.getBareJid(), null, "both");
        server.setRosterItem(bob.getBareJid(), alice.getBareJid(), null, "both");

        alice.getAccountService().setPresence(AccountService.Presence.DND);

        await("alice's presence at bob", new Callable<Boolean>() {
            public Boolean call() {
                // The broadcast carries the PresenceType ordinal, so the expected value is
                // compared as an Integer; -1 marks an intent without the extra and never matches.
                return Integer.valueOf(RosterInterface.Buddy.PresenceType.DND.ordinal()).equals(seen.get(alice.getBareJid()));
            }
        });

        // OFFLINE must reach bob as the OFFLINE presence type and overwrite the earlier DND entry
        // for alice.
        alice.getAccountService().setPresence(AccountService.Presence.OFFLINE);
        await("alice offline at bob", new Callable<Boolean>() {
            public Boolean call() {
                return Integer.valueOf(RosterInterface.Buddy.PresenceType.OFFLINE.ordinal()).equals(seen.get(alice.getBareJid()));
            }
        });
    }

    @Test
    public void destroyedEngineLeavesTheServer() throws Exception {
        final EvrorenImpl engine = signedIn("destroyed", AccountService.AuthenticationAuthority.DEVICE);

        // Calls onDestroy directly, as the Android lifecycle would, and then expects the session
        // to leave the server.
        engine.onDestroy();

        await("session closed", new Callable<Boolean>() {
            public Boolean call() {
                return !server.getSessions(false).contains(engine.getJid());
            }
        });
    }

    @Test
    public void avatarSavedAndReadBack() throws Exception {
        server.createAccount("erin", "pw", null);
        EvrorenImpl engine = signedIn("avatar", "erin", "pw");
        // A 2x1 bitmap, red then blue; its width and its pixel at (1, 0) tell it apart from the
        // 1x1 gray anonymous avatar.
        engine.getAccountService().setAvatar(Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888));
        engine.stop();

        // A new engine name means a new local database, so the avatar must come back from the
        // server.
        Bitmap avatar = signedIn("avatar-again", "erin", "pw").getAccountService().getAvatar();

        assertEquals(2, avatar.getWidth());
        assertEquals(Color.BLUE, avatar.getPixel(1, 0));
    }

    /**
     * An engine connected, not signed in (a password sign-in waits for its user): the host app signs
     * in once the connectivity service reports the connection.
     */
    private EvrorenImpl connected(String name) throws Exception {
        // Configured with the EVROREN authority, so configure does not sign in by itself and
        // callers sign in with a password.
        EvrorenImpl engine = engine(name, HostApp.configuration(AccountService.AuthenticationAuthority.EVROREN));
        // Registered while the engine still opens its WebSocket.
        final AtomicBoolean connected = new AtomicBoolean();
        engine.getConnectivityService().setServiceObserver(new ConnectivityService.ServiceObserver() {
            public void onConnect() {
                connected.set(true);
            }

            public void onDisconnect() {
            }

            public void onNetworkConnect() {
            }

            public void onNetworkDisconnect() {
            }

            public void onError(long requestId, EvrorenException.ErrorCode errorCode, String errorParameter) {
            }
        });
        // Only onConnect sets the flag; errors and disconnects are ignored, so on failure this
        // wait simply runs out.
        await("connection of " + name, new Callable<Boolean>() {
            public Boolean call() {
                return connected.get();
            }
        });
        return engine;
    }

    private EvrorenImpl signedIn(String name, String username, String password) throws Exception {
        EvrorenImpl engine = connected(name);
        // The sign-in is done by the time this returns: callers read the JID and attributes right
        // after it.
        engine.getAccountService().signIn(username, password, true);
        return engine;
    }
}
