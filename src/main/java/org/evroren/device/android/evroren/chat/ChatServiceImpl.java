package org.evroren.device.android.evroren.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.c_2;
import org.jivesoftware.smack.k;
import org.jivesoftware.smack.packet.f;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.ChatService;
import org.evroren.device.android.evroren.ChatService.ChatServiceConfiguration;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.AccountHash;

/**
 * Chat service: stores received messages per hashed sender, then either broadcasts each one to the
 * foreground app or posts a notification.
 */
public class ChatServiceImpl extends AbstractService implements ChatService {
    
    public static final String chatServiceName          = ChatServiceImpl.FEATURES[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()];

    private boolean                                 appInForeground;
    /**
     * Keyed by hashed sender address. These maps are static, so each constructor call replaces
     * them for every instance.
     */
    private static HashMap<String, c_2>       connectionsByJid;
    private static HashMap<String, ArrayList<ChatMessage>>   messagesByJid;
    private org.jivesoftware.smack.g                    connectionListener;
    private k                                        messageListener;
    private NotificationManager                     notificationManager;
    
    //
    // Override AbstractService methods
    //
    
    public ChatServiceImpl(EvrorenImpl evroren, Connection connection) {

        super(evroren, connection);
        
        ChatServiceConfiguration chatServiceConfiguration = new ChatServiceConfiguration();
        // Chat starts disabled until restoreState copies in an enabled configuration.
        chatServiceConfiguration.enabled = false;
        setServiceConfiguration(chatServiceConfiguration);
        
        appInForeground = false;
        
        connectionsByJid = new HashMap<String, c_2>();
        messagesByJid = new HashMap<String, ArrayList<ChatMessage>>();
    }
    
    public void restoreState(BaseService.ServiceConfiguration serviceConfiguration) {

        if ((serviceConfiguration != null) && (serviceConfiguration instanceof ChatServiceConfiguration)) {

            // A fresh configuration keeps its defaults unless the saved service is on; only then
            // are the fields copied.
            ChatServiceConfiguration chatServiceConfiguration = new ChatServiceConfiguration();
            
            if (serviceConfiguration.serviceOn) {
                ChatServiceConfiguration o = (ChatServiceConfiguration)serviceConfiguration;
                
                // An enabled configuration needs an activity class, a title and a positive icon
                // id, since the notification path uses all three.
                if (o.enabled && ((o.activityClass == null) || (o.title == null) || (o.icon <= 0))) {

                    setConfigured(false);
                }
                
                chatServiceConfiguration.enabled = o.enabled;
                chatServiceConfiguration.activityClass = o.activityClass;
                chatServiceConfiguration.title = o.title;
                chatServiceConfiguration.icon = o.icon;
            }
            
            setServiceConfiguration(chatServiceConfiguration);
            
            setServiceOn(serviceConfiguration.serviceOn);
            setConfigured(true);
        } else {
            
            setConfigured(false);
        }
    }
    
    @Override
    public void onCreate() {

        super.onCreate();
        
        // Register the provider for the delayed delivery timestamp extension
        org.jivesoftware.smack.c.c.a().b("delay", "urn:xmpp:delay", new org.jivesoftware.a.b.a_2());
        
        // Joins all bodies with a newline, e.g. bodies "hi" and "there" give "hi\nthere". A
        // message with no text is dropped.
        messageListener = new k() {
            @Override
            public void a(c_2 chat, f message) {
                
                // The sender is stored and reported in hashed form, the same key connectionsByJid
                // uses.
                String from = AccountHash.hash(message.getFrom());
                
                Collection<f.a_2> bodies = message.c();
                String text = new String();
                
                for (f.a_2 body : bodies) {
                    
                    if (text.isEmpty() == false) {
                        
                        text = text.concat("\n");
                    }
                    
                    text = text.concat(body.b());
                }
                
                if (text.isEmpty()) {
                    
                    return;
                }
                
                org.jivesoftware.a.a.a_2 delay = (org.jivesoftware.a.a.a_2)message.getExtension("delay","urn:xmpp:delay");
                
                // Receipt time is the default; a delay extension replaces it with its stamped
                // time.
                Date date = new Date();
                
                if (delay != null) {
                    
                    date = delay.f();
                }
                
                long id;
                
                // Locks the listener object itself, so this only serializes calls made through
                // this listener.
                synchronized(this) {
                    
                    ArrayList<ChatMessage> messages = messagesByJid.get(from);
                    if (messages == null) {
                        
                        messages = new ArrayList<ChatMessage>();
                        messagesByJid.put(from, messages);
                    }
                    
                    ChatMessage chatMessage = new ChatMessage(from, evrorenImpl.getJid(), text, date);
                    messages.add(chatMessage);
                    
                    id = chatMessage.getId();
                }
                
                // In the foreground the app gets the id and hashed sender by broadcast; otherwise
                // a notification is posted.
                if (appInForeground) {
                    
                    Intent intent = new Intent();
                    intent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                    intent.putExtra("org.evroren.device.android.evroren.Id", id);
                    intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                    evrorenImpl.broadcastIntent(intent);
                    
                } else {
                    
                    ChatServiceConfiguration chatServiceConfiguration = (ChatServiceConfiguration)getServiceConfiguration();
                    
                    // While chat is disabled, background messages are still stored but never
                    // notified.
                    if (!chatServiceConfiguration.enabled) {
                        
                        return;
                    }
                    
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(evrorenImpl);
                    // Notifications are on when the preference was never set.
                    if (preferences.getBoolean("chat_notification", true)) {
                        
                        Intent intent = new Intent(evrorenImpl, chatServiceConfiguration.activityClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                        intent.putExtra("org.evroren.device.android.evroren.Id", id);
                        intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
                        // extras always hold the latest message's id and sender.
                        PendingIntent pendingIntent = PendingIntent.getActivity(evrorenImpl, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(evrorenImpl);
                        // The configured title is concatenated directly with the display name; no
                        // separator is added.
                        builder.setContentTitle(chatServiceConfiguration.title + evrorenImpl.getRosterService().getDisplayName(from));
                        builder.setContentText(text);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(chatServiceConfiguration.icon);
                        builder.setSound(Uri.parse(preferences.getString("chat_notification_ringtone", "")));
                        builder.setContentIntent(pendingIntent);
                        
                        // The fixed id 1 means each new message replaces the previous notification
                        // instead of stacking.
                        notificationManager.notify(1, builder.build());
                    }
                }
            }
        };
        
        // Attaches the message listener once per hashed peer; the first chat object for a peer
        // stays in the map, and later ones are not registered.
        connectionListener = new org.jivesoftware.smack.g() {
            @Override
            public void a(c_2 chat, boolean createdLocally) {
                
                String from = AccountHash.hash(chat.b());
                
                synchronized(this) {
                
                    if (connectionsByJid.get(from) == null) {
                        
                        chat.a(messageListener);
                        
                        connectionsByJid.put(from, chat);
                    }
                }
            }
        };
        
        notificationManager = (NotificationManager)evrorenImpl.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onConnect() {

        super.onConnect();
        
        // Registered on connect and removed on disconnect, so chats are only tracked while
        // connected.
        connection.h().a(connectionListener);
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();
        
        connection.h().b(connectionListener);
    }   
}
