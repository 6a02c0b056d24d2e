/*
 * Tests Updater.update on a Robolectric activity against the stub host. A good download is
 * verified and handed to the installer through ApkProvider, missing install permission opens the
 * settings screen, and a wrong hash, a missing hash or a 404 are refused with the file deleted. A
 * second update started while one runs is ignored. stand() fetches the version answer once, so
 * each test uses the stub's real URL and hash.
 */
package dev.jarvis.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    private Activity act;
    private Context ctx;
    private JSONObject version;

    @Before
    public void stand() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        ctx = act.getApplicationContext();
        Host.prepare(ctx, Host.DOWN);
        new Prefs(ctx).setServer(Host.SERVER);
        version = Reporter.checkVersion(ctx);
    }

    /** Запускает обновление и ждёт, пока оно кончится; возвращает строки прогресса. */
    private List<String> update(String url, String sha) throws Exception {
        // A copy-on-write list tolerates adds from any thread while the test reads it.
        List<String> lines = new CopyOnWriteArrayList<>();
        Updater.update(act, url, sha, "0.2", lines::add);
        finish();
        return lines;
    }

    private static void finish() throws Exception {
        // Up to 300 rounds of 50 ms, about 15 seconds. Idling the main looper runs tasks posted to
        // the UI thread, which under Robolectric wait until the test thread idles it.
        for (int i = 0; i < 300 && Updater.isBusy(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(Updater.isBusy());
    }

    @Test
    public void updateDownloadsChecksAndOpensTheInstaller() throws Exception {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        List<String> lines = update(version.getString("url"), version.getString("sha256"));

        assertTrue(lines.toString(), lines.contains("скачиваю обновление: 100%"));
        assertEquals("скачано, открываю установщик…", lines.get(lines.size() - 1));
        // The version passed to update must be recorded as pending before the installer opens.
        assertEquals("0.2", ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pending_update", ""));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(ApkProvider.uri(), i.getData());
        assertEquals("application/vnd.android.package-archive", ctx.getContentResolver().getType(i.getData()));
        // Reading through the content resolver checks that ApkProvider serves exactly the bytes of
        // the stub's package.
        try (InputStream in = ctx.getContentResolver().openInputStream(i.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/app.apk")), in.readAllBytes());
        }
    }

    @Test
    public void withoutInstallPermissionOpensTheSettingsScreen() throws Exception {
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        List<String> lines = update(version.getString("url"), version.getString("sha256"));
        assertTrue(lines.get(lines.size() - 1).startsWith("разреши установку"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(act).getNextStartedActivity().getAction());
    }

    @Test
    public void badDownloadsAreRefusedAndDeleted() throws Exception {
        String url = version.getString("url");
        // The hash differs only in its first two hex digits, so the downloaded file must be
        // rejected and deleted.
        List<String> lines = update(url, "00" + version.getString("sha256").substring(2));
        assertEquals("файл обновления скачался битым (сверка sha256 не сошлась)", lines.get(lines.size() - 1));
        assertFalse(ApkProvider.file(ctx).exists());

        lines = update(url, "");
        assertTrue(lines.get(lines.size() - 1).startsWith("сервер не прислал sha256"));
        assertFalse(ApkProvider.file(ctx).exists());

        // A URL that the stub answers with 404 must fail before any file is kept.
        lines = update(Host.SERVER + "/sub/no-such-code", version.getString("sha256"));
        assertEquals("сервер вернул 404 вместо обновления", lines.get(lines.size() - 1));
        // None of the three failures may open an activity.
        assertEquals(null, shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void secondUpdateWhileOneRunsDoesNothing() throws Exception {
        List<String> second = new CopyOnWriteArrayList<>();
        Updater.update(act, version.getString("url"), version.getString("sha256"), "0.2", line -> { });
        // Called while the first update is busy, this one must add no progress lines at all.
        Updater.update(act, version.getString("url"), version.getString("sha256"), "0.2", second::add);
        finish();
        assertTrue(second.toString(), second.isEmpty());
    }
}
