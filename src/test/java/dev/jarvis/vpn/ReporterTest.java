/*
 * Tests Reporter against the stub host and a local HTTP server. It covers the report fields, the
 * offline queue with its cap and later flush, a report queued while a flush is running,
 * diagnostics, feedback, version checks with fallback addresses, and routing through the core when
 * the VPN flag is set. The callback turns each Done into "ok:msg" in a bounded queue, and result()
 * waits up to 30 seconds for one. down() clears the VPN flag and stops the core so neither leaks
 * into other tests.
 */
package dev.jarvis.vpn;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Capacity 40 is above the 31 results that the queue test produces; add throws
     * IllegalStateException if the queue is full.
     */
    private final BlockingQueue<String> done = new ArrayBlockingQueue<>(40);
    private final Reporter.Done callback = (ok, msg) -> done.add(ok + ":" + msg);
    private Prefs p;

    @Before
    public void stand() throws Exception {
        Host.prepare(ctx, Host.DOWN);
        p = new Prefs(ctx);
        p.setCode("demo");
    }

    @After
    public void down() {
        VpnServiceEngine.running = false;
        CoreRunner.stop();
    }

    private String result() throws Exception {
        String r = done.poll(30, TimeUnit.SECONDS);
        assertNotNull("Done не вызван", r);
        return r;
    }

    @Test
    public void reportArrivesWithEveryField() throws Exception {
        StringBuilder log = new StringBuilder();
        while (log.length() < 1000) log.append("строка лога ядра\n");
        log.append("последняя");
        Files.write(new File(ctx.getFilesDir(), "xray.log").toPath(), log.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Оператор");
        p.setServer(Host.SERVER);

        Reporter.sendAsync(ctx, "node-vless", "подключён", "ошибки нет", callback);
        assertEquals("true:", result());
        JSONObject j = new JSONObject(Host.await("reports.jsonl", p.hwid()));
        assertEquals("demo", j.getString("code"));
        assertEquals("0.1", j.getString("app"));
        assertFalse(j.getString("network").isEmpty());
        assertEquals("Оператор", j.getString("operator"));
        assertEquals("node-vless", j.getString("node"));
        assertEquals("подключён", j.getString("status"));
        assertEquals("ошибки нет", j.getString("error"));
        assertEquals(900, j.getString("log").length());
        assertTrue(j.getString("log").endsWith("\nпоследняя"));
    }

    @Test
    public void failedReportsQueueUpToThirtyAndFlushLater() throws Exception {
        File queue = new File(ctx.getFilesDir(), "reports-queue.jsonl");
        // Thirty-one failing sends must each fail on the direct attempt. The queue file must then
        // hold 30 lines beginning with report 2, so the oldest entry is dropped once the cap is
        // reached.
        for (int i = 1; i <= 31; i++) {
            Reporter.sendAsync(ctx, "", "в очередь " + i, "", callback);
            String r = result();
            assertTrue(r, r.startsWith("false:отчёт не ушёл (напрямую): "));
        }
        List<String> queued = Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8);
        assertEquals(30, queued.size());
        assertTrue(queued.get(0).contains("в очередь 2\""));

        // With the stub reachable as a fallback, the flush must deliver through report 31 and
        // leave the queue file empty; the loop polls for up to ten seconds.
        Host.fallbacks(Host.SERVER);
        Reporter.flushQueueAsync(ctx);
        Host.await("reports.jsonl", "в очередь 31\"");
        for (int i = 0; i < 100 && queue.length() > 0; i++) Thread.sleep(100);
        assertEquals(0, queue.length());
    }

    @Test
    public void reportQueuedDuringFlushStaysInQueue() throws Exception {
        File queue = new File(ctx.getFilesDir(), "reports-queue.jsonl");
        Files.write(queue.toPath(), "{\"status\":\"старый\"}\n".getBytes(StandardCharsets.UTF_8));
        // posting signals that the slow server has received the old report; release holds that
        // response open until the new report has been queued.
        CountDownLatch posting = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            boolean old = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("старый");
            if (old) {
                posting.countDown();
                try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            // Only the old report gets 200, and only after release; any other body gets 500, so
            // the new report fails and is queued while the flush is still running.
            ex.sendResponseHeaders(old ? 200 : 500, -1);
            ex.close();
        });
        slow.start();
        try {
            Host.fallbacks("http://127.0.0.1:" + slow.getAddress().getPort());
            Reporter.flushQueueAsync(ctx);
            assertTrue(posting.await(20, TimeUnit.SECONDS));
            Reporter.sendAsync(ctx, "", "новый", "", callback);
            assertTrue(result().startsWith("false:"));
            release.countDown();
            String left = "";
            // Polls up to ten seconds for the old entry to leave the file. Finishing the flush
            // must remove only what it sent and keep the report appended during it.
            for (int i = 0; i < 100 && (left = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.UTF_8)).contains("старый"); i++) Thread.sleep(100);
            assertFalse(left.contains("старый"));
            assertTrue(left, left.contains("\"новый\""));
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void diagnosticsArrive() throws Exception {
        p.setServer(Host.SERVER);
        Reporter.sendDiagnostics(ctx, "текст диагностики");
        JSONObject j = new JSONObject(Host.await("reports.jsonl", p.hwid()));
        assertEquals("диагностика", j.getString("status"));
        assertEquals("текст диагностики", j.getString("error"));
    }

    @Test
    public void feedbackArrivesAndReportsFailureWhenServerIsDown() throws Exception {
        p.setServer(Host.SERVER);
        Reporter.sendFeedbackAsync(ctx, "всё работает", "@me", callback);
        assertEquals("true:", result());
        JSONObject j = new JSONObject(Host.await("feedback.jsonl", p.hwid()));
        assertEquals("всё работает", j.getString("text"));
        assertEquals("@me", j.getString("contact"));

        p.setServer(Host.DOWN);
        Reporter.sendFeedbackAsync(ctx, "ещё", "", callback);
        String r = result();
        assertTrue(r, r.startsWith("false:") && r.length() > 6);
    }

    @Test
    public void checkVersionMakesUrlAbsoluteAndKeepsTheAnsweringAddress() throws Exception {
        // The saved address is down and only the fallback answers. The relative package URL must
        // come back absolute, the hash must be 64 hex characters, and the saved server must switch
        // to the address that answered.
        p.setServer(Host.DOWN);
        Host.fallbacks(Host.SERVER);
        JSONObject v = Reporter.checkVersion(ctx);
        assertEquals(2, v.getInt("code"));
        assertEquals(Host.SERVER + "/app.apk", v.getString("url"));
        assertEquals(64, v.getString("sha256").length());
        assertEquals(Host.SERVER, p.server());
        // The installed version code is 1, below the 2 offered, so this answer would trigger an
        // update.
        assertEquals(1, Reporter.versionCode(ctx));
    }

    @Test
    public void withVpnUpReportAndVersionCheckGoThroughTheCore() throws Exception {
        CoreRunner.startSocksOnly(ctx, Node.parseAll(Host.links("demo")).get(1));
        Thread.sleep(1500);
        VpnServiceEngine.running = true;
        p.setServer(Host.SERVER);

        Reporter.sendAsync(ctx, "", "через туннель", "", callback);
        assertEquals("true:", result());
        assertNotNull(Reporter.checkVersion(ctx));
        String log = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "xray.log").toPath()), StandardCharsets.UTF_8);
        // Counts log matches by splitting: "xAyAz".split("A") gives three parts, so two matches.
        // Two accepted connections mean both the report and the version check went through the
        // core.
        assertEquals(log, 2, log.split("accepted tcp:127.0.0.1:18080").length - 1);
    }
}
