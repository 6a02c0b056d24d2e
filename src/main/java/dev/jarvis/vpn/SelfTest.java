/*
 * Runs a one-off check of a node on a background thread. It starts the core with only its local
 * SOCKS proxy, probes api.telegram.org:443 through it, then stops the core. The result goes out
 * through Reporter.sendAsync. Progress text is passed to the Watch callback on the worker thread.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Фоновая самопроверка узла: ядро запускается только с SOCKS, и проверяется,
 * проходит ли через узел трафик до API Telegram. Результат уходит в отчёт.
 */
public final class SelfTest {

    private static final String TAG = "SelfTest";

    public interface Watch {
        void progress(String status);
    }

    /** Проверяет один узел из списка в отдельном потоке. */
    public static void runAsync(final Context ctx, final List<Node> nodes, final Watch watch) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> run(app, nodes, watch), "selftest").start();
    }

    private static void run(Context ctx, List<Node> nodes, Watch watch) {
        // Returns before the try block, so an already running core is left untouched.
        if (CoreRunner.alive()) {
            report(ctx, "", false, "самопроверка пропущена: VPN уже подключён");
            watch.progress("самопроверка пропущена (VPN включён)");
            return;
        }
        // первый узел с tgOk, иначе первый в списке
        Node top = null;
        for (Node nd : nodes) {
            if (nd.tgOk) { top = nd; break; }
        }
        // Example: nodes [A, B with tgOk, C] picks B; if no node is flagged, A is picked.
        if (top == null && !nodes.isEmpty()) top = nodes.get(0);
        // With an empty list, only a report is sent and no progress message.
        if (top == null) {
            report(ctx, "", false, "нет узлов");
            return;
        }
        watch.progress("самопроверка: " + top.name);
        String name = top.name;

        try {
            CoreRunner.startSocksOnly(ctx, top);
            // Gives the core a 1.5 s head start. Up to three probes follow, with 1.5 s after each
            // failure: about 6 s of waiting at worst, plus probe timeouts.
            Thread.sleep(1500);
            boolean alive = false;
            // до 3 попыток с паузой 1.5 с
            for (int i = 0; i < 3; i++) {
                // A probe succeeds as soon as any response byte arrives through the local SOCKS
                // tunnel.
                alive = SocksCheck.alive("api.telegram.org", 443, "/");
                if (alive) break;
                Thread.sleep(1500);
            }
            String msg = alive ? "трафик через узел идёт"
                : "ядро не пропустило трафик: " + CoreRunner.lastError();
            Log.i(TAG, "самопроверка " + name + ": " + (alive ? "ОК" : "провал"));
            report(ctx, name, alive, msg);
            watch.progress("самопроверка: " + (alive ? "ядро работает" : "провал — " + msg));
        } catch (Exception e) {
            Log.e(TAG, "самопроверка не удалась", e);
            report(ctx, name, false, e.toString());
            watch.progress("самопроверка: ошибка — " + e);
        } finally {
            // Also runs if startSocksOnly threw.
            CoreRunner.stop(); // останавливаем временное ядро
        }
    }

    private static void report(Context ctx, String node, boolean alive, String error) {
        // Sends the error text only on failure; a success report carries an empty error.
        Reporter.sendAsync(ctx, node,
            alive ? "самопроверка: ок" : "самопроверка: провал",
            alive ? "" : error);
    }
}
