/*
 * Stand-in for the Facebook sign-in session: no network. The profile user name is
 * "facebook.com/" followed by the SHA-1 (hex) of the access token; the other profile fields are
 * null.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

import org.jivesoftware.smack.util.StringUtils;

public class FacebookSession {

    private String accessToken;
    private long expiresIn;
    private String username;

    public void setAccessToken(String accessToken, long expiresIn) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
    }

    public void fetchProfile() {
        username = "facebook.com/" + StringUtils.hash(accessToken);
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return null;
    }

    public String getLastName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public Bitmap getAvatar() {
        return null;
    }
}
