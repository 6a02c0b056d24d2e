package stub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import dev.jarvis.vpn.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * СТЕНД вместо телефона для запуска приложения здесь: стенды сервера и узла (Host),
 * затем MainActivity в Robolectric по ссылке подписки <стенд сервера>/sub/<code>;
 * печатает экран, пока работа не кончится, и всё останавливает.
 * Запуск: mvn -q test-compile exec:exec [-Dcode=...]
 */
public final class Launcher {

    public static void main(String[] args) {
        System.setProperty("jarvis.code", args.length > 0 ? args[0] : "demo");
        Result r = new JUnitCore().run(Screen.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Хост Robolectric: в нём живёт MainActivity. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Screen {
        @Test
        public void run() throws Exception {
            Host.prepare(RuntimeEnvironment.getApplication(), Host.SERVER);
            Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse(Host.SERVER + "/sub/" + System.getProperty("jarvis.code")));
            Activity act = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            Host.watch(act, System.out);
        }
    }
}
