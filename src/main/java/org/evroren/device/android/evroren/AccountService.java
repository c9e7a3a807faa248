/*
 * Declares the account service: signing in with a password or a social-network access token,
 * signing up, deleting the account and recovering a password, plus the user's nickname, avatar,
 * presence and registration fields. Calls such as setPresence and signUp report failures by
 * throwing EvrorenException, while sign-in and sign-out are announced to observers through
 * onSignIn and onSignOut.
 */
package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * The account service: sign-in by one authentication authority, sign-up, the user's nickname,
 * avatar, presence and account attributes.
 */
public interface AccountService extends BaseService {

    String VERSION = "1.0.0";

    /**
     * On by default. A configuration configures the service when it gives the avatar shown while
     * the user has none.
     */
    class AccountServiceConfiguration extends ServiceConfiguration {

        public Bitmap anonymousAvatar = null;

        public String defaultNickname = null;

        /**
         * Starts as EVROREN, stored as the int 0.
         */
        public AuthenticationAuthority defaultAuthenticationAuthority = AuthenticationAuthority.EVROREN;

        public AccountServiceConfiguration() {

            // Unlike most services, created with serviceOn true.
            super(BaseServiceId.ACCOUNT_SERVICE_ID, VERSION, true);
        }
    }

    /**
     * Who authenticates the user. The int value is the one stored in the preferences.
     */
    enum AuthenticationAuthority {
        EVROREN,
        FACEBOOK,
        DEVICE;

        /**
         * Stores the ordinal, so FACEBOOK becomes 1. Adding or reordering constants changes what
         * values already stored mean.
         */
        public static int value(AuthenticationAuthority authenticationAuthority) {

            return authenticationAuthority.ordinal();
        }

        public static AuthenticationAuthority value(int value) {

            // An int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return values()[value];
        }
    }

    /**
     * Account attributes; toString gives their jabber:iq:register field names.
     */
    enum AccountAttribute {
        NICKNAME,
        FIRSTNAME,
        LASTNAME,
        EMAIL,
        PASSWORD;

        /**
         * Static and taking the constant, so Enum.toString still returns the constant name:
         * AccountAttribute.toString(EMAIL) gives "email" while EMAIL.toString() gives "EMAIL".
         */
        public static String toString(AccountAttribute accountAttribute) {

            switch (accountAttribute) {
                case NICKNAME:
                    return "nick";

                case FIRSTNAME:
                    return "first";

                case LASTNAME:
                    return "last";

                case EMAIL:
                    return "email";

                // A null argument throws NullPointerException at the switch rather than reaching
                // default.
                case PASSWORD:
                default:
                    return "password";
            }
        }
    }

    enum Presence {
        AVAILABLE,
        BUSY,
        DND,
        OFFLINE
    }

    /**
     * Adds sign-in events to the base observer; an observer still gets onError as well.
     */
    interface ServiceObserver extends BaseService.ServiceObserver {

        void onSignIn();

        void onSignOut();
    }

    /**
     * Callbacks do nothing, so observers override only the events they handle.
     */
    class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        public void onSignIn() {

        }

        public void onSignOut() {

        }
    }

    String getUsername();

    String getNickname();

    void setNickname(String nickname);

    AuthenticationAuthority getAuthenticationAuthority();

    String getPassword();

    String getAccessToken();

    boolean getRememberPassword();

    Presence getPresence();

    void setPresence(Presence presence) throws EvrorenException;

    Bitmap getAvatar();

    void setAvatar(Bitmap avatar);

    String getAccountAttribute(AccountAttribute attributeName) throws EvrorenException;

    void setAccountAttributes(Map<AccountAttribute, String> attributes) throws EvrorenException;

    boolean isSignIn();

    boolean isReconnectable();

    void signIn(String username, String password, boolean rememberPassword);

    void signInSocialNetwork(AuthenticationAuthority authenticationAuthority, String accessToken, long expiredIn);

    boolean isAuthenticatedIn(AuthenticationAuthority authenticationAuthority);

    void authenticateIn(AuthenticationAuthority authenticationAuthority, String accessToken, long expiredIn);

    void signOut();

    void signUp(String username, String password, Map<AccountAttribute, String> attributes) throws EvrorenException;

    void deleteAccount() throws EvrorenException;

    void forgetPassword(String username) throws EvrorenException;
}
