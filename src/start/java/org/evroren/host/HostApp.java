/*
 * Supplies what an embedding app would supply: fixed ids and an API key, a signing certificate on
 * its package, and a default configuration. bind edits the Robolectric package info, creates the
 * real service and swaps its base context for one that prefixes storage names. It then returns the
 * engine through its local binder. configuration builds the object that callers pass to configure,
 * and callers register the same ids and key on the server, so both sides agree.
 */
package org.evroren.host;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;

import java.io.File;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.Evroren;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: what an app that embeds the engine provides (its package
 * signature, its API key in the application meta-data, its configuration), and the start and bind
 * of the real EvrorenImpl.
 */
public final class HostApp {

    /**
     * bind writes this key into the application meta-data, and callers register the same constant
     * on the server.
     */
    public static final String API_KEY = "host-api-key";
    public static final String APPLICATION_ID = "host-application";
    public static final String SERVICE_ID = "host-service";

    /** The certificate that signs the host app (DER, base64). */
    private static final String SIGNING_CERTIFICATE =
            "MIIC3DCCAcSgAwIBAgIJAKnmnAXldX85MA0GCSqGSIb3DQEBCwUAMBsxGTAXBgNVBAMTEEV2cm9yZW4gaG9zdCBh"
            + "cHAwIBcNMjYxMjE1MTgxMTA0WhgPMjEyNjExMjExODExMDRaMBsxGTAXBgNVBAMTEEV2cm9yZW4gaG9zdCBhcHAw"
            + "ggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCOKJFNvdWTMX8GWAHFSUdpejmclpwVHq2eTPzYqdS/ZV5D"
            + "4nbV9DayoO4JyzKnBjTgXmL4CLJWbBxx01un2/wYeLfGYSg4FEAH7QTTL0tCXbu1+rBk65A6k13WqkiioNgwjsCO"
            + "iXX5736iK4HO6FMPJGD+JILmPHiMzWedKayuf4Vr31kot4e2WhJK8JTjGfyyxCBYbYwZlOVqh+2ExjeSAa4gJ4dN"
            + "FYLphXzedG3rSdeD8venkfs4M1f2rtjNVezcH5b4CUldqF2byZK88zKJ/McYP4BOFkh9JnZfdXcfpYCB2UM8iLuM"
            + "Qlp3XiWms8tJlTKo9aNkDtzceq+JeLnxAgMBAAGjITAfMB0GA1UdDgQWBBRNM1bFZk6uKfwG1tEcREKuA8ICyzAN"
            + "BgkqhkiG9w0BAQsFAAOCAQEAINAsCQ+l/BofsWvgx0Jpas9/Tngr6k5Yr0nYvLSvXRYSUOMhi1dB/7buQHsj+dZM"
            + "v8OxvqLx59ZbmGMvwzfcqfxPcclEKjA4hohcvkAP11GuG2olS0y88uEaW/PND9/cuKLcza52fZP3GU+XyKB21/6O"
            + "k6+yO30stencQdCAVzTOjm6r3kzDVDvEGTYrdienpzRKP4Qf0K6YAH9aIC78uHCJgoftBSQYeMie3mjUc0BVuU9q"
            + "qRRRRVA1CFiYcdreUfFQGd59qhBZ6qhUV6lzvaoU+KKtddmVxxubgpKz66wtHMQL7J7kiaSuPJqwZQNi+mEMyicn"
            + "fw8bMht2D1FIaw==";

    private HostApp() {
    }

    /**
     * Creates and binds a real EvrorenImpl. Its preferences and database carry the given name, so
     * that several engines can run in one process.
     */
    public static EvrorenImpl bind(String name) {
        Application application = RuntimeEnvironment.getApplication();
        // Edits the package info held by the shadow package manager in place, so later package
        // lookups return these signatures and meta-data.
        PackageInfo packageInfo = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        packageInfo.signatures = new Signature[] { new Signature(Base64.decode(SIGNING_CERTIFICATE, Base64.DEFAULT)) };
        // A fresh Bundle replaces any earlier meta-data, so the API key entry is the only one
        // present.
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("org.evroren.device.android.evroren.API_KEY", API_KEY);

        // create() runs the service's onCreate under Robolectric before the instance is returned.
        EvrorenImpl service = Robolectric.buildService(EvrorenImpl.class).create().get();
        // Replaces the wrapper's private base context by reflection, after create, so preference
        // and database names get the name prefix; engines bound with different names therefore
        // never share files.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new NamedContext(service.getBaseContext(), name));
        // The binder returned by onBind is cast to the engine's LocalBinder, which yields the
        // engine that the caller configures.
        return ((EvrorenImpl.LocalBinder) service.onBind(new Intent(application, EvrorenImpl.class))).getService();
    }

    /**
     * The default configuration, with the host's ids, an anonymous avatar and the given sign-in.
     */
    public static Evroren.EvrorenConfiguration configuration(AccountService.AuthenticationAuthority authenticationAuthority) {
        Evroren.EvrorenConfiguration configuration = new Evroren.EvrorenConfiguration();
        configuration.applicationId = APPLICATION_ID;
        configuration.serviceId = SERVICE_ID;
        // The account entry of baseServiceConfigurations is found by the ACCOUNT_SERVICE_ID
        // ordinal and cast to its concrete type; the default configuration must already fill that
        // slot, or the next line fails.
        AccountService.AccountServiceConfiguration account = (AccountService.AccountServiceConfiguration)
                configuration.baseServiceConfigurations[BaseService.BaseServiceId.ACCOUNT_SERVICE_ID.ordinal()];
        // A 1x1 gray ARGB_8888 bitmap serves as the anonymous avatar.
        account.anonymousAvatar = Bitmap.createBitmap(new int[] { Color.GRAY }, 1, 1, Bitmap.Config.ARGB_8888);
        account.defaultAuthenticationAuthority = authenticationAuthority;
        return configuration;
    }

    /**
     * Gives an engine its own preferences and database.
     */
    private static class NamedContext extends ContextWrapper {

        /**
         * Prefix for every preference and database name this context resolves.
         */
        private final String name;

        NamedContext(Context base, String name) {
            super(base);
            this.name = name;
        }

        @Override
        public SharedPreferences getSharedPreferences(String preferences, int mode) {
            // With name "start", a request for preferences "x" opens "start-x".
            return super.getSharedPreferences(name + "-" + preferences, mode);
        }

        @Override
        public File getDatabasePath(String database) {
            // The database "evroren.db" of an engine named "sign-out" resolves to
            // "sign-out-evroren.db" in the databases directory.
            return super.getDatabasePath(name + "-" + database);
        }

        @Override
        public boolean deleteDatabase(String database) {
            // Uses the same prefix as getDatabasePath, so a delete removes the file this engine
            // created and not an unprefixed one.
            return super.deleteDatabase(name + "-" + database);
        }
    }
}
