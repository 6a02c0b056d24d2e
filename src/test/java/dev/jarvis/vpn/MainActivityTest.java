/*
 * A Robolectric test that opens MainActivity with a subscription link to the stub host. It checks
 * the whole start path: the code is stored, nodes are shown with their status, self-test progress
 * appears, and the installer is opened for the update package's content URI. It reads the screen
 * text that Host.watch copies into a byte stream.
 */
package dev.jarvis.vpn;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithSubscriptionLinkShowsNodesSelfTestAndUpdate() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication(), Host.DOWN);
        // Install permission is granted so that the update path reaches the installer screen
        // rather than the settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Host.SERVER + "/sub/demo"));
        MainActivity act = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        Host.watch(act, new PrintStream(screen, true, "UTF-8"));

        String shown = screen.toString("UTF-8");
        assertEquals("demo", new Prefs(act).code());
        assertTrue(shown, shown.contains("  node-vless · онлайн "));
        assertTrue(shown, shown.contains("самопроверка: ядро работает"));
        assertTrue(shown, shown.contains("[система] открыт экран: android.intent.action.VIEW content://dev.jarvis.vpn.apk/"));
    }
}
