/*
 * Wraps the app's private "prefs" SharedPreferences with typed getters and setters. Every string
 * setter goes through put, which stores null as an empty string and writes with apply, so the new
 * value is visible in memory at once and reaches disk later.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Настройки приложения (SharedPreferences). Строки по умолчанию — пустые. */
public final class Prefs {

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public String code() { return sp.getString("code", ""); }
    public void setCode(String v) { put("code", v); }

    /** Постоянный id этой установки: создаётся один раз и хранится. */
    public String hwid() {
        // Locking on the class makes two threads with separate Prefs objects over the same file
        // share one id instead of each generating its own. commit writes to disk synchronously
        // before the id is returned.
        synchronized (Prefs.class) {
            String h = sp.getString("hwid", "");
            if (h.isEmpty()) {
                h = UUID.randomUUID().toString();
                sp.edit().putString("hwid", h).commit();
            }
            return h;
        }
    }

    public String server() { return sp.getString("server", ""); }
    public void setServer(String v) { put("server", v); }

    public String cachedSub() { return sp.getString("cached_sub", ""); }
    public void setCachedSub(String v) { put("cached_sub", v); }

    public void setSubFetchedAt(long ms) { sp.edit().putLong("sub_fetched_at", ms).apply(); }

    public void setOurExit(String ip) { put("our_exit", ip); }

    public String cachedStatus() { return sp.getString("cached_status", ""); }
    public void setCachedStatus(String v) { put("cached_status", v); }

    /** Версия, к которой обновляемся (установщик ещё не отработал). */
    public void setPendingUpdate(String version) { put("pending_update", version); }

    private void put(String key, String v) {
        sp.edit().putString(key, v == null ? "" : v).apply();
    }
}
