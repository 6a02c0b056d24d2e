/*
 * Builds a scrolling text screen, stores the server and code taken from an opened subscription
 * link, and shows cached nodes at once. A background thread then flushes queued reports, fetches
 * the subscription, starts the node self-test and checks for a newer app version. Every line
 * reaches the screen through show(), which posts to the UI thread, so the background thread can
 * write to the screen as well.
 */
package dev.jarvis.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

/**
 * Стартовый экран: код из ссылки подписки, список узлов, досылка отчётов,
 * самопроверка узла и обновление приложения.
 */
public final class MainActivity extends Activity {

    private TextView screen;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new TextView(this);
        screen.setId(android.R.id.text1);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);

        // ссылка подписки <server>/sub/<code> — так пользователь отдаёт приложению код
        Uri link = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && link != null) {
            String s = link.toString();
            int i = s.lastIndexOf("/sub/");
            if (i > 0) {
                Prefs p = new Prefs(this);
                p.setServer(s.substring(0, i));
                p.setCode(s.substring(i + 5));
            }
        }
        showNodes("узлы без сети:", SubClient.cached(this));

        new Thread(() -> {
            Reporter.flushQueueAsync(this);
            SubClient.Result r = SubClient.fetch(this);
            // When the fetch failed, its error text becomes the heading in place of the
            // subscription info.
            showNodes(r.error.isEmpty() ? r.info : r.error, r.nodes);
            SelfTest.runAsync(this, r.nodes, this::show);
            JSONObject v = Reporter.checkVersion(this);
            // An update starts only when the server's code is strictly greater than the installed
            // one; an answer without "code" gives 0 from optInt and never triggers one.
            if (v != null && v.optInt("code") > Reporter.versionCode(this)) {
                Updater.update(this, v.optString("url"), v.optString("sha256"), v.optString("version"), this::show);
            }
        }, "start").start();
    }

    private void showNodes(String head, List<Node> nodes) {
        show(head);
        for (Node n : nodes) {
            show("  " + n.name + (!n.statusKnown ? " · статус неизвестен"
                : (n.online ? " · онлайн " + n.ms + " мс" : " · офлайн")
                + (n.tgOk ? " · Telegram ок" : " · Telegram нет")));
        }
    }

    /** Строка на экран; можно звать из любого потока. */
    private void show(String line) {
        runOnUiThread(() -> screen.append(line + "\n"));
    }
}
