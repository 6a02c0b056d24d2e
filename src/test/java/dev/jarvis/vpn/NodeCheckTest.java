/*
 * Tests the node self-test, HTTP fetching through the core's SOCKS port, and TLS certificate
 * pinning, all against the stub host. Each test starts from Host.prepare with the server set and
 * the demo links parsed. down() stops any running core so one test's process does not carry over
 * into the next. The selfTest helper runs the self-test, waits for the report filed under this
 * install's hwid, then checks that the core has stopped.
 */
package dev.jarvis.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Самопроверка узла, GET через ядро и снимок TLS-сертификата. */
@RunWith(RobolectricTestRunner.class)
public class NodeCheckTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> progress = new LinkedBlockingQueue<>();
    private Prefs p;
    private List<Node> demo;

    @Before
    public void stand() throws Exception {
        Host.prepare(ctx, Host.DOWN);
        p = new Prefs(ctx);
        p.setServer(Host.SERVER);
        demo = Node.parseAll(Host.links("demo"));
    }

    @After
    public void down() {
        CoreRunner.stop();
    }

    /** Отчёт самопроверки этой установки, когда поток самопроверки закончил. */
    private JSONObject selfTest(List<Node> nodes) throws Exception {
        SelfTest.runAsync(ctx, nodes, progress::add);
        JSONObject j = new JSONObject(Host.await("reports.jsonl", p.hwid()));
        // Gives the core up to 50 × 100 ms, about five seconds, to stop after the report arrives.
        for (int i = 0; i < 50 && CoreRunner.alive(); i++) Thread.sleep(100);
        assertFalse("ядро осталось работать", CoreRunner.alive());
        return j;
    }

    @Test
    public void selfTestChecksTheTelegramNodeAndReportsOk() throws Exception {
        // Index 1 of the demo links is node-vless. Marking it as reaching Telegram is expected to
        // make it the node the self-test picks.
        demo.get(1).tgOk = true;
        JSONObject j = selfTest(demo);
        assertEquals("node-vless", j.getString("node"));
        assertEquals("самопроверка: ок", j.getString("status"));
        assertEquals("самопроверка: node-vless", progress.poll(5, TimeUnit.SECONDS));
        assertEquals("самопроверка: ядро работает", progress.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void selfTestOnDeadNodeReportsTheCoreError() throws Exception {
        // A trojan link to local port 18449 must fail, and the core error in the report must
        // mention that port.
        JSONObject j = selfTest(Node.parseAll("trojan://x@127.0.0.1:18449#dead"));
        assertEquals("dead", j.getString("node"));
        assertEquals("самопроверка: провал", j.getString("status"));
        String err = j.getString("error");
        assertTrue(err, err.startsWith("ядро не пропустило трафик: ") && err.contains("18449"));
    }

    @Test
    public void selfTestIsSkippedWhileACoreRuns() throws Exception {
        // While a core already runs, the self-test must skip both in its progress and in its
        // report, and must leave that core running.
        CoreRunner.startSocksOnly(ctx, demo.get(1));
        SelfTest.runAsync(ctx, demo, progress::add);
        assertEquals("самопроверка пропущена (VPN включён)", progress.poll(10, TimeUnit.SECONDS));
        JSONObject j = new JSONObject(Host.await("reports.jsonl", p.hwid()));
        assertEquals("самопроверка пропущена: VPN уже подключён", j.getString("error"));
        assertTrue(CoreRunner.alive());
    }

    @Test
    public void socksGetReturnsBodyThroughTheCoreAndNullWithout() throws Exception {
        CoreRunner.startSocksOnly(ctx, demo.get(0));
        // The pause gives the core time to start listening before the first request.
        Thread.sleep(1500);
        String body = SocksCheck.get("api.telegram.org", 443, "/api/version");
        assertTrue(body, body.startsWith("{\"version\":\"0.2\""));
        assertTrue(SocksCheck.alive("api.telegram.org", 443, "/"));
        CoreRunner.stop();
        // Once the core is stopped, the same request must return null rather than a body.
        assertNull(SocksCheck.get("api.telegram.org", 443, "/"));
    }

    @Test
    public void tlsPinIsSha256OfTheLeafCertificate() throws Exception {
        File ks = new File(ctx.getCacheDir(), "tls.p12");
        // keytool generates an RSA key pair with a self-signed certificate for CN=localhost, valid
        // for two days, in a PKCS12 store.
        Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", ks.getPath(), "-storepass", "secret", "-alias", "leaf", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-validity", "2").start();
        assertEquals(0, kt.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port. The server thread completes the handshake, then blocks on read
        // so the connection stays open while the client reads the certificate.
        try (SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0)) {
            new Thread(() -> {
                try (SSLSocket s = (SSLSocket) server.accept()) { s.startHandshake(); s.getInputStream().read(); }
                catch (Exception ignored) { }
            }).start();
            String pin = TlsPin.compute("127.0.0.1", server.getLocalPort(), "localhost");
            StringBuilder want = new StringBuilder();
            // The expected pin is the lowercase hex SHA-256 of the leaf certificate's DER
            // encoding: 32 bytes, so 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(store.getCertificate("leaf").getEncoded())) {
                want.append(String.format("%02x", b));
            }
            assertEquals(want.toString(), pin);
        }
    }
}
