/*
 * Parses subscription text into Node objects, one for each vless or trojan link line, and holds
 * status fields that are filled in later. parseAll splits the text into lines and drops any line
 * that parse rejects or that throws, for example one with a non-numeric port. parse takes the link
 * apart from the end: the fragment becomes the name, the query becomes params, and what remains
 * gives id, host and port.
 */
package dev.jarvis.vpn;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Узел из подписки: ссылка vless://<id>@<host>:<port>?<params>#<name>
 * или trojan://<password>@<host>:<port>?<params>#<name>.
 */
public final class Node {

    public String name = "";
    /** vless или trojan. */
    public String protocol = "";
    /** id (vless) или пароль (trojan). */
    public String id = "";
    public String host = "";
    public int port;
    /** Параметры ссылки: type, security, sni, path, host, flow, fp, pbk, sid, serviceName. */
    public final Map<String, String> params = new HashMap<>();

    // статус с сервера
    public boolean online, statusKnown, tgOk;
    public int ms;
    public double tgSeconds;

    /** Параметр ссылки или "" — если его нет. */
    public String param(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    /** Ссылка на строку; пустые и незнакомые строки пропускаются. */
    public static List<Node> parseAll(String text) {
        List<Node> out = new ArrayList<>();
        if (text == null) return out;
        // Accepts both LF and CRLF line endings.
        for (String line : text.split("\\r?\\n")) {
            try {
                Node n = parse(line.trim());
                if (n != null) out.add(n);
            } catch (Exception ignored) { }
        }
        return out;
    }

    private static Node parse(String s) {
        int sch = s.indexOf("://");
        if (sch < 0) return null;
        Node n = new Node();
        n.protocol = s.substring(0, sch).toLowerCase();
        if (!n.protocol.equals("vless") && !n.protocol.equals("trojan")) return null;
        s = s.substring(sch + 3);
        int hash = s.indexOf('#');
        if (hash >= 0) {
            // The name is percent-decoded, and everything after the first '#' belongs to it.
            n.name = Uri.decode(s.substring(hash + 1));
            s = s.substring(0, hash);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            for (String kv : s.substring(q + 1).split("&")) {
                int eq = kv.indexOf('=');
                // Pairs without '=' or with an empty key are skipped. A repeated key keeps its
                // last value. Only values are percent-decoded.
                if (eq > 0) n.params.put(kv.substring(0, eq), Uri.decode(kv.substring(eq + 1)));
            }
            s = s.substring(0, q);
        }
        if (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        int at = s.lastIndexOf('@');
        int colon = s.lastIndexOf(':');
        if (at <= 0 || colon < at) return null;
        n.id = Uri.decode(s.substring(0, at));
        n.host = s.substring(at + 1, colon).replace("[", "").replace("]", "");
        // A non-numeric port throws NumberFormatException, which parseAll catches, so the line is
        // skipped.
        n.port = Integer.parseInt(s.substring(colon + 1));
        return n;
    }
}
