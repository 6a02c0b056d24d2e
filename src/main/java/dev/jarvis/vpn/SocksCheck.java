package dev.jarvis.vpn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Проба через локальный SOCKS5 xray-core (127.0.0.1:10809). */
public final class SocksCheck {

    /** GET через SOCKS5. Возвращает тело ответа (без HTTP-заголовков) или null при ошибке. */
    public static String get(String host, int port, String path) {
        StringBuilder sb = new StringBuilder();
        if (!fetch(host, port, path, sb)) return null;
        return sb.toString();
    }

    /** GET через узел: true, если пришёл хотя бы первый байт ответа. */
    public static boolean alive(String host, int port, String path) {
        return fetch(host, port, path, null);
    }

    /** Общая реализация: ходит через SOCKS5 до host:port по пути path.
     *  Если out != null — складывает тело ответа (без заголовков) туда. */
    private static boolean fetch(String host, int port, String path, StringBuilder out) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 10809), 4000);
            s.setSoTimeout(6000);
            InputStream in = s.getInputStream();
            OutputStream os = s.getOutputStream();

            // приветствие: версия 5, 1 метод (без авторизации)
            os.write(new byte[]{0x05, 0x01, 0x00});
            os.flush();
            byte[] choice = new byte[2];
            readFully(in, choice);
            if (choice[0] != 0x05 || choice[1] != 0x00) return false;

            // CONNECT по доменному имени (ATYP=0x03): сервер сам резолвит «host»
            byte[] hb = host.getBytes("UTF-8");
            byte[] req = new byte[7 + hb.length];
            req[0] = 0x05; req[1] = 0x01; req[2] = 0x00; req[3] = 0x03;
            req[4] = (byte) hb.length;
            System.arraycopy(hb, 0, req, 5, hb.length);
            req[5 + hb.length] = (byte) ((port >> 8) & 0xFF);
            req[6 + hb.length] = (byte) (port & 0xFF);
            os.write(req);
            os.flush();

            byte[] rep = new byte[4];
            readFully(in, rep);
            if (rep[1] != 0x00) return false;
            int atyp = rep[3] & 0xFF;
            int skip;
            if (atyp == 0x01) skip = 4;
            else if (atyp == 0x04) skip = 16;
            else if (atyp == 0x03) { int l = in.read(); if (l < 0) return false; skip = l; }
            else return false;
            readFully(in, new byte[skip + 2]); // BND.ADDR + BND.PORT

            // канал открыт — шлём HTTP-GET к host:port
            String req2 = "GET " + path + " HTTP/1.1\r\n"
                        + "Host: " + host + "\r\n"
                        + "Connection: close\r\n\r\n";
            os.write(req2.getBytes("UTF-8"));
            os.flush();
            // первый байт ответа пришёл — трафик идёт
            int first = in.read();
            if (first < 0) return false;
            if (out == null) return true;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            bo.write(first);
            byte[] buf = new byte[4096];
            int n;
            try {
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            } catch (Exception ignore) { /* SO_TIMEOUT — берём то, что успели */ }

            String raw = new String(bo.toByteArray(), "UTF-8");
            int idx = raw.indexOf("\r\n\r\n");
            out.append(idx >= 0 ? raw.substring(idx + 4) : raw); // отбрасываем HTTP-заголовки
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void readFully(InputStream in, byte[] buf) throws Exception {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new Exception("соединение закрыто");
            off += n;
        }
    }
}
