/*
 * Declares the chat service, whose only setting is how a message received in the background
 * becomes a notification.
 */
package org.evroren.device.android.evroren;

/**
 * The chat service: received messages are notified to the user.
 */
public interface ChatService extends BaseService {

    String VERSION = "1.0.0";

    /**
     * When enabled, a message received in the background posts a notification with the small icon
     * icon, titled title followed by the sender's nickname, that starts activityClass.
     */
    class ChatServiceConfiguration extends ServiceConfiguration {

        /**
         * Separate from serviceOn, which also starts false.
         */
        public boolean enabled = false;

        public Class activityClass = null;

        public String title = null;

        public int icon = 0;

        public ChatServiceConfiguration() {

            super(BaseServiceId.CHAT_SERVICE_ID, VERSION, false);
        }
    }
}
