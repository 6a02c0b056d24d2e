package dev.jarvis.vpn;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Список адресов сервера отчётов: сохранённый в настройках — первым,
 * затем запасные адреса по IP.
 */
public final class Servers {

    private static final String[] FALLBACKS = new String[] {
        "http://203.0.113.1:80",
        "http://203.0.113.1",
        "http://203.0.113.2",
    };

    private Servers() {}

    private static String norm(String s) {
        if (s == null) return "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Все кандидаты без повторов; сохранённый в настройках — всегда первый. */
    public static List<String> candidates(Prefs p) {
        Set<String> out = new LinkedHashSet<>();
        String s = norm(p.server());
        if (!s.isEmpty()) out.add(s);
        for (String f : FALLBACKS) out.add(f);
        return new ArrayList<>(out);
    }
}
