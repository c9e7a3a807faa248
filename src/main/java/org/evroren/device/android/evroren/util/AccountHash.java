/*
 * Helpers for account handling: a null-tolerant SHA-1 of a JID, the bare address of a JID through
 * Smack's StringUtils, and scaling an image down to avatar size.
 */
package org.evroren.device.android.evroren.util;

import android.graphics.Bitmap;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Account identifiers and avatars.
 */
public class AccountHash {

    /**
     * Largest width and height of an avatar, in pixels.
     */
    private static final int AVATAR_SIZE = 256;

    /**
     * SHA-1 of a JID, in hexadecimal.
     *
     * @param jid the JID, or null.
     * @return the hash, or null for a null JID.
     */
    public static String hash(String jid) {
        if (jid == null) {
            return null;
        }
        return StringUtils.hash(jid);
    }

    /**
     * The bare JID (user@domain) of a JID.
     *
     * @param jid the JID, or null.
     * @return the bare JID, or null for a null JID.
     */
    public static String getAddress(String jid) {
        return StringUtils.parseBareAddress(jid);
    }

    /**
     * An avatar made from a bitmap: scaled down, keeping its proportions, so that it fits in
     * AVATAR_SIZE x AVATAR_SIZE pixels.
     *
     * @param bitmap the bitmap, or null when it could not be decoded.
     * @return the avatar, or null for a null bitmap.
     */
    public static Bitmap createAvatar(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bitmap that already fits is returned itself, not copied.
        if (width <= AVATAR_SIZE && height <= AVATAR_SIZE) {
            return bitmap;
        }
        // The smaller ratio bounds both sides: 1024x512 gives min(0.25, 0.5) = 0.25 and a 256x128
        // avatar.
        float scale = Math.min((float) AVATAR_SIZE / width, (float) AVATAR_SIZE / height);
        // Math.max keeps a side from rounding to 0: 10000x10 scales by 0.0256, and 10 x 0.0256
        // rounds to 0, so the height becomes 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }
}
