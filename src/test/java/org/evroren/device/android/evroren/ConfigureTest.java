package org.evroren.device.android.evroren;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.Arrays;
import java.util.HashSet;

import org.evroren.host.HostApp;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigureTest extends EngineTest {

    public static class RestartActivity extends Activity {
    }

    @Test
    public void validConfigurationEnablesEveryService() {
        EvrorenImpl engine = engine("valid", HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE));

        assertTrue(engine.isConfigured());
        assertEquals(new HashSet<Object>(Arrays.asList(BaseService.BaseServiceId.values())), engine.getServiceVersions().keySet());
    }

    @Test
    public void missingApplicationIdIsRefused() {
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
        configuration.applicationId = null;

        assertFalse(HostApp.bind("no-application").configure(configuration));
    }

    @Test
    public void restartHandlerApiKeyAndSignatureRules() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
            configuration.isRestartable = true;
            configuration.restartHandler = Object.class;
            assertFalse("a restart handler that is no Activity", HostApp.bind("restart-object").configure(configuration));
            configuration.restartHandler = RestartActivity.class;
            engine("restart-activity", configuration);
        } finally {
            // The restartable engine's crash handler would exit the test JVM.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        EvrorenImpl engine = HostApp.bind("no-api-key");
        packageInfo().applicationInfo.metaData.clear();
        assertFalse("no API key", engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));

        engine = HostApp.bind("no-signature");
        packageInfo().signatures = null;
        assertFalse("no signature", engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));
    }

    private static PackageInfo packageInfo() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
    }
}
