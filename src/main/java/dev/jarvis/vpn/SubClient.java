/*
 * Builds the VPN node list from three sources in turn: a subscription downloaded from an address
 * in Servers.candidates(), the decoded subscription last saved in Prefs, and the sub.txt asset. A
 * successful download is base64-decoded and cached with its time, and its address is stored as the
 * current server. A second request to the same address then fills in expiry, device counts and
 * per-node status. That status JSON is cached too, so cached() can apply node status without
 * network.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SubClient {

    public static class Result {
        public List<Node> nodes = new ArrayList<>();
        public String error = "";
        public String info = "";
        public String expiresAt = "";
        public int devices = 0, deviceLimit = 0;
        /**
         * Success needs both an empty error and at least one node.
         */
        public boolean ok() { return error.isEmpty() && !nodes.isEmpty(); }
    }

    /** Пробует адреса из Servers.candidates() по очереди: с сервера → кеш → встроенные. */
    public static Result fetch(Context ctx) {
        Result r = new Result();
        Prefs p = new Prefs(ctx);
        String code = p.code();
        List<String> addrs = Servers.candidates(p);
        // Without a code or any address nothing is requested; error is set only if the asset
        // yields no nodes.
        if (code.isEmpty() || addrs.isEmpty()) {
            r.nodes = bundled(ctx);
            r.info = "встроенные узлы: " + r.nodes.size();
            if (r.nodes.isEmpty()) r.error = "нет встроенных узлов";
            return r;
        }
        Exception last = null;
        for (String addr : addrs) {
            try {
                // A non-base64 body or an HTTP error throws here, and the next address is tried.
                String raw = get(addr + "/sub/" + code, p.hwid(), 4000, 9000);
                String dec = new String(Base64.decode(raw.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
                List<Node> nodes = Node.parseAll(dec);
                // An empty list counts as a failure: nothing is cached and the loop moves on.
                if (nodes.isEmpty()) { last = new Exception("в подписке нет узлов"); continue; }
                r.nodes = nodes;
                // The decoded text is cached, so the offline paths parse it without decoding
                // again.
                p.setCachedSub(dec);
                p.setSubFetchedAt(System.currentTimeMillis());
                if (!addr.equals(p.server())) p.setServer(addr); // запомнили, с кем работаем
                try {
                    // A failure of this status call keeps the nodes already set and only changes
                    // info.
                    JSONObject js = new JSONObject(get(addr + "/api/sub/" + code, p.hwid(), 4000, 9000));
                    r.expiresAt = js.optString("expires_at", "");
                    r.devices = js.optInt("devices", 0);
                    r.deviceLimit = js.optInt("device_limit", 0);
                    // Status is matched to nodes by name; with duplicate names the last entry
                    // wins, and unmatched nodes keep statusKnown unchanged.
                    Map<String, JSONObject> st = new HashMap<>();
                    JSONArray arr = js.optJSONArray("nodes");
                    if (arr != null) for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        st.put(o.optString("name"), o);
                    }
                    for (Node n : r.nodes) {
                        JSONObject o = st.get(n.name);
                        if (o == null) continue;
                        n.online = o.optBoolean("online", false);
                        n.ms = o.optInt("ms", 0);
                        n.statusKnown = true;
                        n.tgOk = o.optBoolean("tg_ok", false);
                        n.tgSeconds = o.optDouble("tg_s", 0);
                    }
                    // Выходной IP приходит из API сервера.
                    String exitIp = js.optString("our_exit", "");
                    // An empty our_exit keeps the previously stored exit IP.
                    if (!exitIp.isEmpty()) p.setOurExit(exitIp);
                    p.setCachedStatus(js.toString());   // для cached(): статус узлов без сети
                    String used = js.optString("traffic_used_human", "");
                    String limit = js.optString("traffic_limit_human", "");
                    long limitBytes = js.optLong("traffic_limit", 0);
                    // Example: no expires_at, devices 2, device_limit 3, used "1.2 GB",
                    // traffic_limit 0 gives "подписка до — · устройств 2/3 · трафик 1.2 GB"; the
                    // "из" part needs both a positive byte limit and a limit string.
                    r.info = "подписка до " + (r.expiresAt.isEmpty() ? "—" : r.expiresAt)
                        + " · устройств " + r.devices + "/" + r.deviceLimit
                        + (used.isEmpty() ? "" : " · трафик " + used + (limitBytes > 0 && !limit.isEmpty() ? " из " + limit : ""));
                } catch (Exception ignored) {
                    r.info = "статус узлов недоступен";
                }
                return r;
            } catch (Exception e) { last = e; }
        }
        // Все адреса недоступны: сначала сохранённая подписка, потом встроенные узлы.
        String cachedRaw = p.cachedSub();
        if (cachedRaw != null && !cachedRaw.trim().isEmpty()) {
            List<Node> cached = Node.parseAll(cachedRaw);
            if (!cached.isEmpty()) {
                r.nodes = cached;
                r.info = "сервер недоступен — узлы из памяти (" + cached.size() + "), обнови по Wi-Fi";
                return r;
            }
        }
        r.nodes = bundled(ctx);
        if (!r.nodes.isEmpty()) {
            r.info = "сервер недоступен, встроенные узлы: " + r.nodes.size();
            return r;
        }
        // The cached and bundled fallbacks leave error empty, so ok() holds. Only when both are
        // empty does the last exception's message, or its toString() if the message is null,
        // become the error.
        r.error = last == null ? "сервер недоступен" : (last.getMessage() == null ? last.toString() : last.getMessage());
        return r;
    }

    /** Узлы из кеша (офлайн) или из встроенных. Если есть кеш
     *  статуса — сразу расставляем онлайн/офлайн и пинг. */
    public static List<Node> cached(Context ctx) {
        Prefs p = new Prefs(ctx);
        String raw = p.cachedSub();
        // Bundled nodes also get the cached status, matched by name.
        List<Node> nodes = raw.isEmpty() ? bundled(ctx) : Node.parseAll(raw);
        applyCachedStatus(p, nodes);
        return nodes;
    }

    /**
     * Malformed cached JSON throws while the map is built, before any node is changed, and is
     * ignored.
     */
    private static void applyCachedStatus(Prefs p, List<Node> nodes) {
        try {
            String s = p.cachedStatus();
            if (s.isEmpty()) return;
            JSONArray arr = new JSONObject(s).optJSONArray("nodes");
            if (arr == null) return;
            Map<String, JSONObject> st = new HashMap<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                st.put(o.optString("name"), o);
            }
            for (Node n : nodes) {
                JSONObject o = st.get(n.name);
                if (o == null) continue;
                n.online = o.optBoolean("online", false);
                n.ms = o.optInt("ms", 0);
                n.statusKnown = true;
                n.tgOk = o.optBoolean("tg_ok", false);
                n.tgSeconds = o.optDouble("tg_s", 0);
            }
        } catch (Exception ignored) { }
    }

    /**
     * The asset text goes to Node.parseAll as-is, without the base64 decode the server reply gets;
     * any read error gives an empty list.
     */
    public static List<Node> bundled(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open("sub.txt");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            in.close();
            return Node.parseAll(new String(b.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) { return new ArrayList<>(); }
    }

    private static String get(String url, String hwid) throws Exception {
        return get(url, hwid, 8000, 15000);
    }

    /** Таймауты задаёт вызывающий. */
    private static String get(String url, String hwid, int connectMs, int readMs) throws Exception {
        // Requests go through the Proxy from Reporter.tunnelProxy() and carry the hardware id in
        // X-HWID.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Reporter.tunnelProxy());
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setRequestProperty("X-HWID", hwid);
        c.setRequestProperty("User-Agent", "JarvisVPN/0.1 (Android)");
        int code = c.getResponseCode();
        // For codes of 400 and up the error body is read into the exception message; read()
        // returns an empty string for a null stream.
        String body = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
        if (code >= 400) throw new Exception("сервер ответил " + code + ": " + body.trim());
        return body;
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }
}
