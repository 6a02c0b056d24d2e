/*
 * Sends status, diagnostic and feedback reports as JSON POSTs to a report server, and fetches
 * version info from it. Each send runs on its own background thread; checkVersion is the exception
 * and blocks its caller. payload builds a report body from Prefs, the package version, the network
 * type, the operator and the tail of xray.log. postWithFallback walks Servers.candidates and, for
 * each address, tries tunnelProxy before a direct connection. A failed report is kept as one JSON
 * line in reports-queue.jsonl in the app files dir, and flushQueueAsync resends it later. Queue
 * access is serialized on the Reporter class lock, which the static synchronized queue methods and
 * the merge block in flushQueueAsync share.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Отчёты серверу.
 *
 *  - sendAsync не кидает исключений и не блокирует вызывающий поток;
 *  - при неудачной отправке отчёт кладётся в локальную очередь и досылается
 *    при следующем flushQueueAsync;
 *  - callback Done, если задан, вызывается и при успехе, и при ошибке.
 */
public final class Reporter {

    private static final String TAG = "Reporter";
    private static final String QUEUE_FILE = "reports-queue.jsonl";
    /**
     * Cap on queued reports: queueAdd drops the oldest entries beyond it, so a 31st failed report
     * pushes out the first one.
     */
    private static final int QUEUE_MAX = 30;

    /** Результат отправки; message — пусто при успехе, иначе краткое описание ошибки. */
    public interface Done {
        /**
         * Called on the worker thread, not the caller's thread; any exception it throws is
         * swallowed.
         */
        void done(boolean ok, String message);
    }

    // --- обычные отчёты (узел / статус / ошибка) ---

    public static void sendAsync(final Context ctx, final String node,
                                 final String status, final String error) {
        // Runs without a callback; a failed send still ends up in the queue.
        sendAsync(ctx, node, status, error, null);
    }

    public static void sendAsync(final Context ctx, final String node,
                                 final String status, final String error,
                                 final Done done) {
        // The application context is captured so the background thread holds no Activity
        // reference.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            boolean ok;
            String msg;
            try {
                // A failure while building the payload and a failure at every server both end in
                // the catch, so the thread never throws.
                ok = postWithFallback(app, payload(app, node, status, error).toString());
                msg = "";
            } catch (Exception e) {
                ok = false;
                // Falls back to toString for exceptions without a message. The body is then
                // rebuilt for the queue; payloadQuiet yields an empty string if that fails, and
                // queueAdd ignores empty strings.
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
                // сохраняем в очередь для досылки
                queueAdd(app, payloadQuiet(app, node, status, error));
            }
            if (done != null) {
                try { done.done(ok, msg); } catch (Exception ignored) { }
            }
        }, "report").start();
    }

    /** Отчёт диагностики с произвольным текстом. */
    public static void sendDiagnostics(final Context ctx, final String text) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                // Uses an empty node and a fixed diagnostics status; the free text travels in the
                // error field.
                postWithFallback(app, payload(app, "", "диагностика", text).toString());
            } catch (Exception e) {
                Log.w(TAG, "диагностика не ушла: " + e);
                queueAdd(app, payloadQuiet(app, "", "диагностика", text));
            }
        }, "diag-report").start();
    }

    /** Досылает накопленные в очереди отчёты; неотправленные остаются в очереди. */
    public static void flushQueueAsync(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // The queue snapshot is taken outside the lock, so slow network sends do not block
            // queueAdd on other threads.
            List<String> queue = queueRead(app);
            if (queue.isEmpty()) return;
            List<String> left = new ArrayList<>();
            int sent = 0;
            for (String body : queue) {
                try {
                    // A false return and an exception both keep the body for a later flush.
                    if (postWithFallback(app, body)) sent++;
                    else left.add(body);
                } catch (Exception e) {
                    left.add(body);
                }
            }
            // Uses the same lock as the static synchronized queue methods, so no queueAdd can slip
            // in between rereading and rewriting the file.
            synchronized (Reporter.class) {
                // отчёты, попавшие в очередь во время досылки, тоже остаются
                List<String> added = queueRead(app);
                // Each remove drops one matching line, leaving only reports added during the send.
                // Example: snapshot [A,B], file now [A,B,C], B failed; added becomes [C] and the
                // file is rewritten as [B,C].
                for (String body : queue) added.remove(body);
                left.addAll(added);
                queueWrite(app, left);
            }
            Log.i(TAG, "очередь отчётов: отправлено " + sent + ", осталось " + left.size());
        }, "report-queue").start();
    }

    // --- внутреннее ---

    /** Тело отчёта: код, hwid, версия, сеть, оператор, узел, статус, ошибка и хвост лога. */
    private static JSONObject payload(Context ctx, String node, String status, String error) throws Exception {
        // A new Prefs is created and the log file is reread on every call, so the body reflects
        // the state at send time.
        Prefs p = new Prefs(ctx);
        JSONObject b = new JSONObject();
        b.put("code", p.code());
        b.put("hwid", p.hwid());
        b.put("app", version(ctx));
        b.put("network", networkType(ctx));
        b.put("operator", operator(ctx));
        // Null node, status and error become empty strings, so every report carries the same keys.
        b.put("node", node == null ? "" : node);
        b.put("status", status == null ? "" : status);
        b.put("error", error == null ? "" : error);
        b.put("log", logTail(ctx));
        return b;
    }

    /**
     * Non-throwing wrapper used only for queueing; an empty result means nothing is queued.
     */
    private static String payloadQuiet(Context ctx, String node, String status, String error) {
        try { return payload(ctx, node, status, error).toString(); }
        catch (Exception e) { return ""; }
    }

    /** Пробует все кандидаты (порядок Servers) — через туннель, затем напрямую.
     *  true — принял хоть один. Кидает с понятным текстом, если никто не принял. */
    private static boolean postWithFallback(Context ctx, String body) throws Exception {
        if (body == null || body.isEmpty()) throw new Exception("пустой отчёт");
        Prefs p = new Prefs(ctx);
        Proxy through = tunnelProxy();
        Exception last = null;
        // Candidates come in order: the saved server first, then the fallbacks. The first 2xx from
        // any address returns true.
        for (String base : Servers.candidates(p)) {
            String url = base + "/api/report";
            if (through != null) {
                // A tunnel failure is not recorded; only the direct attempt's exception feeds the
                // final message.
                try { post(url, body, p.hwid(), through); return true; }
                catch (Exception ignored) { }
            }
            try { post(url, body, p.hwid(), Proxy.NO_PROXY); return true; }
            catch (Exception e) { last = e; }
        }
        // last is null only if no direct attempt ran at all.
        String why = last == null ? "нет адресов" : (last.getMessage() != null ? last.getMessage() : last.toString());
        // The error text says whether VpnServiceEngine.running was set at the moment of failure.
        String via = VpnServiceEngine.running ? "через VPN" : "напрямую";
        throw new Exception("отчёт не ушёл (" + via + "): " + why);
    }

    /** При работающем VPN — локальный SOCKS ядра, иначе без прокси. */
    static Proxy tunnelProxy() {
        if (VpnServiceEngine.running) {
            // Port 10809 on loopback is the same address SocksCheck probes.
            return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 10809));
        }
        return Proxy.NO_PROXY;
    }

    private static void post(String urlText, String body, String hwid, Proxy proxy) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlText).openConnection(proxy);
        // Each attempt may take up to 15 s to connect and 20 s to read.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The hwid is sent both in the body and as a header.
        c.setRequestProperty("X-HWID", hwid);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Only the status code is used; the response body is never read, and any code outside
        // 200–299 throws.
        int code = c.getResponseCode();
        Log.i(TAG, "отчёт: ответ " + code);
        if (code < 200 || code >= 300) {
            throw new Exception("сервер ответил " + code);
        }
    }

    /**
     * Sends feedback only to the saved server p.server(), not to the fallback list, using its own
     * JSON body without the log tail.
     */
    public static void sendFeedbackAsync(final Context ctx, final String text,
                                  final String contact, final Done done) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            boolean ok = false;
            String msg = "";
            try {
                Prefs p = new Prefs(app);
                JSONObject b = new JSONObject();
                b.put("code", p.code());
                b.put("hwid", p.hwid());
                b.put("app", version(app));
                // Network type and operator are joined with a space into one field.
                b.put("network", networkType(app) + " " + operator(app));
                b.put("contact", contact == null ? "" : contact);
                b.put("text", text == null ? "" : text);
                // 2 попытки через туннель, потом прямая попытка
                String url = p.server() + "/api/feedback";
                String body = b.toString();
                Exception last = null;
                // Makes two tries through tunnelProxy, pausing 700 ms after each failure, then one
                // direct try; the first success sets ok and ends the attempts.
                for (int i = 0; i < 2 && !ok; i++) {
                    try { post(url, body, p.hwid(), tunnelProxy()); ok = true; }
                    catch (Exception e) { last = e; Thread.sleep(700); }
                }
                if (!ok) {
                    try { post(url, body, p.hwid(), Proxy.NO_PROXY); ok = true; }
                    catch (Exception e) { last = e; }
                }
                // msg stays empty on success; on failure it holds the last attempt's error text.
                if (!ok && last != null) {
                    msg = last.getMessage() != null ? last.getMessage() : last.toString();
                }
            } catch (Exception e) {
                // Reached on JSON or Prefs failures, or if Thread.sleep is interrupted; ok stays
                // false in all these cases.
                msg = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            if (done != null) {
                try { done.done(ok, msg); } catch (Exception ignored) { }
            }
        }, "feedback").start();
    }

    /**
     * Blocking network call, so it cannot run on Android's main thread. It returns the parsed JSON
     * from the first 2xx answer, or null once every candidate and proxy pair has failed.
     */
    public static JSONObject checkVersion(Context ctx) {
        // каждый кандидат: сначала через туннель, затем напрямую
        Prefs p = new Prefs(ctx);
        for (String base : Servers.candidates(p)) {
        String url = base + "/api/version";
        Log.i(TAG, "проверка версии: " + url + ", VPN=" + VpnServiceEngine.running);
        // Each base is tried through tunnelProxy first, then directly; a non-2xx code or an
        // exception moves on to the next attempt.
        for (Proxy proxy : new Proxy[]{tunnelProxy(), Proxy.NO_PROXY}) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection(proxy);
                // Timeouts are shorter than for reports, 4 s to connect and 6 s to read, because
                // each attempt reads only a small JSON answer.
                c.setConnectTimeout(4000);
                c.setReadTimeout(6000);
                c.setRequestProperty("X-HWID", p.hwid());
                int code = c.getResponseCode();
                if (code >= 200 && code < 300) {
                    java.io.InputStream is = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                    is.close();
                    // The whole body is buffered and parsed as UTF-8 JSON; a parse error counts as
                    // a failure for this proxy.
                    JSONObject j = new JSONObject(bo.toString("UTF-8"));
                    // относительная ссылка — относительно ответившего сервера
                    String u = j.optString("url", "");
                    if (u.startsWith("/")) j.put("url", base + u);
                    // запоминаем ответивший адрес в настройках
                    if (!base.equals(p.server())) p.setServer(base);
                    return j;
                }
            } catch (Exception e) {
                Log.w(TAG, "версия не получена через " + proxy + ": " + e);
            } finally {
                // Runs on every path, including non-2xx responses and exceptions.
                if (c != null) c.disconnect();
            }
        }
        }
        return null;
    }

    public static int versionCode(Context ctx) {
        try {
            // Returns 0 when package info cannot be read.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) { return 0; }
    }

    // --- локальная очередь неотправленных отчётов ---

    private static File queueFile(Context ctx) {
        return new File(ctx.getFilesDir(), QUEUE_FILE);
    }

    /**
     * Rewrites the whole file on each add, holding the class lock throughout.
     */
    private static synchronized void queueAdd(Context ctx, String body) {
        if (body == null || body.isEmpty()) return;
        List<String> queue = queueRead(ctx);
        queue.add(body);
        while (queue.size() > QUEUE_MAX) queue.remove(0); // лишние режем с начала (самые старые)
        queueWrite(ctx, queue);
    }

    /**
     * A missing file gives an empty list and blank lines are skipped. On a read error, the lines
     * read so far are returned.
     */
    private static synchronized List<String> queueRead(Context ctx) {
        List<String> out = new ArrayList<>();
        File f = queueFile(ctx);
        if (!f.exists()) return out;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!line.trim().isEmpty()) out.add(line);
            }
        } catch (Exception e) {
            Log.w(TAG, "не прочитал очередь: " + e);
        }
        return out;
    }

    private static synchronized void queueWrite(Context ctx, List<String> lines) {
        // false means overwrite, so the given list becomes the entire queue; an empty list
        // truncates the file.
        try (FileOutputStream fo = new FileOutputStream(queueFile(ctx), false)) {
            for (String line : lines) {
                // org.json escapes newlines inside strings, so each body fits on the single line
                // that queueRead expects.
                fo.write(line.getBytes(StandardCharsets.UTF_8));
                fo.write('\n');
            }
        } catch (Exception e) {
            Log.w(TAG, "не записал очередь: " + e);
        }
    }

    // --- вспомогательное ---

    private static String version(Context ctx) {
        // Returns "?" when the version name cannot be read.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    private static String networkType(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            if (net == null) return "нет сети";
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return "неизвестно";
            // Wi-Fi is checked before cellular, so a network with both transports reports Wi-Fi.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "мобильный";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "кабель";
            return "другое";
        } catch (Exception e) { return "?"; }
    }

    /** Оператор: имя сети и, если есть, имя SIM. */
    private static String operator(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String net = tm.getNetworkOperatorName();
            String sim = tm.getSimOperatorName();
            // Network "X" and SIM "Y" give "X / Y"; an empty or null SIM name gives just "X".
            return (net == null ? "" : net) + (sim == null || sim.isEmpty() ? "" : " / " + sim);
        } catch (Exception e) { return ""; }
    }

    private static String logTail(Context ctx) {
        try {
            File log = new File(ctx.getFilesDir(), "xray.log");
            if (!log.exists()) return "";
            // последние 900 символов лога
            byte[] data = Files.readAllBytes(log.toPath());
            String s = new String(data, StandardCharsets.UTF_8);
            return s.length() > 900 ? s.substring(s.length() - 900) : s;
        } catch (Exception e) { return ""; }
    }
}
