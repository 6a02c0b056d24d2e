/*
 * Runs the xray core as a child process that opens a SOCKS proxy on local port 10809 and sends
 * traffic out through one chosen node. startSocksOnly stops any earlier process, writes a JSON
 * config that config() builds from the node's link fields, and starts the bundled binary with its
 * output going to a log file. alive and lastError read the state that start leaves behind. The
 * process, the log file and the start error are static fields shared by all callers, and every
 * public method is synchronized on the class so that start, stop and status checks do not
 * interleave.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * xray-core дочерним процессом: бинарник из nativeLibraryDir (libxray.so),
 * конфиг и вывод ядра (files/xray.log) — в файлах приложения.
 */
public final class CoreRunner {

    private static final String TAG = "CoreRunner";

    private static Process proc;
    private static File log;
    /**
     * An empty value means the last start did not throw, or no start happened; lastError reports a
     * non-empty value ahead of anything in the log.
     */
    private static String startError = "";

    private CoreRunner() {}

    /** Работает ли процесс ядра. */
    public static synchronized boolean alive() {
        return proc != null && proc.isAlive();
    }

    /** Ядро только с SOCKS 127.0.0.1:10809, выход — через узел n. */
    public static synchronized void startSocksOnly(Context ctx, Node n) throws Exception {
        // Stopping first keeps this class to at most one core process at a time, so an old process
        // never holds the port when the new one starts.
        stop();
        startError = "";
        File cfg = new File(ctx.getFilesDir(), "xray-socks.json");
        Files.write(cfg.toPath(), config(n).toString(2).getBytes(StandardCharsets.UTF_8));
        log = new File(ctx.getFilesDir(), "xray.log");
        String bin = ctx.getApplicationInfo().nativeLibraryDir + "/libxray.so";
        try {
            proc = new ProcessBuilder(bin, "-c", cfg.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
            Log.i(TAG, "ядро запущено: узел " + n.name);
        } catch (Exception e) {
            startError = "ядро не запустилось: " + e.getMessage();
            throw e;
        }
    }

    /** Почему ядро не запустилось или завершилось; иначе — последняя строка его лога. */
    public static synchronized String lastError() {
        if (!startError.isEmpty()) return startError;
        String tail = "";
        try {
            // If no core was ever started, log is null; the exception that follows is swallowed
            // and tail stays empty.
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            // Keeps the last non-blank line, trimmed: for the lines "a", "b", "" the result is
            // "b".
            for (String l : lines) if (!l.trim().isEmpty()) tail = l.trim();
        } catch (Exception ignored) { }
        // exitValue is read only after isAlive has returned false, because it throws while the
        // process is still running.
        if (proc != null && !proc.isAlive()) return "ядро завершилось с кодом " + proc.exitValue() + ": " + tail;
        return tail;
    }

    /** Останавливает ядро и ждёт завершения процесса. */
    public static synchronized void stop() {
        if (proc == null) return;
        proc.destroy();
        // Waiting makes sure the old process has ended before proc is cleared. On interrupt the
        // flag is restored, and the method still clears proc.
        try { proc.waitFor(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        proc = null;
    }

    /** Конфиг ядра: вход SOCKS, выход на узел по параметрам его ссылки. */
    private static JSONObject config(Node n) throws Exception {
        JSONObject server = new JSONObject().put("address", n.host).put("port", n.port);
        JSONObject settings = new JSONObject();
        // A trojan node puts its password straight on the server entry under "servers". Any other
        // protocol is written as vless: a "users" entry with the id, encryption "none" and an
        // optional flow, under "vnext".
        if (n.protocol.equals("trojan")) {
            server.put("password", n.id);
            settings.put("servers", new JSONArray().put(server));
        } else {
            JSONObject user = new JSONObject().put("id", n.id).put("encryption", "none");
            put(user, "flow", n.param("flow"));
            server.put("users", new JSONArray().put(user));
            settings.put("vnext", new JSONArray().put(server));
        }
        // Missing params get defaults: no type gives "tcp" and no security gives "none". A link
        // with security=reality and type=ws produces realitySettings and wsSettings blocks.
        String net = n.param("type").isEmpty() ? "tcp" : n.param("type");
        String sec = n.param("security").isEmpty() ? "none" : n.param("security");
        JSONObject stream = new JSONObject().put("network", net).put("security", sec);
        if (sec.equals("tls") || sec.equals("reality")) {
            JSONObject t = new JSONObject();
            put(t, "serverName", n.param("sni"));
            put(t, "fingerprint", n.param("fp"));
            if (sec.equals("reality")) {
                put(t, "publicKey", n.param("pbk"));
                put(t, "shortId", n.param("sid"));
            }
            // The key follows the security name, for example "tlsSettings" or "realitySettings".
            stream.put(sec + "Settings", t);
        }
        if (net.equals("ws")) {
            JSONObject ws = new JSONObject();
            put(ws, "path", n.param("path"));
            if (!n.param("host").isEmpty()) ws.put("headers", new JSONObject().put("Host", n.param("host")));
            stream.put("wsSettings", ws);
        } else if (net.equals("grpc")) {
            stream.put("grpcSettings", new JSONObject().put("serviceName", n.param("serviceName")));
        }
        JSONObject in = new JSONObject().put("listen", "127.0.0.1").put("port", 10809)
            .put("protocol", "socks").put("settings", new JSONObject().put("auth", "noauth"));
        JSONObject out = new JSONObject().put("protocol", n.protocol)
            .put("settings", settings).put("streamSettings", stream);
        return new JSONObject().put("log", new JSONObject().put("loglevel", "warning"))
            .put("inbounds", new JSONArray().put(in))
            .put("outbounds", new JSONArray().put(out));
    }

    /**
     * Empty values are skipped, so link params that are absent leave their keys out of the config
     * instead of writing empty strings.
     */
    private static void put(JSONObject o, String key, String value) throws Exception {
        if (!value.isEmpty()) o.put(key, value);
    }
}
