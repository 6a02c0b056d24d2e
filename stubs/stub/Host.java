package stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import dev.jarvis.vpn.CoreRunner;
import dev.jarvis.vpn.Servers;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * СТЕНД вместо Android-хоста: делает то, что на телефоне делают система и установщик.
 * Поднимает стенд сервера (StubServer на 127.0.0.1:18080, данные — копия stubs/data во временной папке)
 * и стенд узла (v2ray из Debian с stubs/node.json), кладёт v2ray как libxray.so в nativeLibraryDir,
 * направляет запасные адреса Servers на эту машину. Общий для тестов и запуска (Launcher).
 */
public final class Host {

    public static final String SERVER = "http://127.0.0.1:18080";
    /** Адрес, где никто не слушает. */
    public static final String DOWN = "http://127.0.0.1:1";

    /** Потоки, которые заводит код приложения: пока жив хоть один, работа не кончилась. */
    private static final List<String> WORKERS = Arrays.asList(
        "start", "selftest", "apk-update", "report", "report-queue", "diag-report", "feedback");

    private static File data;

    private Host() {}

    /** Стенды, ядро в nativeLibraryDir приложения ctx, запасные адреса Servers — на fallback. */
    public static void prepare(Context ctx, String fallback) throws Exception {
        start();
        fallbacks(fallback);
        installCore(ctx);
    }

    /** Стенды сервера и узла, один раз на процесс. Возвращает папку данных сервера. */
    private static synchronized File start() throws Exception {
        if (data != null) return data;
        File dir = Files.createTempDirectory("jarvis-stub").toFile();
        for (File f : new File("stubs/data").listFiles()) Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        new StubServer(18080, dir);
        Process node = new ProcessBuilder("v2ray", "-c", "stubs/node.json")
            .redirectErrorStream(true).redirectOutput(new File(dir, "node.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { CoreRunner.stop(); node.destroy(); }));
        for (int i = 0; i < 100 && !listening(18444); i++) Thread.sleep(100);
        data = dir;
        return dir;
    }

    /** Все запасные адреса Servers — на addr (на этой машине). */
    public static void fallbacks(String addr) throws Exception {
        Field f = Servers.class.getDeclaredField("FALLBACKS");
        f.setAccessible(true);
        Arrays.fill((String[]) f.get(null), addr);
    }

    /** Часть установщика: бинарник ядра (здесь — v2ray) как libxray.so в nativeLibraryDir. */
    private static void installCore(Context ctx) throws Exception {
        File lib = new File(start(), "lib");
        File so = new File(lib, "libxray.so");
        if (lib.mkdirs()) Files.createSymbolicLink(so.toPath(), Paths.get("/usr/bin/v2ray"));
        ctx.getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    /** Ссылки подписки code из данных стенда сервера. */
    public static String links(String code) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/data", code + ".txt")), StandardCharsets.UTF_8);
    }

    /** Ждёт до 30 с строку, содержащую needle, в файле стенда сервера (reports.jsonl, feedback.jsonl). */
    public static String await(String file, String needle) throws Exception {
        File f = new File(start(), file);
        for (int i = 0; i < 300; i++) {
            if (f.exists()) {
                for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) if (l.contains(needle)) return l;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("не пришло в " + file + ": " + needle);
    }

    /** Печатает, что показывает экран и какие экраны открывает система, пока работа не кончится. */
    public static void watch(Activity act, PrintStream out) throws Exception {
        TextView screen = act.findViewById(android.R.id.text1);
        int shown = 0;
        for (int i = 0; i < 1200; i++) {
            boolean working = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> WORKERS.contains(t.getName()));
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen.getText().toString();
            out.print(now.substring(shown));
            shown = now.length();
            for (Intent in; (in = shadowOf(act).getNextStartedActivity()) != null; ) {
                out.println("[система] открыт экран: " + in.getAction() + " " + in.getData());
            }
            if (!working) return;
            Thread.sleep(100);
        }
        out.println("[система] работа не кончилась за 2 минуты");
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) { return false; }
    }
}
