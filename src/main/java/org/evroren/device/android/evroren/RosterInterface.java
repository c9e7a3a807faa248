/*
 * Declares the roster service: its configuration, the buddy presence states and a lookup by
 * contact.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

/**
 * The roster service: the user's contacts (buddies) with their presence, nickname and avatar.
 */
public interface RosterInterface extends BaseService {

    String VERSION = "1.0.0";

    /**
     * Off by default. A configuration that turns the service on needs the avatar that buddies
     * show until their own arrives.
     */
    class RosterConfig extends ServiceConfiguration {

        /**
         * Left null by default.
         */
        public Bitmap avatar = null;

        public RosterConfig() {

            super(BaseServiceId.ROSTER_SERVICE_ID, VERSION, false);
        }
    }

    interface Buddy {

        /**
         * The ordinal is the Presence extra of the PRESENCE_UPDATED broadcast.
         */
        enum PresenceType {
            AVAILABLE,
            BUSY,
            DND,
            OFFLINE,
            /**
             * PENDING, ordinal 4, has no counterpart in AccountService.Presence, whose four
             * constants otherwise line up with these by ordinal.
             */
            PENDING
        }
    }

    /**
     * Returns the nickname of the contact, or null when the contact is not a buddy.
     */
    String getAvatar(String contact);
}
