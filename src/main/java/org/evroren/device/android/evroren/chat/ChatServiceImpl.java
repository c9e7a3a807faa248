/*
 * Receives chat messages through Smack's chat manager. onCreate builds two listeners. onConnect
 * registers the chat-manager listener with the connection, and onDisconnect removes it, so
 * onCreate must run before the first connect. When the connection reports a new chat, the
 * chat-manager listener attaches the single shared message listener to it. That listener joins the
 * message bodies, takes the send time from the delay extension when one is present, appends a
 * ChatMessage to the static per-sender list, and then decides how to announce it. configure
 * decides whether notifications may be posted.
 */
package org.evroren.device.android.evroren.chat;

import android.app.ActivityManager;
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
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.ChatService;
import org.evroren.device.android.evroren.ChatService.ChatServiceConfiguration;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.AccountHash;

/**
 * Chat service: stores received messages per sender's bare address, then either broadcasts each one to the
 * foreground app or posts a notification.
 */
public class ChatServiceImpl extends AbstractService implements ChatService {
    
    /**
     * Looks up the name by the enum ordinal, so SERVICE_NAMES must follow the order of
     * BaseServiceId.
     */
    public static final String chatServiceName          = ChatServiceImpl.SERVICE_NAMES[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()];

    /**
     * Recomputed from the process importance for each received message, just before the choice
     * between broadcast and notification.
     */
    private boolean                                 appInForeground;
    /**
     * Keyed by the sender's bare address. These maps are static, so each constructor call replaces
     * them for every instance.
     */
    private static HashMap<String, Chat>       chatsByJid;
    private static HashMap<String, ArrayList<ChatMessage>>   messagesByJid;
    /**
     * Created in onCreate and registered in onConnect, so a connect before onCreate would register
     * nothing usable.
     */
    private org.jivesoftware.smack.ChatManagerListener chatManagerListener;
    /**
     * One instance is attached to every chat, so messages from all peers pass through the same
     * object.
     */
    private MessageListener                          messageListener;
    private NotificationManager                     notificationManager;
    
    //
    // Override AbstractService methods
    //
    
    public ChatServiceImpl(EvrorenImpl evroren, Connection connection) {

        super(evroren, connection);
        
        ChatServiceConfiguration chatServiceConfiguration = new ChatServiceConfiguration();
        // Chat starts disabled until configure copies in an enabled configuration.
        chatServiceConfiguration.enabled = false;
        setConfiguration(chatServiceConfiguration);
        
        appInForeground = false;
        
        chatsByJid = new HashMap<String, Chat>();
        messagesByJid = new HashMap<String, ArrayList<ChatMessage>>();
    }
    
    /**
     * Accepts only a ChatServiceConfiguration; null or any other type disables the service and
     * leaves the stored configuration unchanged.
     */
    public void configure(BaseService.ServiceConfiguration serviceConfiguration) {

        if ((serviceConfiguration != null) && (serviceConfiguration instanceof ChatServiceConfiguration)) {

            // The fields are copied into a new object rather than storing the caller's, so the
            // caller's later edits do not reach the service.
            ChatServiceConfiguration chatServiceConfiguration = new ChatServiceConfiguration();
            
            // With serviceOn false, none of enabled, activityClass, title or icon is copied, and
            // the new object keeps its defaults.
            if (serviceConfiguration.serviceOn) {
                ChatServiceConfiguration savedConfiguration = (ChatServiceConfiguration)serviceConfiguration;
                
                // An enabled configuration needs all three notification fields, because the
                // listener builds an Intent from activityClass and a notification from title and
                // icon. For example, icon 0 disables the service and keeps the earlier
                // configuration.
                if (savedConfiguration.enabled && ((savedConfiguration.activityClass == null) || (savedConfiguration.title == null) || (savedConfiguration.icon <= 0))) {

                    setEnabled(false);
                    return;
                }
                
                chatServiceConfiguration.enabled = savedConfiguration.enabled;
                chatServiceConfiguration.activityClass = savedConfiguration.activityClass;
                chatServiceConfiguration.title = savedConfiguration.title;
                chatServiceConfiguration.icon = savedConfiguration.icon;
            }
            
            // The new configuration is stored before the service is switched on, so a message
            // arriving afterward sees it.
            setConfiguration(chatServiceConfiguration);
            
            setServiceOn(serviceConfiguration.serviceOn);
            setEnabled(true);
        } else {
            
            setEnabled(false);
        }
    }
    
    @Override
    public void onCreate() {

        super.onCreate();
        
        // Register the provider for the delayed delivery timestamp extension
        org.jivesoftware.smack.provider.ProviderManager.getInstance().addExtensionProvider("delay", "urn:xmpp:delay", new org.jivesoftware.smackx.provider.DelayInfoProvider());
        
        messageListener = new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                
                // The sender is stored and reported by its bare address, the same key chatsByJid
                // and the roster use.
                String from = AccountHash.getAddress(message.getFrom());
                
                // The bodies are joined with newlines, so bodies "hi" and "there" become
                // "hi\nthere".
                Collection<Message.Body> bodies = message.getBodies();
                String text = new String();
                
                for (Message.Body body : bodies) {
                    
                    // Adds a separator only between bodies, never before the first one.
                    if (text.isEmpty() == false) {
                        
                        text = text.concat("\n");
                    }
                    
                    text = text.concat(body.getMessage());
                }
                
                // A message with no bodies, or with only empty ones, is neither stored nor
                // announced.
                if (text.isEmpty()) {
                    
                    return;
                }
                
                // The extension is found by the element and namespace registered in onCreate. When
                // it is present, its stamp replaces the receive time, so a message delivered late
                // keeps the time it was sent.
                org.jivesoftware.smackx.packet.DelayInfo delay = (org.jivesoftware.smackx.packet.DelayInfo)message.getExtension("delay","urn:xmpp:delay");
                
                Date date = new Date();
                
                if (delay != null) {
                    
                    date = delay.getStamp();
                }
                
                long id;
                
                // Here this is the shared message listener, so messages from every chat take the
                // same lock while a list is created and appended to.
                synchronized(this) {
                    
                    ArrayList<ChatMessage> messages = messagesByJid.get(from);
                    if (messages == null) {
                        
                        messages = new ArrayList<ChatMessage>();
                        messagesByJid.put(from, messages);
                    }
                    
                    // The recipient is always this account's own JID from evroren.
                    ChatMessage chatMessage = new ChatMessage(from, evroren.getJid(), text, date);
                    messages.add(chatMessage);
                    
                    // The id is copied out of the lock for use in the extras below.
                    id = chatMessage.getId();
                }
                
                // In the foreground the app gets the id and the sender by broadcast; otherwise
                // a notification is posted. The app is in the foreground when the system ranks its
                // process so.
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(processInfo);
                appInForeground = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                if (appInForeground) {
                    
                    // The broadcast carries the id and the bare sender but not the text.
                    Intent intent = new Intent();
                    intent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                    intent.putExtra("org.evroren.device.android.evroren.Id", id);
                    intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                    evroren.broadcast(intent);
                    
                } else {
                    
                    // A disabled configuration suppresses only the notification; the message is
                    // already stored, and the foreground broadcast above does not check the flag.
                    ChatServiceConfiguration chatServiceConfiguration = (ChatServiceConfiguration)getConfiguration();
                    
                    if (!chatServiceConfiguration.enabled) {
                        
                        return;
                    }
                    
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(evroren);
                    // If the preference was never set, notifications are on.
                    if (preferences.getBoolean("chat_notification", true)) {
                        
                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // non-activity context.
                        Intent intent = new Intent(evroren, chatServiceConfiguration.activityClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                        intent.putExtra("org.evroren.device.android.evroren.Id", id);
                        intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // replaces its extras, so tapping opens the latest message's id and
                        // sender.
                        PendingIntent pendingIntent = PendingIntent.getActivity(evroren, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(evroren);
                        // The title is the configured title with whatever getAvatar returns for
                        // the sender appended as text.
                        builder.setContentTitle(chatServiceConfiguration.title + evroren.getRosterService().getAvatar(from));
                        builder.setContentText(text);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(chatServiceConfiguration.icon);
                        builder.setSound(Uri.parse(preferences.getString("chat_notification_ringtone", "")));
                        builder.setContentIntent(pendingIntent);
                        
                        // The fixed notification id 1 makes each new notification replace the
                        // previous one instead of stacking.
                        notificationManager.notify(1, builder.getNotification());
                    }
                }
            }
        };
        
        // Attaches the message listener to every new chat object; the latest chat for a peer
        // replaces the earlier one in the map.
        chatManagerListener = new org.jivesoftware.smack.ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                
                // Reduced to the bare address, the same key processMessage uses for messagesByJid.
                String from = AccountHash.getAddress(chat.getParticipant());
                
                synchronized(this) {
                
                    // Compared by reference, so a chat already stored is not given a second
                    // listener if it is reported again.
                    if (chatsByJid.get(from) != chat) {
                        
                        chat.addMessageListener(messageListener);
                        
                        chatsByJid.put(from, chat);
                    }
                }
            }
        };
        
        notificationManager = (NotificationManager)evroren.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onConnect() {

        super.onConnect();
        
        // Paired with the removal in onDisconnect.
        connection.getChatManager().addChatListener(chatManagerListener);
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();
        
        connection.getChatManager().removeChatListener(chatManagerListener);
    }   
}
