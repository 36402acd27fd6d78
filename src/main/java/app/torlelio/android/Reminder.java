package app.torlelio.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local expiry reminder: one alarm 48h before expiry, or 8h before if the
 * 48h mark has passed; re-armed after each reminder.
 */
public class Reminder extends BroadcastReceiver {
    private static final long DAY = 86_400_000L;

    /** expires is a unix timestamp in seconds; 0 cancels. */
    static void schedule(Context ctx, long expires) {
        Opts.p(ctx).edit().putLong("expires", expires).apply();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 3, new Intent(ctx, Reminder.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancels first so an earlier alarm never survives. The same request code and intent
        // always map to one PendingIntent.
        am.cancel(pi);
        if (expires <= 0 || !Opts.remind(ctx)) return;
        long end = expires * 1000L, now = System.currentTimeMillis();
        long t = end - 2 * DAY;
        // Example: 30h left means the 48h mark has passed, so the alarm fires 22h from now.
        if (t <= now + 60_000) t = end - 8 * 3600_000L;
        // A mark must be at least a minute ahead to be used.
        if (t <= now + 60_000) t = 0; // less than 8h left: too late to warn
        if (t > 0) am.set(AlarmManager.RTC, t, pi);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        long end = Opts.p(ctx).getLong("expires", 0) * 1000L;
        long left = end - System.currentTimeMillis();
        if (end <= 0 || left <= 0 || !Opts.remind(ctx)) return;
        // Rounds up: 30h left shows 2 days, 5h shows 1.
        long days = Math.max(1, (left + DAY - 1) / DAY);
        Tr.load(ctx);
        Notify.alert(ctx, Notify.REMIND, Tr.t("اشتراک Ping Plus رو به پایان است"),
                days <= 1
                    ? Tr.t("کمتر از یک روز از اشتراک شما مانده است. برای قطع نشدن، از داخل اپ تمدید کنید.")
                    : Tr.f("%s روز از اشتراک شما مانده است. برای قطع نشدن، از داخل اپ تمدید کنید.", Notify.num(days)));
        // After the 48h reminder this arms the 8h one. After the 8h reminder both marks have
        // passed and nothing is armed.
        schedule(ctx, end / 1000L); // next alarm, if one is still due
    }
}
