/*
 * Checks which configurations configure() accepts and which it refuses, each on a fresh engine
 * from HostApp.bind. A valid DEVICE configuration must bring up every base service and still let
 * crashes reach the uncaught-exception handler that was in place before. The refusals cover a null
 * application id, a chat service enabled with no activity, a restart handler that is not an
 * Activity, missing API key metadata and missing signatures. Tests that touch the process-wide
 * default handler put the old one back in finally, so later tests keep the runner's handler.
 */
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfigureTest extends EngineTest {

    /**
     * An Activity subclass, which the restart-handler check accepts where it refuses Object.class.
     */
    public static class RestartActivity extends Activity {
    }

    @Test
    public void validConfigurationEnablesEveryService() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] crashes = new Throwable[1];
        // Installed before configure so the test can tell whether crashes still reach this handler
        // afterwards.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable exception) {
                crashes[0] = exception;
            }
        });
        try {
            EvrorenImpl engine = engine("valid", HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE));

            assertTrue(engine.isConfigured());
            // getServiceVersions must have a key for every BaseServiceId, so a service left out of
            // configure fails here.
            assertEquals(new HashSet<Object>(Arrays.asList(BaseService.BaseServiceId.values())), engine.getServiceVersions().keySet());

            RuntimeException crash = new RuntimeException("crash");
            // Calls whatever default handler configure left behind; the crash must arrive at the
            // recorder, either directly or passed on by a handler configure put in place.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame("the handler in place before configure takes a crash", crash, crashes[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void missingApplicationIdIsRefused() {
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
        configuration.applicationId = null;

        // HostApp.bind gives an engine that is not yet configured, and configure reports the
        // refusal as false.
        assertFalse(HostApp.bind("no-application").configure(configuration));
    }

    @Test
    public void enabledChatWithoutNotificationIsRefused() {
        Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
        ChatService.ChatServiceConfiguration chat = (ChatService.ChatServiceConfiguration)
                configuration.baseServiceConfigurations[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()];
        chat.serviceOn = true;
        // serviceOn and enabled with no activityClass, title or icon; the chat test in
        // ServicesTest sets those for a configuration that is accepted.
        chat.enabled = true;

        assertFalse(HostApp.bind("chat-without-activity").configure(configuration));
    }

    @Test
    public void restartHandlerApiKeyAndSignatureRules() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Evroren.EvrorenConfiguration configuration = HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE);
            configuration.isRestartable = true;
            configuration.restartHandler = Object.class;
            // The same configuration object is reused; only restartHandler changes between the
            // refused attempt and the accepted one.
            assertFalse("a restart handler that is no Activity", HostApp.bind("restart-object").configure(configuration));
            configuration.restartHandler = RestartActivity.class;
            // engine() asserts that configure returns true and registers the engine to be stopped
            // after the test.
            engine("restart-activity", configuration);
        } finally {
            // The restartable engine's crash handler would exit the test JVM.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        EvrorenImpl engine = HostApp.bind("no-api-key");
        // Clears the application metadata on the package info the package manager hands out, so
        // configure of this bound engine finds no API key.
        packageInfo().applicationInfo.metaData.clear();
        assertFalse("no API key", engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));

        engine = HostApp.bind("no-signature");
        packageInfo().signatures = null;
        assertFalse("no signature", engine.configure(HostApp.configuration(AccountService.AuthenticationAuthority.DEVICE)));
    }

    private static PackageInfo packageInfo() {
        // Robolectric's mutable package info for this application's package; changes made to it
        // are what the engine reads through the package manager.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
    }
}
