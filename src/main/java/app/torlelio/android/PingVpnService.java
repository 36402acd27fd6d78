/*
 * Runs the VPN as a started foreground service. onStartCommand starts work on its own thread. work
 * fetches the server list, races links until one answers, establishes the TUN, starts the native
 * core process with the TUN's descriptor, and then loops in keep. On a link switch the TUN stays
 * open and only the core is destroyed and started again on a newly raced link. running is the stop
 * flag shared by the worker, race and keep. teardown clears it and releases core, tun and the
 * tunnel port under the same lock that open and start take. Every state change goes through
 * report.
 */
package app.torlelio.android;

import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tunnel: fetches the subscription, races its links, runs the core behind a TUN on the
 * winner, watches it, and switches to another link with the TUN kept up when it fails.
 */
public class PingVpnService extends VpnService {
    /**
     * The action sent by MainActivity's disconnect. It is checked before the running guard, so it
     * takes effect while connected.
     */
    static final String STOP = "app.torlelio.android.STOP";
    private static final String TITLE = "Ping Plus";
    /** Pause between two checks while on, and the failed pings in a row that count as lost. */
    private static final int EVERY = 3000, LOST = 3;

    /** A failure whose message is shown to the user. */
    static final class Fail extends Exception {
        Fail(String message) {
            super(message);
        }
    }

    /**
     * Written by onStartCommand and teardown, and read by the worker thread and the race's stop
     * check. It is volatile so the loops see a stop without taking the lock.
     */
    private volatile boolean running;
    /**
     * Read from the intent's "quick" extra. It only decides whether a failed first connect raises
     * an alert notification.
     */
    private boolean quick;
    /**
     * Only read or replaced under this object's lock, so start never launches the core after
     * teardown has set it to null.
     */
    private ParcelFileDescriptor tun;
    /**
     * Replaced in start and destroyed in switchLink and teardown. keep reads it once per check to
     * see whether the core has exited.
     */
    private Process core;
    /**
     * A loopback port chosen in start and written into the core's config. keep passes it to
     * Finder.ask, and it is copied to Net.tunnelPort only after READY.
     */
    private int statsPort;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Tr.load(this);
        // A null intent, as on a system restart, is not a stop and falls through to a normal
        // start.
        if (intent != null && STOP.equals(intent.getAction())) {
            onRevoke();
            return START_NOT_STICKY;
        }
        // A second start while running is ignored, so repeated connects never start two workers.
        if (running) return START_NOT_STICKY;
        running = true;
        quick = intent != null && intent.getBooleanExtra("quick", false);
        // The service becomes foreground with the "connecting" notification before the worker
        // thread starts.
        startForeground(Notify.ONGOING, Notify.ongoing(this, TITLE, Tr.t("در حال اتصال…")));
        report("trying", "");
        new Thread(this::work, "torlelio-vpn").start();
        return START_NOT_STICKY;
    }

    /** STOP, and the user taking the VPN away: tear down and report "off". */
    @Override
    public void onRevoke() {
        teardown();
        report("off", Tr.t("قطع شد"));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        teardown();
        super.onDestroy();
    }

    private void report(String state, String text) {
        MainActivity.status(state, text);
        PingTile.refresh(this);
    }

    /** The subscription's servers, each url with its port applied and _i its index. */
    static List<JSONObject> fetch(Context c) throws Fail {
        // Failures are checked in this order: no link; not https or missing host or path; network
        // error; non-200 reply; status not "active"; no servers. Each one becomes a Fail carrying
        // a user-facing message.
        String sub = Opts.p(c).getString("sub", "");
        if (sub.isEmpty()) throw new Fail(Tr.t("برای اتصال، وارد حساب شوید"));
        Uri link = Uri.parse(sub);
        if (!"https".equals(link.getScheme()) || link.getHost() == null || link.getEncodedPath() == null)
            throw new Fail(Tr.t("لینک اشتراک معتبر نیست"));
        String query = link.getEncodedQuery();
        Net.Reply reply;
        try {
            // Only the link's encoded path and query are passed to Net.call; its scheme and host
            // serve only the validity check above.
            reply = Net.call(c, "GET", link.getEncodedPath() + (query == null ? "" : "?" + query), null, null);
        } catch (IOException e) {
            throw new Fail(Tr.t("به سرور اشتراک وصل نشد"));
        }
        if (reply.code != 200) throw new Fail(Tr.f("سرور اشتراک پاسخ نداد (%s)", reply.code));
        try {
            JSONObject body = new JSONObject(reply.body);
            if (!"active".equals(body.optString("status"))) throw new Fail(Tr.t("اشتراک فعال نیست"));
            JSONArray servers = body.optJSONArray("servers");
            if (servers == null || servers.length() == 0) throw new Fail(Tr.t("سروری در دسترس نیست"));
            // When bases is missing, String.valueOf turns the null array into the text "null", and
            // that is what gets passed on.
            Net.setBases(c, String.valueOf(body.optJSONArray("bases")));
            Reminder.schedule(c, body.optLong("expires"));
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // put returns the same object, so each server is changed in place: url is
                // rewritten with its port, and _i records its position i, which race later matches
                // against failure indices.
                out.add(server.put("url", XrayConfig.withPort(server.optString("url"), server.optInt("port")))
                        .put("_i", i));
            }
            return out;
        } catch (JSONException e) {
            // A malformed body gets the same message as a non-200 reply, including the reply code.
            throw new Fail(Tr.f("سرور اشتراک پاسخ نداد (%s)", reply.code));
        }
    }

    private void work() {
        try {
            List<JSONObject> queue = fetch(this);
            // race may return null, and it also reorders queue, putting untried and later-winning
            // links in front.
            JSONObject link = race(queue);
            if (link == null) throw new Fail(Tr.t("اینترنت از هیچ روشی رد نشد؛ شبکه را عوض کنید یا کمی بعد دوباره امتحان کنید"));
            String url = link.getString("url");
            open(url);
            start(url);
            report("on", "");
            // keep gets the same queue race reordered, so a switch tries the wave's leftovers
            // first.
            keep(queue, XrayConfig.isWg(url));
        } catch (Fail e) {
            // A Fail arriving after a stop is not reported, because the stop has already cleared
            // running.
            if (!running) return;
            report("off", e.getMessage());
            // The alert is raised only for quick starts, and only when Opts.alert permits it.
            if (quick && Opts.alert(this)) Notify.alert(this, Notify.ALERT, Tr.t("Ping Plus وصل نشد"), e.getMessage());
            teardown();
            stopSelf();
        } catch (JSONException | InterruptedException ignored) {
            // a stop during the race ends the work
        }
    }

    /**
     * Races waves off the queue until one has winners. The wave's other links that did not fail
     * (later winners, and those the early end left untried) go back in front for a switch.
     */
    private JSONObject race(List<JSONObject> queue) throws InterruptedException {
        // Stops with null when the queue empties or running turns false, and otherwise keeps
        // racing waves until one has a winner.
        while (running && !queue.isEmpty()) {
            List<JSONObject> wave = Race.wave(queue);
            // Indices of links that answered not-ok. They are used below to drop those links from
            // the leftovers.
            Set<Integer> failed = new HashSet<>();
            // () -> running lets the race end early on a stop, and each result is also shown in
            // the page's host list.
            List<JSONObject> winners = Race.run(this, wave, () -> running, (i, ok, ms) -> {
                if (!ok) failed.add(i);
                MainActivity.result(i, ok, ms);
            });
            if (!winners.isEmpty()) {
                // Example: a wave with _i 4, 5, 6 and 7, where 5 wins first, 6 also wins, 4 fails
                // and 7 is left untried. Link 5 is removed as the returned winner, 4 as failed,
                // and 6 and 7 go to the front of the queue. The winner is not put back.
                wave.remove(winners.get(0));
                wave.removeIf(link -> failed.contains(link.optInt("_i")));
                queue.addAll(0, wave);
                return winners.get(0);
            }
        }
        return null;
    }

    /** The TUN: a wg link's own address (else a private /30), default route, DNS and split. */
    private void open(String url) throws Fail {
        Builder builder = new Builder().setSession(TITLE).setMtu(1400);
        try {
            String address = XrayConfig.isWg(url) ? Uri.parse(url).getQueryParameter("address") : null;
            String[] parts = address.split(",")[0].trim().split("/");
            builder.addAddress(InetAddress.getByName(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 32);
        } catch (Exception none) {
            builder.addAddress(address("10.111.222.1"), 30);
        }
        builder.addRoute(address("0.0.0.0"), 0);
        for (String dns : Opts.dns(this)) builder.addDnsServer(address(dns));
        String split = Opts.split(this);
        try {
            // A Builder cannot mix allowed and disallowed apps. That is why the app's own
            // exclusion is skipped in "only" mode, where listed apps are the only ones routed.
            if (!"only".equals(split)) builder.addDisallowedApplication(getPackageName());
            // "all" uses an empty list. "only" allows each listed app, and any other value
            // excludes each listed app.
            for (String app : "all".equals(split) ? new ArrayList<String>() : Opts.apps(this)) {
                try {
                    if ("only".equals(split)) builder.addAllowedApplication(app);
                    else builder.addDisallowedApplication(app);
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    // an app that is no longer installed is left out
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        // establish returns null when VPN consent is missing or has been revoked.
        ParcelFileDescriptor fd = builder.establish();
        if (fd == null) throw new Fail(Tr.t("اجازهٔ VPN داده نشده است"));
        // If a stop came while the TUN was being built, the new descriptor is closed instead of
        // stored, so teardown never has to find it.
        synchronized (this) {
            if (running) tun = fd;
            else close(fd);
        }
    }

    /** Runs the core on the link's config over the TUN and waits for READY. */
    private void start(String url) throws Fail {
        Process process;
        String line;
        try {
            // Binding port 0 on loopback picks a free port. The socket closes at the end of the
            // try, before the core is started.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                statsPort = free.getLocalPort();
            }
            // The config file is rewritten on every start, including after a switch.
            File config = new File(getFilesDir(), "tunnel.json");
            try (FileOutputStream out = new FileOutputStream(config)) {
                out.write(XrayConfig.build(url, statsPort).getBytes(StandardCharsets.UTF_8));
            }
            // The core is an executable in the native library folder. Merging stderr into stdout
            // lets the READY and ERROR lines be seen on either stream.
            ProcessBuilder builder = new ProcessBuilder(getApplicationInfo().nativeLibraryDir + "/libpingpluscore.so",
                    "run", config.getAbsolutePath()).redirectErrorStream(true).directory(getFilesDir());
            synchronized (this) {
                if (tun == null) throw new Fail(Tr.t("قطع شد"));
                // The TUN's descriptor number is passed in the xray.tun.fd environment variable,
                // while the lock keeps teardown from closing it between the check and the launch.
                builder.environment().put("xray.tun.fd", String.valueOf(tun.getFd()));
                process = core = builder.start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // Output lines are read and discarded until one starts with READY or ERROR, or the
            // stream ends.
            while ((line = reader.readLine()) != null && !line.startsWith("READY") && !line.startsWith("ERROR")) {
            }
        } catch (IOException | JSONException e) {
            throw new Fail(Tr.t("هستهٔ اتصال اجرا نشد"));
        }
        // The output ended with neither marker, which means the core stopped before reporting
        // ready.
        if (line == null) throw new Fail(Tr.t("هستهٔ اتصال اجرا نشد"));
        // substring(5) drops the word ERROR: "ERROR bad config" gives "bad config".
        if (line.startsWith("ERROR")) throw new Fail(Tr.f("خطای هسته: %s", line.substring(5).trim()));
        // The port is published only once the core is ready. switchLink and teardown set it back
        // to 0.
        Net.tunnelPort = statsPort;
    }

    /** While on: ping, rate and the notification; a dead core or lost pings switch the link. */
    private void keep(List<JSONObject> queue, boolean wg) throws InterruptedException {
        int uid = getApplicationInfo().uid, failed = 0;
        // Baseline byte count and time for the first rate computation.
        long bytes = traffic(uid), at = System.currentTimeMillis();
        String ping = null;
        Notify.show(this, Notify.ONGOING, Notify.ongoing(this, TITLE,
                Tr.t(Opts.notif(this) ? "پینگ در حال اندازه‌گیری…" : "متصل")));
        while (running) {
            Thread.sleep(EVERY);
            if (!running) return;
            // wg links are not pinged: ms is fixed at 1, which counts as success, so a wg link
            // switches only when its core dies.
            int ms = wg ? 1 : Finder.ask(statsPort);
            // The count of failed pings in a row. Failures on checks 1 and 2 then a success on 3
            // reset it to 0, while three failures in a row (LOST) trigger a switch.
            failed = ms > 0 ? 0 : failed + 1;
            Process current = core;
            if (current == null || !current.isAlive() || failed >= LOST) {
                // switchLink returns whether the new link is wg, which decides how the following
                // checks ping. If no link works, it tears down and running becomes false.
                wg = switchLink(queue);
                if (!running) return;
                failed = 0;
                // Clearing ping makes the notification say "measuring" until the new link answers
                // a ping.
                ping = null;
                continue;
            }
            if (!wg && ms > 0) ping = Notify.num(ms) + " ms";
            long now = System.currentTimeMillis(), total = traffic(uid);
            // Bytes per second over the real interval: 600000 bytes in 3000 ms gives 600000 * 1000
            // / 3000 = 200000. The max calls guard against a counter going down and a zero
            // interval.
            String rate = Notify.rate(Math.max(0, total - bytes) * 1000 / Math.max(1, now - at));
            bytes = total;
            at = now;
            // The notification is refreshed only when Opts.notif is on.
            if (Opts.notif(this)) Notify.show(this, Notify.ONGOING, Notify.ongoing(this, TITLE,
                    wg || ping != null ? Tr.f("متصل · %s · %s", wg ? "—" : ping, rate) : Tr.t("پینگ در حال اندازه‌گیری…")));
        }
    }

    /** Races the rest of the queue behind the kept TUN; no winner ends the connection. */
    private boolean switchLink(List<JSONObject> queue) throws InterruptedException {
        report("switching", Tr.t("در حال پیدا کردن مسیر دیگر…"));
        Notify.show(this, Notify.ONGOING, Notify.ongoing(this, TITLE, Tr.t("اینترنت بیرون از VPN باز نمی‌شود")));
        synchronized (this) {
            // Only the core is stopped. The TUN stays established, so apps keep their route while
            // another link is raced.
            if (core != null) core.destroy();
        }
        // Cleared because no core is listening on the stats port until start succeeds again.
        Net.tunnelPort = 0;
        JSONObject link = race(queue);
        try {
            if (link == null) throw new Fail(Tr.t("اتصال قطع شد و اینترنت از هیچ روشی رد نشد"));
            String url = link.getString("url");
            start(url);
            report("on", "");
            return XrayConfig.isWg(url);
        } catch (Fail | JSONException e) {
            // A stop during the switch returns quietly, because the stop has already cleared
            // running.
            if (!running) return false;
            if (Opts.alert(this)) Notify.alert(this, Notify.ALERT, Tr.t("اتصال Ping Plus قطع شد"),
                    Tr.t("اتصال قطع شد و اینترنت از هیچ روشی رد نشد"));
            // teardown comes before the "off" report, so the tile and page are refreshed after the
            // core and TUN are gone.
            teardown();
            report("off", Tr.t("اتصال قطع شد و اینترنت از هیچ روشی رد نشد"));
            stopSelf();
            return false;
        }
    }

    /** A numeric address, never looked up. */
    private static InetAddress address(String numeric) {
        try {
            return InetAddress.getByName(numeric);
        } catch (java.net.UnknownHostException e) {
            // Wraps the checked exception so open can call this without handling it.
            throw new IllegalArgumentException(e);
        }
    }

    private static long traffic(int uid) {
        // TrafficStats returns UNSUPPORTED (-1) when counts are unavailable, and max(0, …) keeps
        // that from subtracting from the total.
        return Math.max(0, TrafficStats.getUidRxBytes(uid)) + Math.max(0, TrafficStats.getUidTxBytes(uid));
    }

    /** Core destroyed, TUN closed, tunnelPort cleared, the ongoing notification gone. */
    private synchronized void teardown() {
        // running is cleared under the lock, so open and start, which check running or tun under
        // the same lock, afterwards neither store a new descriptor nor launch the core.
        running = false;
        if (core != null) core.destroy();
        core = null;
        // Every field is null-checked or reset, so when onDestroy runs this after onRevoke,
        // nothing is left to release.
        close(tun);
        tun = null;
        Net.tunnelPort = 0;
        stopForeground(STOP_FOREGROUND_REMOVE);
        Notify.cancel(this, Notify.ONGOING);
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            if (fd != null) fd.close();
        } catch (IOException ignored) {
        }
    }
}
