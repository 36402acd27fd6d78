/*
 * Builds and posts the app's notifications on two channels: a low-importance one for the ongoing
 * connection notification and a default-importance one for alerts. The methods that touch
 * notifications go through nm(), which loads translations and recreates both channels when the
 * status channel is missing or the language differs from the one last used. ongoing() only builds
 * a notification carrying a disconnect action aimed at PingVpnService; show(), cancel() and
 * alert() post or remove by id.
 */
package app.torlelio.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Notifications: the ongoing connection-status notification and the
 * alerts, each on its own channel. */
final class Notify {
    private Notify() {}

    /**
     * Notification ids; posting again under an id replaces what is shown there.
     */
    static final int ONGOING = 1, ALERT = 2, REMIND = 3;
    private static final String CH_VPN = "vpn", CH_ALERT = "alerts";
    /**
     * Kept per process and starts null, so the first call after a restart recreates the channels
     * once.
     */
    private static String chLang;

    private static NotificationManager nm(Context c) {
        NotificationManager m = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channels are (re)created when missing or when the language has
        // changed, so their names follow the current language.
        Tr.load(c);
        if (m == null) return null;
        // Only the status channel's existence is checked; recreating an existing channel updates
        // its name and description, not its importance.
        if (m.getNotificationChannel(CH_VPN) == null
                || !Tr.lang().equals(chLang)) {
            chLang = Tr.lang();
            NotificationChannel v = new NotificationChannel(CH_VPN,
                    Tr.t("وضعیت اتصال"),
                    NotificationManager.IMPORTANCE_LOW);
            v.setDescription(Tr.t("پینگ، سرعت و دکمهٔ قطع، تا وقتی وصل هستید"));
            v.setShowBadge(false);
            m.createNotificationChannel(v);
            NotificationChannel a = new NotificationChannel(CH_ALERT,
                    Tr.t("هشدارها"),
                    NotificationManager.IMPORTANCE_DEFAULT);
            a.setDescription(Tr.t("قطع شدن اتصال و نزدیک شدن پایان اشتراک"));
            m.createNotificationChannel(a);
        }
        return m;
    }

    static boolean allowed(Context c) {
        NotificationManager m = nm(c);
        // False when the service is unavailable or the user turned notifications off for the app.
        return m != null && m.areNotificationsEnabled();
    }

    static String num(Object o) {
        return Tr.num(o);
    }

    private static PendingIntent openApp(Context c) {
        // Request code 0 with FLAG_UPDATE_CURRENT lets every notification share one intent;
        // SINGLE_TOP reuses a MainActivity already on top.
        return PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification ongoing(Context c, String title, String text) {
        // Called first so the status channel exists before the builder uses it.
        nm(c);
        // Request code 1 keeps this service intent apart from the open-app one; the button sends
        // the STOP action to PingVpnService.
        PendingIntent stop = PendingIntent.getService(c, 1,
                new Intent(c, PingVpnService.class)
                        .setAction("app.torlelio.android.STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing and alert-once, so updates under the same id neither sound again nor can be
        // swiped away.
        Notification.Builder b = new Notification.Builder(c, CH_VPN)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openApp(c))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setColor(0xFF16A34A)
                .addAction(new Notification.Action.Builder(
                        null, Tr.t("قطع اتصال"), stop).build());
        // On Android 12+ show the foreground-service notification immediately.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
            b.setForegroundServiceBehavior(
                    Notification.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    static void show(Context c, int id, Notification n) {
        try {
            NotificationManager m = nm(c);
            if (m != null) m.notify(id, n);
        } catch (Exception ignored) {
            // a notification that cannot be posted is skipped
        }
    }

    static void cancel(Context c, int id) {
        try {
            NotificationManager m = nm(c);
            if (m != null) m.cancel(id);
        } catch (Exception ignored) {
        }
    }

    static void alert(Context c, int id, String title, String text) {
        // Makes sure the alert channel exists; auto-cancel removes the alert on tap and
        // BigTextStyle shows long text in full.
        nm(c);
        show(c, id,
                new Notification.Builder(c, CH_ALERT)
                        .setSmallIcon(R.drawable.ic_stat)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setStyle(new Notification.BigTextStyle().bigText(text))
                        .setContentIntent(openApp(c))
                        .setAutoCancel(true)
                        .setColor(0xFF16A34A)
                        .build());
    }

    /**
     * Binary units: 1,572,864 gives 1.5 MB/s, 2,047 gives 1 KB/s since integer division drops the
     * fraction, and 1,023 stays 1023 B/s.
     */
    static String rate(long bps) {
        if (bps >= 1024 * 1024)
            return String.format(java.util.Locale.US,
                    "%.1f MB/s", bps / 1048576.0);
        if (bps >= 1024) return (bps / 1024) + " KB/s";
        return bps + " B/s";
    }
}
