package app.torlelio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start example that ./start runs (not one of the tests): the app under Robolectric, with the
 * host's part only. It connects to the subscription in -Dtorlelio.sub through the page's bridge,
 * prints each state and the ongoing notification's text as they change, and disconnects on Enter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Tun.class)
public class Start {
    @Test
    public void run() throws Exception {
        Context app = Host.app();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.Bridge bridge = Host.bridge(activity);
        bridge.setSub(System.getProperty("torlelio.sub"));
        bridge.connect();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Thread enter = new Thread(() -> {
            try {
                System.in.read();
            } catch (Exception ignored) {
            }
        });
        enter.setDaemon(true);
        enter.start();
        System.out.println("Press Enter to disconnect.");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] shown = {""};
        Runnable print = () -> {
            Notification n = shadowOf(nm).getNotification(Notify.ONGOING);
            String now = "state: " + bridge.state() + " " + bridge.text()
                    + (n == null ? "" : "\nnotification: " + n.extras.getString(Notification.EXTRA_TEXT));
            if (!now.equals(shown[0])) System.out.println(now);
            shown[0] = now;
        };
        while (enter.isAlive()) {
            Host.until(500, () -> false);
            print.run();
        }
        bridge.disconnect();
        Host.until(5000, () -> "off".equals(MainActivity.state()));
        print.run();
    }
}
