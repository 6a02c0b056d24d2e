/*
 * Downloads an APK on a background thread, hashing it as it is written, compares that hash with
 * the sha passed in, and hands the file to the system installer through ApkProvider. The busy flag
 * stops a second update() while one runs. Each return path clears it, and on the success path it
 * is cleared inside the UI-thread callback. Progress text goes through stage(), which skips a null
 * listener, swallows its exceptions, and is called from both threads.
 */
package dev.jarvis.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Авто-обновление приложения: качаем APK, сверяем sha256 с сервером,
 *  отдаём системному установщику через ApkProvider.
 *  Крах обновления не должен уронить приложение — всё в try/catch. */
public final class Updater {

    /**
     * volatile because it is written on the worker and UI threads and read through isBusy().
     */
    private static volatile boolean busy = false;

    /** Идёт ли сейчас обновление. */
    public static boolean isBusy() { return busy; }

    public interface Progress { void onStage(String line); }

    public static void update(final Activity act, final String url, final String sha,
                              final String version, final Progress progress) {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            try {
                stage(progress, "скачиваю обновление " + version + "…");
                File out = ApkProvider.file(act.getApplicationContext());
                // предыдущий файл мог остаться — начинаем с чистого.
                if (out.exists() && !out.delete()) {
                    stage(progress, "не могу заменить старый файл обновления");
                    busy = false;
                    return;
                }
                // download() returns the lowercase hex SHA-256 of the bytes written, or null after
                // reporting why.
                String got = download(url, out, progress);
                if (got == null) {  // download сам сообщил причину
                    busy = false;
                    return;
                }
                // Без sha256 от сервера непроверяемый файл не ставим.
                if (sha == null || sha.length() < 32) {
                    out.delete();
                    stage(progress, "сервер не прислал sha256 — обновление отменено (защита от подмены)");
                    busy = false;
                    return;
                }
                if (!got.equalsIgnoreCase(sha)) {
                    out.delete();
                    stage(progress, "файл обновления скачался битым (сверка sha256 не сошлась)");
                    busy = false;
                    return;
                }
                stage(progress, "скачано, открываю установщик…");
                // запоминаем версию, к которой обновляемся
                try { new Prefs(act.getApplicationContext()).setPendingUpdate(version); }
                catch (Exception ignored) {}
                // Checked on the worker thread and captured as final for the UI-thread lambda.
                final boolean allowed = canInstall(act);
                act.runOnUiThread(() -> {
                    if (allowed) launchInstaller(act);
                    else {
                        // нет разрешения на установку — ведём в настройки
                        try {
                            stage(progress, "разреши установку из этого приложения и нажми «Обновить» ещё раз");
                            // Opens this package's unknown-sources settings screen; nothing
                            // retries afterwards, so the user has to start the update again.
                            act.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                Uri.parse("package:" + act.getPackageName())));
                        } catch (Exception e) {
                            // экран настроек не открылся — подсказываем текстом
                            stage(progress, "разреши установку в настройках: «Установка неизвестных приложений»");
                        }
                    }
                    // Cleared only after the UI work, so another update() can't start while the
                    // installer or settings screen is being opened.
                    busy = false;
                });
            } catch (Exception e) {
                busy = false;
                stage(progress, "обновление не удалось: " + e);
            }
        }, "apk-update").start();
    }

    /** Запускает установщик на готовом apk. */
    public static void launchInstaller(Activity act) {
        // The VIEW intent with the APK MIME type is tried first, then ACTION_INSTALL_PACKAGE on
        // the same content URI, and a toast reports when both fail. The read grant lets the
        // installer open the provider's file.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(ApkProvider.uri(), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(i);
        } catch (Exception e) {
            try {
                act.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE, ApkProvider.uri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception e2) { toast(act, "не смог открыть установщик: " + e2); }
        }
    }

    public static boolean canInstall(Activity act) {
        try {
            // Any exception from the check yields true, so the installer is tried directly.
            return act.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) { return true; }   // не смогли проверить — пробуем как есть
    }

    private static void toast(Activity act, String msg) {
        try { Toast.makeText(act, msg, Toast.LENGTH_LONG).show(); } catch (Exception ignored) {}
    }

    private static void stage(Progress p, String line) { if (p != null) { try { p.onStage(line); } catch (Exception ignored) {} } }

    /** Качает в файл, шлёт прогресс с шагом 5%. Возвращает sha256 или null (и пишет причину). */
    private static String download(String url, File out, Progress progress) {
        HttpURLConnection c = null;
        InputStream in = null; FileOutputStream fos = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "kach-vpn-updater");
            int code = c.getResponseCode();
            if (code != 200) { stage(progress, "сервер вернул " + code + " вместо обновления"); return null; }
            // A length of -1 (unknown) disables the percentage lines; the download itself
            // continues.
            long total = c.getContentLengthLong();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            in = c.getInputStream(); fos = new FileOutputStream(out);
            // lastPct starts at -5, so the first chunk always reports. After that a line goes out
            // each time progress rises 5 points or more; with a total of 1,000,000 and full 64 KiB
            // reads, reports come at 6, 13, 19, 26%.
            byte[] buf = new byte[65536]; long read = 0; int n; int lastPct = -5;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                md.update(buf, 0, n);
                read += n;
                if (total > 0) {
                    int pct = (int) (read * 100 / total);
                    if (pct >= lastPct + 5) { lastPct = pct; stage(progress, "скачиваю обновление: " + pct + "%"); }
                }
            }
            fos.flush();
            // The digest covers exactly the bytes written; the streams and the connection are
            // closed in the finally block on every outcome.
            return hex(md.digest());
        } catch (Exception e) { stage(progress, "скачивание оборвалось: " + e); try { if (out.exists()) out.delete(); } catch (Exception ignored) {} return null; }
        finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so 10 gives "0a".
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }
}
