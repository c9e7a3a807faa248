/*
 * Manages the user's account over an XMPP connection for one of three authentication authorities:
 * EVROREN (username and password), FACEBOOK (OAuth2 access token) and DEVICE (generated
 * credentials). configure restores the authority and its credentials from the "AccountService"
 * preferences, copying values over from older "UserAccountService" keys the first time they are
 * read, and onConnect then logs in with them. configure must run before onConnect, because
 * onConnect, isReconnectable and the getters read the fields it sets. onConnect, signIn and
 * signInSocialNetwork all finish with makeAvailable and evroren.signIn; onSignIn then fills in
 * missing profile data and notifies observers. Account fields are guarded by this object's
 * monitor, while presence and busy are volatile and read without it.
 */
package org.evroren.device.android.evroren.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.evroren.device.android.evroren.AbstractService;
import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.FacebookSession;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.AccountHash;
import org.evroren.device.android.evroren.xmpp.packet.PasswordResetRequest;

/**
 * Account service implementation.
 */
public class AccountServiceImpl extends AbstractService implements AccountService {
    private static final String LOG_TAG = "AccountServiceImpl";

    /**
     * Name this service uses, read from SERVICE_NAMES at the ordinal of ACCOUNT_SERVICE_ID, so the
     * array order must follow the enum order.
     */
    public static final String accountServiceName =
            SERVICE_NAMES[BaseService.BaseServiceId.ACCOUNT_SERVICE_ID.ordinal()];

    /**
     * Short username for the current authority; evroren.getFullUsername expands it before every
     * login. DEVICE usernames are "device/" followed by a random UUID.
     */
    private String username;
    private String nickname;
    private AuthenticationAuthority authenticationAuthority;
    /**
     * Used to log in for both EVROREN and DEVICE, but getPassword returns it only for EVROREN.
     */
    private String password;
    /**
     * Only read for EVROREN; when false, signIn stores null as the saved password, so the next
     * configure finds none.
     */
    private boolean rememberPassword;
    private String accessToken;
    /**
     * Facebook token expiry in epoch milliseconds; isReconnectable and isAuthenticatedIn compare
     * it with System.currentTimeMillis().
     */
    private long accessTokenExpireAt;
    private FacebookSession facebookSession;
    /**
     * Cached avatar; once it is non-null, getAvatar returns it without contacting the server.
     */
    private Bitmap avatar;
    /**
     * Stays true until a server vCard avatar is loaded or setAvatar is called; onSignIn uses it to
     * decide whether to install the Facebook picture.
     */
    private boolean defaultAvatar = true;
    /**
     * Overrides presence without changing it: getPresence reports BUSY and sendPresence uses away
     * mode while this is set.
     */
    private volatile boolean busy = false;
    /**
     * Volatile because getPresence, setPresence and makeAvailable read and write it without
     * holding the monitor.
     */
    private volatile Presence presence;
    /**
     * Mirrors the persisted "SignOut" flag; while true, EVROREN and FACEBOOK are not reconnectable
     * and configure may switch the authority.
     */
    private boolean signedOut;

    //
    // Override BaseService methods
    //

    /**
     * Create the account service.
     *
     * @param evroren the evroren instance.
     * @param connection the XMPP connection.
     */
    public AccountServiceImpl(EvrorenImpl evroren, Connection connection) {

        super(evroren, connection);

        // Created once here and reused by signInSocialNetwork, authenticateIn and onSignIn, so
        // profile data fetched at sign-in is still there when onSignIn runs.
        facebookSession = new FacebookSession();

        // Installs a minimal configuration with no anonymous avatar and EVROREN as the default, so
        // getConfiguration has a value before configure is called.
        AccountServiceConfiguration accountServiceConfiguration = new AccountServiceConfiguration();
        accountServiceConfiguration.anonymousAvatar = null;
        accountServiceConfiguration.defaultAuthenticationAuthority = AuthenticationAuthority.EVROREN;
        setConfiguration(accountServiceConfiguration);
        // Starts OFFLINE; configure later sets AVAILABLE, and only a login makes it visible to the
        // server.
        presence = Presence.OFFLINE;
    }

    /**
     * Configure the account service.
     *
     * @param baseServiceConfiguration the service specific configuration.
     */
    public synchronized void configure(BaseService.ServiceConfiguration baseServiceConfiguration) {

        // A missing or wrong-type configuration disables the service instead of throwing, and
        // leaves the previous configuration in place.
        if ((baseServiceConfiguration == null) || !(baseServiceConfiguration instanceof AccountServiceConfiguration)) {

            setEnabled(false);
            return;
        }

        // Copies the three fields into a new object, so later changes the caller makes to the
        // passed object do not reach this service.
        AccountServiceConfiguration accountServiceConfiguration = new AccountServiceConfiguration();
        AccountServiceConfiguration baseAccountServiceConfiguration = (AccountServiceConfiguration) baseServiceConfiguration;
        // An anonymous avatar is required because getAvatar returns it whenever no real avatar can
        // be loaded; without one the service stays disabled.
        if (baseAccountServiceConfiguration.anonymousAvatar == null) {

            setEnabled(false);
            return;
        }
        accountServiceConfiguration.anonymousAvatar = baseAccountServiceConfiguration.anonymousAvatar;
        accountServiceConfiguration.defaultNickname = baseAccountServiceConfiguration.defaultNickname;
        accountServiceConfiguration.defaultAuthenticationAuthority = baseAccountServiceConfiguration.defaultAuthenticationAuthority;

        setConfiguration(accountServiceConfiguration);
        setEnabled(true);

        // Looks up the authority as "AuthenticationAuthority" in AccountService, then the older
        // "SignInAuthority" and "SignInSocialNetwork" keys in UserAccountService. Any value not
        // found under the new key is written back to AccountService below.
        boolean migrateAuthenticationAuthority = false;
        SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
        int authenticationAuthorityValue = sharedPreferences.getInt("AuthenticationAuthority", -1);
        if (authenticationAuthorityValue == -1) {

            migrateAuthenticationAuthority = true;
            SharedPreferences userAccountServiceSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
            authenticationAuthorityValue = userAccountServiceSharedPreferences.getInt("SignInAuthority", -1);

            if (authenticationAuthorityValue == -1) {

                authenticationAuthorityValue = userAccountServiceSharedPreferences.getInt("SignInSocialNetwork", -1);
                if (authenticationAuthorityValue == -1) {

                    SharedPreferences.Editor editor = userAccountServiceSharedPreferences.edit();
                    editor.putInt("AuthenticationAuthority", authenticationAuthorityValue);
                    editor.commit();
                }
            }
        }

        // Range check against the enum size: with three values, a stored -1 or 3 is replaced by
        // the configured default authority, converted to its int with
        // AuthenticationAuthority.value.
        if ((authenticationAuthorityValue < 0) || (authenticationAuthorityValue >= AuthenticationAuthority.values().length)) {

            migrateAuthenticationAuthority = true;
            authenticationAuthorityValue = AuthenticationAuthority.value(
                    accountServiceConfiguration.defaultAuthenticationAuthority);
        }

        // Persists the value found or defaulted so the next configure reads it directly from
        // AccountService.
        if (migrateAuthenticationAuthority) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("AuthenticationAuthority", authenticationAuthorityValue);
            editor.commit();
        }

        // AuthenticationAuthority.value is used in both directions, here to turn the stored int
        // back into the enum.
        authenticationAuthority = AuthenticationAuthority.value(authenticationAuthorityValue);

        // A missing "SignOut" key counts as signed out, so a first run with no stored state does
        // not log in automatically for EVROREN or FACEBOOK.
        signedOut = sharedPreferences.getBoolean("SignOut", true);

        // Set to AVAILABLE before any login; getPresence still reports OFFLINE until isSignIn is
        // true.
        presence = Presence.AVAILABLE;
        // isReconnectable always returns true for DEVICE, so this choice decides whether a
        // signed-out user reconnects on their own. A DEVICE default forces DEVICE; otherwise a
        // stored DEVICE becomes EVROREN. For example, signed out with FACEBOOK stored and an
        // EVROREN default, the authority stays FACEBOOK, but signedOut keeps it from reconnecting.
        if (signedOut) {
            if (accountServiceConfiguration.defaultAuthenticationAuthority == AuthenticationAuthority.DEVICE) {
                authenticationAuthority = AuthenticationAuthority.DEVICE;

            } else if (authenticationAuthority == AuthenticationAuthority.DEVICE) {
                authenticationAuthority = AuthenticationAuthority.EVROREN;
            }
        }

        // Each case reads its authority-specific keys and, when one is absent, falls back to the
        // older key in UserAccountService. A value found there is copied into AccountService so
        // the fallback happens only once.
        switch (authenticationAuthority) {
            case DEVICE:
                username = sharedPreferences.getString("DeviceUsername", null);
                if (username == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    username = evrorenSharedPreferences.getString("Username", null);
                    // A legacy username is used for this run either way, but only one starting
                    // with "device/" is copied into DeviceUsername.
                    if (username != null && username.startsWith("device/")) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("DeviceUsername", username);
                        editor.commit();
                    }
                }

                nickname = sharedPreferences.getString("DeviceNickname", null);
                if (nickname == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    nickname = evrorenSharedPreferences.getString("Nickname", null);
                    if (nickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("DeviceNickname", nickname);
                        editor.commit();
                    }
                }

                // A null DEVICE password here makes onConnect generate and persist a new one.
                password = sharedPreferences.getString("DevicePassword", null);
                if (password == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    password = evrorenSharedPreferences.getString("Password", null);
                    if (password != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("DevicePassword", password);
                        editor.commit();
                    }
                }
                break;

            case FACEBOOK:
                username = sharedPreferences.getString("FacebookUsername", null);
                if (username == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    username = evrorenSharedPreferences.getString("Username", null);
                    if (username != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("FacebookUsername", username);
                        editor.commit();
                    }
                }

                nickname = sharedPreferences.getString("FacebookNickname", null);
                if (nickname == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    nickname = evrorenSharedPreferences.getString("Nickname", null);
                    if (nickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("FacebookNickname", nickname);
                        editor.commit();
                    }
                }

                accessToken = sharedPreferences.getString("FacebookAccessToken", null);
                if (accessToken == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    accessToken = evrorenSharedPreferences.getString("AccessToken", null);
                    if (accessToken != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("FacebookAccessToken", accessToken);
                        editor.commit();
                    }
                }

                // -1 marks an absent expiry in both preference stores.
                accessTokenExpireAt = sharedPreferences.getLong("FacebookExpireAt", -1);
                if (accessTokenExpireAt == -1) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    accessTokenExpireAt = evrorenSharedPreferences.getLong("ExpireAt", -1);
                    if (accessTokenExpireAt != -1) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("FacebookExpireAt", accessTokenExpireAt);
                        editor.commit();
                    }
                }

                // With no stored expiry, the expiry becomes the current time. isReconnectable's
                // strict "now < expireAt" check then fails, so a token whose expiry is unknown is
                // never used for an automatic login.
                if (accessTokenExpireAt == -1) {
                    accessTokenExpireAt = System.currentTimeMillis();
                }
                break;

            case EVROREN:
                username = sharedPreferences.getString("EvrorenUsername", null);
                if (username == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    username = evrorenSharedPreferences.getString("Username", null);
                    if (username != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("EvrorenUsername", username);
                        editor.commit();
                    }
                }

                nickname = sharedPreferences.getString("EvrorenNickname", null);
                if (nickname == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    nickname = evrorenSharedPreferences.getString("Nickname", null);
                    if (nickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("EvrorenNickname", nickname);
                        editor.commit();
                    }
                }

                password = sharedPreferences.getString("EvrorenPassword", null);
                if (password == null) {
                    SharedPreferences evrorenSharedPreferences = evroren.getSharedPreferences("UserAccountService", Context.MODE_PRIVATE);
                    password = evrorenSharedPreferences.getString("Password", null);
                    if (password != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("EvrorenPassword", password);
                        editor.commit();
                    }
                }
                // Defaults to true when the key has never been written.
                rememberPassword = sharedPreferences.getBoolean("EvrorenRememberPassword",  true);
                break;

            default:
                // Logs an authority no case handles; username, nickname and credentials keep
                // whatever values they had before.
                Log.e(LOG_TAG, "configure: authenticationAuthority=" + authenticationAuthority);
                break;
        }
    }

    /**
     * Perform the login to the XMPP server by using the current authentication authority
     * that was configured.
     */
    @Override
    protected void onConnect() {

        super.onConnect();

        // Without usable credentials, such as a signed-out EVROREN user or an expired Facebook
        // token, the connection stays open but no login is made; signIn or signInSocialNetwork
        // must be called instead.
        if (!isReconnectable()) {

            return;
        }

        try {
            switch (authenticationAuthority) {
                case EVROREN:
                    // Plain password login with the stored EVROREN credentials.
                    connection.login(evroren.getFullUsername(username), password, evroren.getResource());
                    break;

                case FACEBOOK:
                    ((WebSocketConnection) connection).loginWithOAuth2(evroren.getFullUsername(username), accessToken, evroren.getResource());
                    break;

                case DEVICE:
                    // Set when any credential is generated below, so that credentials are written
                    // to preferences only after a successful first device login.
                    boolean newDevice = false;

                    if (username == null) {
                        // The UUID makes the username unique per install, for example "device/"
                        // followed by a 36-character UUID.
                        username = "device/" + UUID.randomUUID().toString();
                        newDevice = true;
                    }
                    String deviceUsername = evroren.getFullUsername(username);

                    if (password == null) {

                        // Hashes a random UUID together with ANDROID_ID and Build.SERIAL when
                        // available. The random part means a fresh hash each time, so the result
                        // must be persisted to log in as the same device later.
                        StringBuilder sb = new StringBuilder();
                        sb.append(UUID.randomUUID().toString());
                        sb.append(Settings.Secure.getString(evroren.getContentResolver(), Settings.Secure.ANDROID_ID));
                        String serial = Build.SERIAL;
                        if (serial != null) {
                            sb.append(serial);
                        }

                        password = StringUtils.hash(sb.toString());
                        newDevice = true;
                    }

                    ((WebSocketConnection) connection).loginWithDevice(deviceUsername, password, evroren.getResource());

                    // Reached only if loginWithDevice did not throw. If it threw, the generated
                    // username and password stay in memory and are reused by the next onConnect.
                    if (newDevice) {
                        AccountServiceConfiguration accountServiceConfiguration =
                                (AccountServiceConfiguration) getConfiguration();

                        // A configured default nickname wins over the device model name.
                        if (accountServiceConfiguration.defaultNickname != null) {
                            nickname = accountServiceConfiguration.defaultNickname;

                        } else {
                            nickname = Build.MODEL;
                        }

                        // Takes the monitor because setNickname, signIn, signOut and savePassword
                        // write the same preferences while holding it.
                        synchronized (this) {
                            SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("AuthenticationAuthority", AuthenticationAuthority.value(authenticationAuthority));
                            editor.putString("DeviceUsername", username);
                            editor.putString("DeviceNickname", nickname);
                            editor.putString("DevicePassword", password);
                            editor.commit();
                        }
                    }
                    break;
            }
        } catch (Exception exception) {

            // Any login failure goes to evroren.onLoginError and returns before makeAvailable and
            // evroren.signIn, so presence and sign-in state are left unchanged.
            Log.e(LOG_TAG, "login exception=" + exception);

            evroren.onLoginError();
            return;
        }

        // makeAvailable only lifts OFFLINE to AVAILABLE, so a presence such as DND chosen earlier
        // survives the login.
        makeAvailable();
        evroren.signIn();
    }

    /**
     * The XMPP client was disconnected.
     */
    @Override
    protected void onDisconnect() {

        super.onDisconnect();

        // Skipped when already OFFLINE, which also matches setPresence's own early return for an
        // OFFLINE-to-OFFLINE change. Failures are only logged so the disconnect handling finishes.
        if (getPresence() != Presence.OFFLINE) {
            try {
                setPresence(Presence.OFFLINE);
            } catch (EvrorenException exception) {

                Log.e(LOG_TAG, "onDisconnect exception=" + exception);
            }
        }
    }

    /**
     * The user is signed in to the XMPP server.
     */
    @SuppressWarnings({"StringEquality", "SimplifiableIfStatement"})
    @Override
    protected void onSignIn() {

        super.onSignIn();

        // Only Facebook sign-ins pull profile data; other authorities go straight to notifying
        // observers.
        switch (authenticationAuthority) {
            case FACEBOOK:
                try {
                    boolean update = false;
                    Map<AccountAttribute, String> attributes = new HashMap<>();

                    String firstName = getAccountAttribute(AccountAttribute.FIRSTNAME);
                    // The server's value wins; a null or empty attribute counts as missing and is
                    // filled from the Facebook profile if it has one.
                    if (firstName == null || firstName.isEmpty()) {
                        firstName = facebookSession.getFirstName();
                        if (firstName != null) {

                            update = true;
                            attributes.put(AccountAttribute.FIRSTNAME, firstName);
                        }
                    }

                    String lastName = getAccountAttribute(AccountAttribute.LASTNAME);
                    if (lastName == null || lastName.isEmpty()) {
                        lastName = facebookSession.getLastName();
                        if (lastName != null) {

                            update = true;
                            attributes.put(AccountAttribute.LASTNAME, lastName);
                        }
                    }

                    String email = getAccountAttribute(AccountAttribute.EMAIL);
                    if (email == null || email.isEmpty()) {
                        email = facebookSession.getEmail();
                        if (email != null) {

                            update = true;
                            attributes.put(AccountAttribute.EMAIL, email);
                        }
                    }

                    // Missing first name, last name and email are sent together in one
                    // setAccountAttributes call, and only if at least one was found.
                    if (update) {
                        setAccountAttributes(attributes);
                    }

                    // Called for its side effect: loading the vCard clears defaultAvatar when the
                    // server already holds an avatar, so a user's uploaded picture is not
                    // overwritten.
                    getAvatar();
                    if (isDefaultAvatar()) {
                        Bitmap newAvatar = facebookSession.getAvatar();
                        if (newAvatar != null) {

                            setAvatar(newAvatar);
                        }
                    }
                } catch (EvrorenException exception) {

                    // Failures are reported rather than rethrown, so observers still receive
                    // onSignIn.
                    evroren.getManagementService().sendProblemReport(exception);
                }
                break;

            default:
                break;
        }

        // Every registered observer is cast to AccountService.ServiceObserver; an observer of
        // another type would throw ClassCastException here.
        for (BaseService.ServiceObserver observer : getObservers()) {
            ((AccountService.ServiceObserver) observer).onSignIn();
        }
    }

    /**
     * The user is signed out from the XMPP server.
     */
    @Override
    protected void onSignOut() {

        super.onSignOut();

        // Same cast as in onSignIn; runs after the base class has handled the sign-out.
        for (BaseService.ServiceObserver observer : getObservers()) {
            ((AccountService.ServiceObserver) observer).onSignOut();
        }
    }

    /**
     * Get the bare JID of the signed-in user.
     *
     * @return the bare JID or null.
     */
    public String getBareJid() {

        // Null until the service is started, even if a connection already exists.
        if (!isStarted()) {

            return null;
        }
        return evroren.getBareJid();
    }

    //
    // Implement AccountService methods
    //

    /**
     * Get the user's username used to sign-in to the evroren service.
     *
     * @return the username.
     */
    public String getUsername() {

        // Getters return null while the service is not started, even when configure has already
        // loaded values.
        if (!isStarted()) {

            return null;
        }
        synchronized (this) {

            return username;
        }
    }

    /**
     * Get the user's nickname.
     *
     * @return the nickname.
     */
    public String getNickname() {

        if (!isStarted()) {

            return null;
        }
        synchronized (this) {

            return nickname;
        }
    }

    /**
     * Set or change the user's nickname.
     *
     * @param nickname the user nickname.
     */
    public void setNickname(String nickname) {

        if (!isStarted()) {

            return;
        }

        // Stored only in memory and in the authority-specific preference key; nothing is sent to
        // the server.
        synchronized (this) {

            this.nickname = nickname;
            SharedPreferences sharedPreferences;

            // The key matches the current authority, so switching authority later restores that
            // authority's own nickname in configure.
            switch (authenticationAuthority) {
                case DEVICE:
                    sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("DeviceNickname", this.nickname);
                    editor.commit();
                    break;

                case FACEBOOK:
                    sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("FacebookNickname", this.nickname);
                    editor.commit();
                    break;

                case EVROREN:

                    sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                    editor = sharedPreferences.edit();
                    editor.putString("EvrorenNickname", this.nickname);
                    editor.commit();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Get the authentication authority to sign-in to evroren.
     *
     * @return the authentication authority.
     */
    public AuthenticationAuthority getAuthenticationAuthority() {

        if (!isStarted()) {

            return null;
        }
        // Read under the monitor because signIn and signInSocialNetwork replace it while holding
        // the lock.
        synchronized (this) {

            return authenticationAuthority;
        }
    }

    /**
     * Get the password used by the user for authentication with the authentication authority.
     *
     * @return the password that can be used to sign-in to the authentication authority.
     */
    @Override
    public String getPassword() {

        if (!isStarted()) {

            return null;
        }
        synchronized (this) {
            // Only EVROREN passwords are exposed; generated DEVICE credentials stay inside this
            // class.
            switch (authenticationAuthority) {
                case EVROREN:
                    return password;

                case DEVICE:
                case FACEBOOK:
                default:
                    return null;
            }
        }
    }

    /**
     * Get the access token used by the user for authentication with the authentication authority.
     *
     * @return the access token.
     */
    public String getAccessToken() {

        if (!isStarted()) {

            return null;
        }

        synchronized (this) {
            // The token is returned only while the authority is FACEBOOK, even if authenticateIn
            // stored one under another authority.
            switch (authenticationAuthority) {
                case FACEBOOK:
                    return accessToken;

                case EVROREN:
                case DEVICE:
                default:
                    return null;
            }
        }
    }

    /**
     * Indicates whether the password was saved by the user for authentication with the authentication authority.
     *
     * @return true, if the password must be or was saved.
     */
    public boolean getRememberPassword() {

        if (!isStarted()) {

            return false;
        }

        synchronized (this) {
            // DEVICE reports true because onConnect always persists its generated password;
            // FACEBOOK has no password and reports false.
            switch (authenticationAuthority) {
                case DEVICE:
                    return true;

                case EVROREN:
                    return rememberPassword;

                case FACEBOOK:
                default:
                    return false;
            }
        }
    }

    /**
     * Get the current user's presence on the service.
     *
     * @return the user's presence status.
     */
    public Presence getPresence() {

        if (!isStarted()) {

            return Presence.OFFLINE;
        }
        // busy is checked before the sign-in state, so a busy user reports BUSY even while not
        // signed in.
        if (busy) {
            return Presence.BUSY;

        } else if (!isSignIn()) {
            // Writes OFFLINE into the field while not signed in, so the next makeAvailable moves
            // it to AVAILABLE rather than restoring a presence such as DND.
            presence = Presence.OFFLINE;
        }
        return presence;
    }

    /**
     * Set the user's availability status on the service.
     *
     * @param presence the new user's availability status.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    public void setPresence(Presence presence) throws EvrorenException {

        if (!isStarted()) {

            return;
        }

        // A repeated OFFLINE is ignored, so no second unavailable packet goes out; any other value
        // is sent again even if unchanged.
        if (this.presence == Presence.OFFLINE && presence == Presence.OFFLINE) {
            return;
        }
        // The field changes before sending; if sendPresence throws, the new value stays and the
        // failure is wrapped in EvrorenException.
        this.presence = presence;

        try {
            sendPresence();

        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    /**
     * Get the user's avatar returned by the account service.
     *
     * @return the user's avatar.
     */
    public Bitmap getAvatar() {

        if (!isStarted()) {

            return null;
        }
        AccountServiceConfiguration accountServiceConfiguration =
                (AccountServiceConfiguration) getConfiguration();

        synchronized (this) {
            // Cached result; a new avatar only comes in through setAvatar.
            if (avatar != null) {
                return avatar;
            }

            // Before authentication the anonymous avatar is returned but not cached, so a call
            // after login still loads the vCard.
            if (!connection.isAuthenticated()) {
                return accountServiceConfiguration.anonymousAvatar;
            }

            VCard vCard = new VCard();

            try {
                // Loads the vCard of the account the connection is logged in as.
                vCard.load(connection);

            } catch (Exception exception) {

                Log.e(LOG_TAG, "Load VCard failed!");
                // A load failure is not cached either, so the next call tries again.
                return accountServiceConfiguration.anonymousAvatar;
            }

            byte[] bytes = vCard.getAvatar();

            if (bytes != null) {
                defaultAvatar = false;
                // A server avatar clears defaultAvatar and is passed through
                // AccountHash.createAvatar before being cached.
                avatar = AccountHash.createAvatar(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));

            } else {

                // With no server avatar, the anonymous avatar is cached and defaultAvatar stays
                // true, so onSignIn may later replace it with the Facebook picture.
                avatar = accountServiceConfiguration.anonymousAvatar;
            }
            return avatar;
        }
    }

    /**
     * Set the user's avatar to synchronize with the account service.
     *
     * @param avatar the user's avatar.
     */
    @SneakyThrows
    public void setAvatar(Bitmap avatar) {

        if (!isStarted()) {

            return;
        }

        // The local cache is updated before the network send; if sending fails, the cached avatar
        // stays and the exception is rethrown through SneakyThrows.
        synchronized (this) {
            defaultAvatar = false;
            this.avatar = AccountHash.createAvatar(avatar);
        }

        try {
            VCard vCard = new VCard();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality argument.
            avatar.compress(Bitmap.CompressFormat.PNG, 0, stream);

            vCard.setAvatar(stream.toByteArray());
            vCard.setFrom(getBareJid());

            // An IQ of type SET makes the server store this vCard.
            vCard.setType(IQ.Type.SET);

            connection.sendPacket(vCard);

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    /**
     * Get the specific account service attribute.
     *
     * @param attributeName the account service attribute.
     * @return the account service attribute value.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    public String getAccountAttribute(AccountAttribute attributeName) throws EvrorenException {

        if (!isStarted()) {

            return null;
        }

        try {

            // The enum is turned into the server's attribute name by AccountAttribute.toString,
            // the same mapping setAccountAttributes and signUp use.
            return connection.getAccountManager().getAccountAttribute(AccountAttribute.toString(attributeName));

        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    /**
     * Update the user's account attributes on the account service.
     *
     * @param attributes the user's account service attributes.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    public void setAccountAttributes(Map<AccountAttribute, String> attributes) throws EvrorenException {

        if (!isStarted()) {

            return;
        }

        // Keys are converted to strings before the update; a null attribute map is not checked and
        // throws here.
        Map<String, String> hashAttributes = new HashMap<>();
        for (AccountAttribute name : attributes.keySet()) {

            hashAttributes.put(AccountAttribute.toString(name), attributes.get(name));
        }

        try {
            ((WebSocketConnection) connection).getAccountManager().updateAccountAttributes(hashAttributes);
            // If the update included the literal key "password", the new value is also kept
            // locally through savePassword, which only acts for EVROREN.
            String password = hashAttributes.get("password");
            if (password != null) {
                savePassword(password);
            }
        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    /**
     * Check whether we are connected to the evroren service.
     *
     * @return true if we have a connection.
     */
    public boolean isSignIn() {

        if (!isStarted()) {

            return false;
        }

        // Both evroren's connected state and the connection's authentication must hold.
        if (evroren.isConnected() && connection.isAuthenticated()) {

            return true;

        } else {

            return false;
        }
    }

    /**
     * Check whether we can reconnect to the evroren service.
     *
     * @return true if we have some user credential to open a connection.
     */
    public boolean isReconnectable() {

        if (!isStarted()) {

            return false;
        }

        synchronized (this) {
            // DEVICE is always reconnectable because onConnect generates any missing credentials.
            // FACEBOOK needs an unexpired token: with an expiry set to now plus 3600000 ms, this
            // returns true for the next hour.
            switch (authenticationAuthority) {
                case DEVICE:
                    return true;

                case EVROREN:
                    return !signedOut && username != null && password != null;

                case FACEBOOK:
                    return !signedOut && username != null && System.currentTimeMillis() < accessTokenExpireAt;

                default:
                    return false;
            }
        }
    }

    /**
     * Initiate a sign-in operation to the evroren service by using the user credentials.
     *
     * @param username the account username.
     * @param password the account password.
     * @param rememberPassword true to save the password and authenticate automatically next time.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    @Override
    @SneakyThrows
    public void signIn(String username, String password, boolean rememberPassword) {

        if (!isStarted()) {

            return;
        }

        try {
            // Logs in first, so a failure throws before any field or preference changes and the
            // stored credentials stay as they were.
            connection.login(evroren.getFullUsername(username), password, evroren.getResource());

            // Uses the server's nickname, or the username if that is empty; for example, an empty
            // nickname for username "user1" becomes "user1".
            String newNickname = getAccountAttribute(AccountAttribute.NICKNAME);
            if (newNickname == null || newNickname.isEmpty()) {

                newNickname = username;
            }

            // Switching to EVROREN replaces the authority, so the next configure restores these
            // credentials.
            synchronized (this) {
                this.authenticationAuthority = AuthenticationAuthority.EVROREN;
                this.username = username;
                this.nickname = newNickname;
                this.password = password;
                this.rememberPassword = rememberPassword;
                this.signedOut = false;

                SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("AuthenticationAuthority", AuthenticationAuthority.value(authenticationAuthority));
                editor.putString("EvrorenUsername", this.username);
                editor.putString("EvrorenNickname", this.nickname);
                editor.putBoolean("EvrorenRememberPassword", this.rememberPassword);
                // When not remembered, the saved password is cleared so the next configure sees
                // none and isReconnectable is false. The in-memory password still serves
                // reconnects during this session.
                if (this.rememberPassword) {
                    editor.putString("EvrorenPassword", this.password);

                } else {
                    editor.putString("EvrorenPassword", null);
                }
                // Clears a previous sign-out so automatic reconnects work again.
                editor.putBoolean("SignOut", signedOut);
                editor.commit();
            }

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }

        // Same ending as onConnect: lift OFFLINE to AVAILABLE, then let evroren complete the
        // sign-in.
        makeAvailable();
        evroren.signIn();
    }

    /**
     * Initiate a login to the evroren service by using the user credentials from some social network.
     *
     * @param authenticationAuthority the evroren authentication authority.
     * @param accessToken the access token obtained with the social network.
     * @param expiredIn the delay in seconds before the access token expires.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    @SneakyThrows
    public void signInSocialNetwork(AuthenticationAuthority authenticationAuthority, String accessToken, long expiredIn) {

        if (!isStarted()) {

            return;
        }

        try {
            // Only FACEBOOK is handled; other authorities change nothing but still reach
            // makeAvailable and evroren.signIn below.
            switch (authenticationAuthority) {
                case FACEBOOK:
                    // Get the username from the Facebook session.
                    facebookSession.setAccessToken(accessToken, expiredIn);
                    // The profile is fetched before login because the XMPP username is taken from
                    // it; onSignIn later reads the same session for names, email and avatar.
                    facebookSession.fetchProfile();
                    String facebookUsername = facebookSession.getUsername();
                    ((WebSocketConnection) connection).loginWithOAuth2(evroren.getFullUsername(facebookUsername), accessToken, evroren.getResource());

                    String newNickname = getAccountAttribute(AccountAttribute.NICKNAME);
                    if (newNickname == null || newNickname.isEmpty()) {

                        // Derive the nickname from the Facebook username.
                        newNickname = facebookUsername.substring("facebook.com/".length());
                    }

                    synchronized (this) {
                        this.authenticationAuthority = authenticationAuthority;
                        this.username = facebookUsername;
                        this.nickname = newNickname;
                        this.accessToken = accessToken;
                        // expiredIn is in seconds: for example 3600 adds 3600000 ms to the current
                        // time.
                        this.accessTokenExpireAt = System.currentTimeMillis() + expiredIn * 1000L;
                        this.signedOut = false;

                        SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt("AuthenticationAuthority", AuthenticationAuthority.value(this.authenticationAuthority));
                        editor.putString("FacebookUsername", this.username);
                        editor.putString("FacebookNickname", this.nickname);
                        editor.putString("FacebookAccessToken", this.accessToken);
                        editor.putLong("FacebookExpireAt", this.accessTokenExpireAt);
                        // Clears a previous sign-out so the stored token is used for automatic
                        // reconnects until it expires.
                        editor.putBoolean("SignOut", signedOut);
                        editor.commit();
                    }
                    break;

                case DEVICE:
                case EVROREN:
                default:
                    break;
            }

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }

        makeAvailable();
        evroren.signIn();
    }

    /**
     * Check whether the user was authenticated in through the specific authentication authority.
     *
     * @param authenticationAuthority the evroren authentication authority.
     * @return true when the user has an access token that has not expired.
     */
    public boolean isAuthenticatedIn(AuthenticationAuthority authenticationAuthority) {

        if (!isStarted()) {

            return false;
        }

        // Reads accessToken and accessTokenExpireAt without the monitor.
        switch (authenticationAuthority) {
            case FACEBOOK:
                // Strictly later than now; a token expiring at this exact millisecond counts as
                // expired.
                return accessToken != null && accessTokenExpireAt > System.currentTimeMillis();

            case EVROREN:
            case DEVICE:
            default:

                return false;
        }
    }

    /**
     * Authenticate in through the specific authentication authority.
     *
     * @param authenticationAuthority the evroren authentication authority.
     * @param accessToken the access token obtained with the social network.
     * @param expiredIn the delay in seconds before the access token expires.
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    @SneakyThrows
    public void authenticateIn(AuthenticationAuthority authenticationAuthority, String accessToken, long expiredIn) {

        if (!isStarted()) {

            return;
        }

        try {
            switch (authenticationAuthority) {
                case FACEBOOK:
                    // Stores a new token without logging in and without persisting it; onConnect
                    // uses it only if the authority is already FACEBOOK.
                    facebookSession.setAccessToken(accessToken, expiredIn);

                    synchronized (this) {
                        this.accessToken = accessToken;
                        this.accessTokenExpireAt = System.currentTimeMillis() + expiredIn * 1000L;
                    }
                    break;

                case DEVICE:
                case EVROREN:
                default:
                    // Other authorities return without storing anything.
                    return;
            }

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    /**
     * Initiates a sign-out operation from the evroren service.
     */
    @Override
    public void signOut() {

        if (!isStarted()) {

            return;
        }

        synchronized (this) {
            // Only the flag is persisted; stored credentials stay, so a later signIn or a FACEBOOK
            // re-login can reuse them.
            signedOut = true;
            // Set directly instead of through setPresence, so no unavailable packet is sent from
            // here.
            presence = Presence.OFFLINE;


            SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("SignOut", signedOut);
            editor.commit();
        }

        // Called outside the monitor, after the flag is saved.
        evroren.signOut();
    }

    /**
     * Create a new user's account on the account service by using the given account credentials.
     *
     * @param username the username of the new user.
     * @param password the password of the new user.
     * @param attributes the list of account attributes.
     */
    public void signUp(String username, String password, Map<AccountAttribute, String> attributes) throws EvrorenException {

        if (!isStarted()) {

            return;
        }

        // A null attribute map is allowed and sends an empty field map.
        Map<String, String> fields = new HashMap<>();
        if (attributes != null) {
            for (AccountAttribute name : attributes.keySet()) {

                fields.put(AccountAttribute.toString(name), attributes.get(name));
            }
        }

        try {
            // Creates the account without logging in; the caller must call signIn afterwards.
            connection.getAccountManager().createAccount(evroren.getFullUsername(username), password, fields);

        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    /**
     * Delete the user's account.
     *
     * @throws EvrorenException If there was a serious problem when contacting the evroren server.
     */
    public void deleteAccount() throws EvrorenException {

        if (!isStarted()) {

            return;
        }

        try {
            // The account is deleted first; if that throws, signOut is not reached and the
            // signed-out flag stays unchanged.
            connection.getAccountManager().deleteAccount();
            signOut();

        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    /**
     * Send a password reset request for the given username.
     *
     * @param username the username of the account.
     */
    public void forgetPassword(String username) throws EvrorenException {

        // Unlike the other server calls, this does not check isStarted and sends the request
        // whatever the sign-in state.
        try {
            connection.sendPacket(new PasswordResetRequest(username));

        } catch (Exception exception) {
            throw new EvrorenException(exception);
        }
    }

    //
    // Local Methods
    //

    /**
     * Set the user's busy state to indicate we are busy with something.
     * @param busy whether the user is busy or not.
     */
    public void setBusy(boolean busy) {

        // Does not check isStarted; sendPresence only sends while signed in, but the flag changes
        // either way.
        this.busy = busy;
        sendPresence();
    }

    //
    // Private Methods
    //

    /**
     * Update our presence status.
     */
    private void makeAvailable() {

        // Only OFFLINE is lifted, so a presence the user chose, such as DND, is kept.
        if (presence == Presence.OFFLINE) {
            presence = Presence.AVAILABLE;
        }
    }

    /**
     * Send the presence packet to the server.
     */
    private void sendPresence() {

        // Starts as type available; only OFFLINE switches it to unavailable below.
        org.jivesoftware.smack.packet.Presence presencePacket =
                new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available);
        // BUSY maps to away mode, the same mode used below whenever busy is set.
        switch (presence) {
            case AVAILABLE:
                presencePacket.setMode(org.jivesoftware.smack.packet.Presence.Mode.available);
                break;

            case DND:
                presencePacket.setMode(org.jivesoftware.smack.packet.Presence.Mode.dnd);
                break;

            case OFFLINE:
                presencePacket.setType(org.jivesoftware.smack.packet.Presence.Type.unavailable);
                break;

            case BUSY:
                presencePacket.setMode(org.jivesoftware.smack.packet.Presence.Mode.away);
                break;

        }

        // busy overrides the mode: for example, presence DND with busy true is sent as away. With
        // OFFLINE the packet stays unavailable but also carries away mode.
        if (busy) {
            presencePacket.setMode(org.jivesoftware.smack.packet.Presence.Mode.away);
        }

        // When not signed in nothing is sent, although callers have already changed the presence
        // field.
        if (isSignIn()) {

            connection.sendPacket(presencePacket);
        }
    }

    /**
     * Test whether the user still has the default avatar.
     *
     * @return true if we have the default avatar.
     */
    private boolean isDefaultAvatar() {
        // Read under the monitor because getAvatar and setAvatar change the flag while holding it.
        synchronized (this) {
            return defaultAvatar;
        }
    }

    /**
     * Save the password into the preferences if the password must be saved.
     *
     * @param password the password to save.
     */
    private void savePassword(String password) {
        synchronized (this) {
            // Only EVROREN keeps a password; for other authorities the new password is neither
            // stored in memory nor saved.
            if (authenticationAuthority != AuthenticationAuthority.EVROREN) {
                return;
            }

            this.password = password;
            // When the password is not remembered, it changes only in memory and the saved value,
            // which signIn left null, is not touched.
            if (rememberPassword) {
                SharedPreferences sharedPreferences = evroren.getSharedPreferences("AccountService", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("EvrorenPassword", password);
                editor.commit();
            }
        }
    }
}
