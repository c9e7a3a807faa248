/*
 * Exercises one job per service through engines signed in against the server. The Calls handler
 * turns any observer interface into a proxy that records each call, and its await polls those
 * records by method name and one argument. The directory and repository tests push data from the
 * server and compare observer callbacks, private caches and database rows. The roster and chat
 * tests catch local broadcasts and notifications, the connectivity test fakes a network loss with
 * Robolectric, and the management test checks the records the server keeps. Private engine state
 * is read by field name through ReflectionHelpers.
 */
package org.evroren.device.android.evroren;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.evroren.device.android.evroren.chat.ChatServiceImpl;
import org.evroren.host.HostApp;
import org.evroren.server.EvrorenServer;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the directory, repository, roster, chat, connectivity and management services,
 * through the engine against the replacement server.
 */
public class ServicesTest extends EngineTest {

    private static final AccountService.AuthenticationAuthority DEVICE = AccountService.AuthenticationAuthority.DEVICE;

    /**
     * Records the calls of an observer interface: {method name, arguments...}.
     */
    static class Calls implements InvocationHandler {

        /**
         * Copy-on-write because proxies are called on engine threads while the test thread
         * iterates over the list in find.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

        @SuppressWarnings("unchecked")
        <T> T as(Class<T> type) {
            // The proxy implements only the given interface and sends every call, including
            // toString, equals and hashCode, to invoke.
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            // Object methods run on this handler itself, so equals, hashCode and toString work and
            // are never recorded as observer calls.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            List<Object> call = new ArrayList<Object>();
            call.add(method.getName());
            // A method with no parameters gets null args and is recorded as its name alone; index
            // 0 is always the name and the first argument sits at index 1.
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            calls.add(call.toArray());
            return null;
        }

        /** The first call of the method whose argument argIndex (a node's name, else its string form) is value. */
        Object[] find(String method, int argIndex, Object value) {
            for (Object[] call : calls) {
                // Node infos are matched by getName, everything else by String.valueOf, so a UUID
                // matches a UUID argument, 7L matches an argument that prints as 7, and "ObjectId:
                // " + id matches an object whose toString gives that text.
                Object arg = call[argIndex] instanceof ContextSource.NodeInfo ? name(call[argIndex]) : call[argIndex];
                // Using index 0 with the method's own name as value matches any call of that
                // method, which the connectivity test relies on.
                if (call[0].equals(method) && String.valueOf(arg).equals(String.valueOf(value))) {
                    return call;
                }
            }
            return null;
        }

        Object[] await(final String method, final int argIndex, final Object value) throws Exception {
            EngineTest.await(method + " " + value, new Callable<Boolean>() {
                public Boolean call() {
                    return find(method, argIndex, value) != null;
                }
            });
            // Looked up again after the wait, so the result is the first match in recording order.
            return find(method, argIndex, value);
        }
    }

    private static String name(Object info) {
        return ((ContextSource.NodeInfo) info).getName();
    }

    private static byte[] row(EvrorenImpl engine, UUID id) {
        // Reads the engine's private databaseHelper and returns the stored content of the
        // directoryNode row with this uuid, or null when there is no such row.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(engine, "databaseHelper");
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT content FROM directoryNode WHERE uuid=?", new String[] { id.toString() });
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static boolean holds(byte[] blob, String text) {
        // ISO-8859-1 maps each byte to one char, so an ASCII name inside the stored blob is found
        // whatever bytes surround it; a null blob, meaning no row, holds nothing.
        return blob != null && new String(blob, java.nio.charset.StandardCharsets.ISO_8859_1).contains(text);
    }

    @Test
    public void directoryPushesReachObserversStoreAndServer() throws Exception {
        final EvrorenImpl engine = signedIn("directory", DEVICE);
        final String user = engine.getBareJid();
        Calls observer = new Calls();
        engine.getDirectoryService().setServiceObserver(observer.as(ContextSource.DirectoryObserver.class));
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("title", "Holidays");
        // The entry with a null value still counts: the context's node info must report two
        // attributes.
        attributes.put("shared", null);

        UUID context = server.addContext(user, "photos", attributes);
        // Index 2 is the second argument, matched here by node name.
        Object[] added = observer.await("contextModified", 2, "photos");
        assertEquals(2, ((ContextSource.NodeInfo) added[2]).getAttributes().size());
        UUID node = server.addNode(context, "album", UUID.randomUUID(), attributes);
        Object album = observer.await("nodeModified", 2, "album")[2];
        // The album was pushed with the context's id as its parent.
        assertEquals(context, ((ContextSource.NodeInfo) album).getParentId());
        // A second snapshot of the same context or node equals the one the observer got.
        assertEquals(added[2], snapshot(added[2], engine.getDirectoryService(), "objectsById", context));
        assertEquals(album, snapshot(album, engine.getDirectoryService(), "objectsById", node));
        // Each push is also written to the database under its own uuid.
        assertTrue(holds(row(engine, context), "photos"));
        assertTrue(holds(row(engine, node), "album"));

        // A changed node arrives through nodeRemoved carrying the new name, and the row is
        // rewritten with that name.
        server.changeNode(node, "trip", null, attributes);
        observer.await("nodeRemoved", 2, "trip");
        assertTrue(holds(row(engine, node), "trip"));
        // A name too long for the record leaves the last whole record in place.
        String longName = new String(new char[70000]).replace('\0', 'n');
        server.changeNode(node, longName, null, attributes);
        // The observer still receives the full 70000-character name even though the stored row
        // keeps "trip".
        observer.await("nodeRemoved", 2, longName);
        assertTrue(holds(row(engine, node), "trip"));
        server.changeNode(context, "pictures", null, attributes);
        // A context change arrives through contextRemoved, whose first argument must not equal 0L,
        // and the context row is rewritten with the new name.
        assertNotEquals(0L, observer.await("contextRemoved", 2, "pictures")[1]);
        assertTrue(holds(row(engine, context), "pictures"));

        // Deleting the context reaches the engine as removals of both the child node and the
        // context, matched by the string forms of their uuids, and both rows are deleted.
        server.deleteNode(context);
        observer.await("nodeRemoved", 2, node);
        observer.await("nodeRemoved", 2, context);
        assertEquals(null, row(engine, node));
        assertEquals(null, row(engine, context));
        // getPendingPushes for this user must fall to zero before the test ends.
        await("acknowledgements", new Callable<Boolean>() {
            public Boolean call() {
                return server.getPendingPushes(user) == 0;
            }
        });
    }

    @Test
    public void repositoryObjectReachesObserver() throws Exception {
        EvrorenImpl engine = signedIn("repository", DEVICE);
        Calls observer = new Calls();
        engine.getRepositoryService().setServiceObserver(observer.as(RepositoryService.RepositoryObserver.class));
        UUID id = UUID.randomUUID();
        UUID exclusive = UUID.randomUUID();

        // The object is pushed to this engine's bare JID with content "{}" and one exclusive
        // content id, and the server call must return 1.
        assertEquals(1, server.pushObject(engine.getBareJid(), id, UUID.randomUUID(), 3, "json", true, "{}", Collections.singletonList(exclusive)));
        // The second argument of onGetObject is matched by its string form, "ObjectId: " followed
        // by the pushed id.
        Object object = observer.await("onGetObject", 2, "ObjectId: " + id)[2];
        assertEquals("{}", ReflectionHelpers.getField(object, "content"));
        // The exclusive contents come back as strings, so the UUID is compared in its string form.
        assertEquals(Collections.singletonList(exclusive.toString()), ReflectionHelpers.getField(object, "exclusiveContents"));
    }

    @Test
    public void rosterListsContactsAndAcceptsKnownSubscription() throws Exception {
        final EvrorenImpl bob = signedIn("bob", DEVICE);
        // Bob's avatar is 2x2 so that it can be told apart from the 1x1 avatar alice is configured
        // with.
        bob.getAccountService().setAvatar(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        // The ping serves only as a marker on bob's connection: once its answer is recorded, the
        // avatar update sent before it is taken as stored in bob's vCard.
        final String ping = server.ping(bob.getJid());
        await("vCard stored", new Callable<Boolean>() {
            public Boolean call() {
                return server.getRecords("ping").toString().contains(ping);
            }
        });
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(DEVICE);
        RosterInterface.RosterConfig roster = (RosterInterface.RosterConfig)
                configuration.baseServiceConfigurations[BaseService.BaseServiceId.ROSTER_SERVICE_ID.ordinal()];
        roster.serviceOn = true;
        roster.avatar = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        final EvrorenImpl alice = signedIn("alice", configuration);
        final List<Intent> intents = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
        filter.addAction("org.evroren.device.android.evroren.action.AVATAR_UPDATED");
        // Collects local broadcasts of presence and avatar changes for any contact; the await
        // below picks out the ones for bob.
        LocalBroadcastManager.getInstance(alice.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        final String bobAddress = bob.getBareJid();

        // Alice is in bob's roster with subscription none; the subscribe step at the end must turn
        // bob's entry for alice into type to.
        server.setRosterItem(bobAddress, alice.getBareJid(), "Alice", "none");
        // A contact with no name sorts among the others of its group.
        server.setRosterItem(alice.getBareJid(), "carol@" + EvrorenServer.DOMAIN, "", "both", "Friends");
        server.setRosterItem(alice.getBareJid(), bobAddress, "Bob", "both", "Friends");
        await("Bob's presence and avatar", new Callable<Boolean>() {
            public Boolean call() {
                boolean available = false, avatar = false;
                for (Intent intent : intents) {
                    boolean bob = bobAddress.equals(intent.getStringExtra("org.evroren.device.android.evroren.Jid"));
                    // The presence extra is the ordinal of a PresenceType, read as -1 when it is
                    // missing.
                    available |= bob && intent.getIntExtra("org.evroren.device.android.evroren.Presence", -1)
                            == RosterInterface.Buddy.PresenceType.AVAILABLE.ordinal();
                    avatar |= bob && intent.getAction().endsWith("AVATAR_UPDATED");
                }
                return available && avatar;
            }
        });
        // getAvatar answers with the contact's roster name, here the "Bob" set on alice's roster
        // item.
        assertEquals("Bob", alice.getRosterService().getAvatar(bob.getJid()));
        Map<String, Object> buddies = ReflectionHelpers.getField(alice.getRosterService(), "buddies");
        // buddies is keyed by bare JID, and the stored avatar must be bob's 2-pixel-wide bitmap,
        // not alice's own 1x1 one.
        assertEquals(2, ((Bitmap) ReflectionHelpers.getField(buddies.get(bobAddress), "avatar")).getWidth());

        server.subscription(bobAddress, alice.getBareJid(), "subscribe");
        await("subscription accepted", new Callable<Boolean>() {
            public Boolean call() {
                // Reads bob's smack roster directly; the test does nothing on bob's side to accept
                // the request, so the engine has to answer a request from a contact already in its
                // roster by itself.
                return ((AbstractService) bob.getRosterService()).connection.getRoster().getEntry(alice.getBareJid()).getType()
                        == RosterPacket.ItemType.to;
            }
        });
    }

    @Test
    public void chatMessageNotifiedWithNicknameAndOfflineOneWithDelay() throws Exception {
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(DEVICE);
        ChatService.ChatServiceConfiguration chat = (ChatService.ChatServiceConfiguration)
                configuration.baseServiceConfigurations[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()];
        chat.serviceOn = true;
        // Chat is configured with activityClass, title and icon as well as serviceOn and enabled;
        // ConfigureTest shows configure refusing it without those.
        chat.enabled = true;
        chat.activityClass = Activity.class;
        chat.title = "Message from ";
        chat.icon = android.R.drawable.sym_action_chat;
        final EvrorenImpl reader = signedIn("reader", configuration);
        final String bob = "bob@" + EvrorenServer.DOMAIN;
        server.setRosterItem(reader.getBareJid(), bob, "Bob", "both");
        // The roster entry is awaited first so the notification can show the roster name instead
        // of the address.
        await("Bob in the roster", new Callable<Boolean>() {
            public Boolean call() {
                return "Bob".equals(reader.getRosterService().getAvatar(bob));
            }
        });

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        // With IMPORTANCE_SERVICE for this process the message becomes a notification; with
        // IMPORTANCE_FOREGROUND below, the same kind of message is broadcast instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        ActivityManager activities = (ActivityManager) reader.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activities).setProcesses(Collections.singletonList(process));
        server.sendMessage(bob + "/phone", reader.getJid(), "hello");
        final NotificationManager notifications = (NotificationManager) reader.getSystemService(Context.NOTIFICATION_SERVICE);
        await("notification", new Callable<Boolean>() {
            public Boolean call() {
                // Notification id 1 is the one checked for this message.
                return shadowOf(notifications).getNotification(1) != null;
            }
        });
        Notification notification = shadowOf(notifications).getNotification(1);
        // The title is chat.title followed by the sender's roster name.
        assertEquals("Message from Bob", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("hello", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // In the foreground, a message is broadcast instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activities).setProcesses(Collections.singletonList(process));
        final List<String> broadcast = new CopyOnWriteArrayList<String>();
        LocalBroadcastManager.getInstance(reader.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Only the Jid extra is kept; for a message from bob/phone it must be bob's bare
                // address, without the resource.
                broadcast.add(intent.getStringExtra("org.evroren.device.android.evroren.Jid"));
            }
        }, new IntentFilter("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE"));
        server.sendMessage(bob + "/phone", reader.getJid(), "again");
        await("broadcast", new Callable<Boolean>() {
            public Boolean call() {
                return broadcast.contains(bob);
            }
        });

        // Stopping the engine ends its session, so the message sent next to the bare JID has to
        // wait on the server as an offline message.
        reader.stop();
        await("reader offline", new Callable<Boolean>() {
            public Boolean call() {
                return !server.getSessions(false).contains(reader.getJid());
            }
        });
        server.sendMessage(bob + "/phone", reader.getBareJid(), "later");
        // Taken after sending, so a message date at or before it can only come from the server's
        // delay stamp, not from when the restarted engine received the message.
        long sent = System.currentTimeMillis();
        // Binding the same name again gives an engine that must sign in as the same bare JID, as
        // the next assert checks.
        EvrorenImpl again = signedIn("reader", configuration);
        assertEquals(reader.getBareJid(), again.getBareJid());
        await("offline message", new Callable<Boolean>() {
            public Boolean call() {
                // messagesByJid is a static field, so it is read from ChatServiceImpl itself
                // rather than from an engine.
                Map<String, List<Object>> messages = ReflectionHelpers.getStaticField(ChatServiceImpl.class, "messagesByJid");
                return messages.get(bob) != null;
            }
        });
        Map<String, List<Object>> messages = ReflectionHelpers.getStaticField(ChatServiceImpl.class, "messagesByJid");
        Object message = messages.get(bob).get(0);
        assertEquals("later", ReflectionHelpers.getField(message, "text"));
        assertTrue("delay stamp", ((Date) ReflectionHelpers.getField(message, "date")).getTime() <= sent);
    }

    @Test
    public void networkLossDropsConnectionAndEngineSignsInAgain() throws Exception {
        final EvrorenImpl engine = signedIn("roamer", DEVICE);
        final ConnectivityService connectivity = engine.getConnectivityService();
        assertTrue(connectivity.hasNetworkConnectivity());
        assertTrue(connectivity.isConnected());
        Calls observer = new Calls();
        connectivity.setServiceObserver(observer.as(ConnectivityService.ServiceObserver.class));
        ConnectivityManager manager = (ConnectivityManager) engine.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back for the reconnect.
        NetworkInfo network = manager.getActiveNetworkInfo();

        // A null active network together with a CONNECTIVITY_ACTION broadcast fakes the loss; the
        // engine must report both disconnect callbacks and also close its session on the server.
        shadowOf(manager).setActiveNetworkInfo(null);
        engine.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        observer.await("onNetworkDisconnect", 0, "onNetworkDisconnect");
        observer.await("onDisconnect", 0, "onDisconnect");
        assertFalse(connectivity.hasNetworkConnectivity());
        assertFalse(connectivity.isConnected());
        await("session closed", new Callable<Boolean>() {
            public Boolean call() {
                return !server.getSessions(false).contains(engine.getJid());
            }
        });

        shadowOf(manager).setActiveNetworkInfo(network);
        engine.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network with the same broadcast must lead to a new sign-in: the server
        // lists the JID in getSessions(true) again, and onConnect follows.
        observer.await("onNetworkConnect", 0, "onNetworkConnect");
        await("signed in again", new Callable<Boolean>() {
            public Boolean call() {
                return connectivity.isConnected() && server.getSessions(true).contains(engine.getJid());
            }
        });
        observer.await("onConnect", 0, "onConnect");
    }

    @Test
    public void managementValidatesAndReportsToServer() throws Exception {
        EvrorenImpl engine = signedIn("manager", DEVICE);
        Calls observer = new Calls();
        ManagementService management = engine.getManagementService();
        management.setServiceObserver(observer.as(ManagementService.ServiceObserver.class));
        management.validateConfiguration(7);
        // validateConfiguration(7) reports 7 back as the first argument, which matches through its
        // string form.
        observer.await("onValidateConfiguration", 1, 7L);
        assertTrue(management.hasValidConfiguration());

        Evroren.EvrorenConfiguration configuration = HostApp.configuration(DEVICE);
        // An application id the server never registered, unlike HostApp.APPLICATION_ID in
        // EngineTest.startServer; sign-in still succeeds, but validation must fail.
        configuration.applicationId = "unknown-application";
        ManagementService stranger = signedIn("stranger", configuration).getManagementService();
        Calls strangerObserver = new Calls();
        stranger.setServiceObserver(strangerObserver.as(ManagementService.ServiceObserver.class));
        stranger.validateConfiguration(8);
        // onError carries the same request id 8 and WRONG_CONFIGURATION as its second argument.
        assertEquals(EvrorenException.ErrorCode.WRONG_CONFIGURATION, strangerObserver.await("onError", 1, 8L)[2]);
        assertFalse(stranger.hasValidConfiguration());

        management.sendFeedback("well done");
        management.sendProblemReport(new EvrorenException(EvrorenException.ErrorCode.SERVER_TIMEOUT, "too late"));
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("rtt", "12");
        management.logEvent("call", attributes);
        // The server records name the user by the local part of the bare JID.
        final String user = StringUtils.parseName(engine.getBareJid());
        await("records", new Callable<Boolean>() {
            public Boolean call() {
                // The event is sent last, so once its record is in, the feedback and problem
                // report sent before it are checked without waiting.
                return server.getRecords("event").toString().contains(user + " call null {rtt=12}");
            }
        });
        assertTrue(server.getRecords("feedback").toString().contains(user + " well done null"));
        EvrorenServer.Record report = server.getRecords("problem-report").get(0);
        // The problem report is recorded with the exception's code name as its code and its
        // message inside its text.
        assertEquals(user + " SERVER_TIMEOUT", report.user + " " + report.code);
        assertTrue(report.text.contains("too late"));
    }
}
