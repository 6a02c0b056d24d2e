package dev.jarvis.vpn;

/**
 * Состояние VPN. Этот код VPN не поднимает: здесь только флаг,
 * который читают Reporter и SubClient.
 */
public final class VpnServiceEngine {

    /** true, пока VPN поднят: запросы идут через локальный SOCKS ядра. */
    public static volatile boolean running = false;

    private VpnServiceEngine() {}
}
