/*
 * Opens a TLS connection to host:port, optionally sending an SNI name, and returns the SHA-256 of
 * the server's leaf certificate as 64 lowercase hex characters. The class is also the trust
 * manager installed for that connection; its empty checks let the handshake complete for any
 * chain.
 */
package dev.jarvis.vpn;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Снимок активного TLS-сертификата: без системных проверок, только SHA-256 leaf-серта. */
public final class TlsPin implements X509TrustManager {

    public static String compute(String host, int port, String sni) throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{new TlsPin()}, null);
        SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket();
        try {
            s.connect(new InetSocketAddress(host, port), 6000);
            // SNI has to be set before startHandshake, which is what sends it.
            if (sni != null && !sni.isEmpty()) {
                SSLParameters p = s.getSSLParameters();
                p.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                s.setSSLParameters(p);  // по SNI сервер выбирает, какой сертификат отдать
            }
            s.startHandshake();
            // Element 0 of the peer chain is the server's own certificate; its DER encoding is
            // hashed.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getSession().getPeerCertificates()[0].getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } finally {
            // Close errors are dropped so they cannot replace the result or the handshake's
            // exception.
            try { s.close(); } catch (Exception ignored) { }
        }
    }

    @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
    @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
}
