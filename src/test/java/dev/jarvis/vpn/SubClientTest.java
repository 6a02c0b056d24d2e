/*
 * Tests SubClient against the stub host. It covers fetching from a fallback when the saved address
 * is down, saving the subscription and status for offline use, and falling back to saved nodes and
 * then to built-in ones. It also tests Node.parseAll on mixed input.
 */
package dev.jarvis.vpn;

import android.content.Context;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubClientTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private Prefs p;

    @Before
    public void stand() throws Exception {
        Host.prepare(ctx, Host.DOWN);
        p = new Prefs(ctx);
    }

    @Test
    public void fetchTakesNodesAndStatusFromAnsweringAddressAndSavesThem() throws Exception {
        p.setCode("demo");
        // A down address with a trailing slash; after the fetch, the saved server must be the
        // fallback that answered.
        p.setServer(Host.DOWN + "/");
        Host.fallbacks(Host.SERVER);
        SubClient.Result r = SubClient.fetch(ctx);

        assertTrue(r.error, r.ok());
        // The device count may be any single digit, since other tests register devices too.
        assertTrue(r.info, r.info.matches("подписка до 2027-12-31 · устройств \\d/3 · трафик 1\\.5 ГБ из 50\\.0 ГБ"));
        assertEquals(2, r.nodes.size());
        // The demo subscription lists the trojan node first and the vless node second.
        Node trojan = r.nodes.get(0), vless = r.nodes.get(1);
        assertEquals("node-vless", vless.name);
        assertTrue(vless.statusKnown && vless.online && vless.tgOk);
        assertTrue(trojan.statusKnown && trojan.online && !trojan.tgOk);
        assertEquals(Host.SERVER, p.server());
        assertEquals(2, Node.parseAll(p.cachedSub()).size());
        assertTrue(p.cachedStatus().contains("node-vless"));
    }

    @Test
    public void cachedShowsSavedStatusWithoutNetwork() {
        p.setCode("demo");
        p.setServer(Host.SERVER);
        SubClient.fetch(ctx);
        // Taking the server down after a successful fetch shows that cached() restores status from
        // prefs alone.
        p.setServer(Host.DOWN);

        List<Node> nodes = SubClient.cached(ctx);
        assertEquals(2, nodes.size());
        assertTrue(nodes.get(1).statusKnown && nodes.get(1).tgOk);
        assertFalse(nodes.get(0).tgOk);
    }

    @Test
    public void fetchFallsBackToSavedThenBuiltInNodes() throws Exception {
        // без кода — сразу встроенные
        SubClient.Result r = SubClient.fetch(ctx);
        // With no code set, fetch goes straight to the one built-in node without trying the
        // network.
        assertEquals("встроенные узлы: 1", r.info);
        assertEquals("builtin-vless", r.nodes.get(0).name);

        p.setCode("demo");
        r = SubClient.fetch(ctx);
        assertEquals("сервер недоступен, встроенные узлы: 1", r.info);
        assertTrue(r.ok());

        // Once subscription text is saved, a failed fetch must prefer those two nodes over the
        // built-in ones.
        p.setCachedSub(Host.links("demo"));
        r = SubClient.fetch(ctx);
        assertEquals("сервер недоступен — узлы из памяти (2), обнови по Wi-Fi", r.info);
        assertEquals("node-trojan", r.nodes.get(0).name);
    }

    @Test
    public void parseAllReadsLinksAndSkipsTheRest() {
        // Only two lines must survive: a blank line, an unsupported scheme, text without "://" and
        // a trojan link without a port are all dropped. The IPv6 vless link ends in CRLF and has a
        // percent-encoded path and name.
        List<Node> nodes = Node.parseAll("\n"
            + "vmess://eyJ2IjoiMiJ9\n"
            + "garbage\n"
            + "vless://id-1@[2001:db8::1]:443?type=ws&security=tls&sni=a.example&path=%2Fws#%D0%A3%D0%B7%D0%B5%D0%BB%201\r\n"
            + "trojan://p%40ss@b.example:8443#t\n"
            + "trojan://no-port@b.example#bad\n");
        assertEquals(2, nodes.size());
        Node v = nodes.get(0);
        assertEquals("Узел 1", v.name);
        assertEquals("vless", v.protocol);
        assertEquals("id-1", v.id);
        assertEquals("2001:db8::1", v.host);
        assertEquals(443, v.port);
        assertEquals("/ws", v.param("path"));
        assertEquals("a.example", v.param("sni"));
        // %40 in the password decodes to '@' only after the '@' separator has been found, so the
        // split is not confused.
        assertEquals("p@ss", nodes.get(1).id);
    }
}
