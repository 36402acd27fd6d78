package app.torlelio.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Races a wave of candidate links: Xray links share one core process with a
 * SOCKS inbound per link, each WireGuard link gets its own awgtest process.
 * Once a link carries traffic, the others get GRACE ms to finish; the whole
 * race is capped at TIMEOUT ms.
 */
final class Race {
    static final int WIDTH = 8;
    private static final int GRACE = 600;
    private static final int TIMEOUT = 11000;

    interface Sink {
        /** Called only from run()'s thread. */
        void tried(int i, boolean ok, int ms);
    }

    private Race() {}

    /** Removes and returns up to WIDTH picks; a WireGuard entry whose
     *  server and proto already appear in this wave stays queued. */
    static List<JSONObject> wave(List<JSONObject> queue) {
        List<JSONObject> batch = new ArrayList<>();
        Set<String> used = new HashSet<>();
        // Iterates a copy because matched entries are removed from queue inside the loop.
        for (JSONObject o : new ArrayList<>(queue)) {
            if (batch.size() >= WIDTH) break;
            String u = o.optString("url");
            // used.add is false for a repeat server+proto pair, so a second WireGuard entry for
            // the same endpoint is skipped and stays queued for a later wave. Non-WireGuard
            // entries are never deduplicated.
            if (XrayConfig.isWg(u) && !used.add(o.optString("server") + o.optString("proto")))
                continue;
            batch.add(o);
            queue.remove(o);
        }
        return batch;
    }

    /** Blocking: races the batch, returns the entries that carried traffic,
     *  in batch order. */
    static List<JSONObject> run(Context ctx, List<JSONObject> batch, java.util.function.BooleanSupplier alive,
                                Sink sink) throws InterruptedException {
        long t0 = System.nanoTime();
        BlockingQueue<int[]> out = new LinkedBlockingQueue<>();
        List<Process> procs = new ArrayList<>();
        boolean[] sealed = {false};
        int n = batch.size();
        int[] state = new int[n]; // 0 pending, 1 alive, 2 dead
        try {
            xray(ctx, batch, out, procs, sealed);
            for (int i = 0; i < batch.size(); i++)
                if (XrayConfig.isWg(batch.get(i).optString("url")))
                    wg(ctx, batch.get(i), i, out, procs, sealed);
            int pending = batch.size();
            long deadline = System.currentTimeMillis() + TIMEOUT;
            long grace = Long.MAX_VALUE;
            while (pending > 0 && alive.getAsBoolean()) {
                long now = System.currentTimeMillis();
                long until = Math.min(deadline, grace);
                if (now >= until) break;
                int[] r = out.poll(Math.min(until - now, 300), TimeUnit.MILLISECONDS);
                // A null poll is the 300 ms tick that rechecks alive() and the deadlines. Only the
                // first result per index counts. A core failure after probes were spawned can post
                // a second result for an index.
                if (r == null || state[r[0]] != 0) continue;
                // r[1] is the time in ms, and 0 means failure. The racers never report success as
                // 0.
                state[r[0]] = r[1] > 0 ? 1 : 2;
                pending--;
                Log.i("torlelio", "race " + batch.get(r[0]).optString("proto") + " " + r[1] + " ms after " + ((System.nanoTime() - t0) / 1_000_000));
                // Reports the entry's own _i field, not its batch position.
                sink.tried(batch.get(r[0]).optInt("_i", -1), r[1] > 0, r[1]);
                // The first entry that carries traffic wins; the rest get
                // GRACE to also finish.
                int leader = -1; boolean stillPending = false;
                // The scan stops at the first alive entry, so stillPending only sees entries
                // before it. States [2,1,0] end the race at once. States [0,1] start the grace
                // period.
                for (int k = 0; k < n && leader < 0; k++) {
                    if (state[k] == 1) leader = k;
                    else if (state[k] == 0) stillPending = true;
                }
                // Earlier entries take priority: the race ends as soon as no entry ahead of the
                // lowest-index winner is pending, even if later entries are still running.
                if (leader >= 0 && !stillPending) break;
                // Grace starts once, at the first leader, and is never extended.
                if (leader >= 0 && grace == Long.MAX_VALUE) grace = System.currentTimeMillis() + GRACE;
            }
            // Pending entries are reported as failed only when the race ran to the timeout (10950
            // ms or more) and is still wanted. Leaving early on a winner or on grace reports
            // nothing for them.
            if ((System.nanoTime() - t0) / 1_000_000 >= TIMEOUT - 50 && alive.getAsBoolean())
                for (int i = 0; i < n; i++)
                    if (state[i] == 0) sink.tried(batch.get(i).optInt("_i", -1), false, 0);
        } finally {
            // Seal before killing: a racer thread still about to launch()
            // must throw instead of starting a process nobody will reap.
            synchronized (procs) { sealed[0] = true; for (Process p : procs) p.destroy(); }
        }
        // Includes every entry that went alive, including late ones that finished within grace.
        List<JSONObject> winners = new ArrayList<>();
        for (int i = 0; i < n; i++) if (state[i] == 1) winners.add(batch.get(i));
        return winners;
    }

    /** Writes the config to a random file and starts the core on it;
     *  throws if teardown already started. */
    private static Process launch(Context ctx, String mode, String cfg, List<Process> procs, boolean[] sealed) throws Exception {
        byte[] rnd = new byte[6]; new java.security.SecureRandom().nextBytes(rnd);
        // 6 random bytes give a name of at most 12 hex digits. BigInteger drops leading zeros.
        File f = new File(ctx.getFilesDir(), "race" + new java.math.BigInteger(1, rnd).toString(16) + ".json");
        try (FileOutputStream fo = new FileOutputStream(f)) { fo.write(cfg.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
        synchronized (procs) {
            // Checked under the same lock as the teardown loop, so a process is either registered
            // before teardown or never started.
            if (sealed[0]) { f.delete(); throw new InterruptedException(); }
            Process p = new ProcessBuilder(ctx.getApplicationInfo().nativeLibraryDir + "/libpingpluscore.so", mode, f.getAbsolutePath())
                .redirectErrorStream(true).directory(ctx.getFilesDir()).start();
            procs.add(p); // registered before any blocking read
            return p;
        }
    }

    private static void thread(String name, Runnable r) {
        // Daemon threads, so a racer blocked on a read does not keep the process alive.
        Thread t = new Thread(r, name); t.setDaemon(true); t.start();
    }

    private static void xray(Context ctx, List<JSONObject> items, BlockingQueue<int[]> out, List<Process> procs, boolean[] sealed) {
        List<Integer> xi = new ArrayList<>();
        JSONArray inb = new JSONArray(), outb = new JSONArray(), rules = new JSONArray();
        // Base falls in 41000..55999. Ports are base plus the batch index, so WireGuard slots
        // leave gaps. With base 41000 and Xray entries 0 and 2, the ports are 41000 and 41002.
        int base = 41000 + new java.security.SecureRandom().nextInt(15000);
        for (int i = 0; i < items.size(); i++) {
            String url = items.get(i).optString("url");
            if (XrayConfig.isWg(url)) continue;
            try {
                JSONObject outbound = XrayConfig.outbound(url).put("tag", "o" + i);
                inb.put(new JSONObject().put("tag", "i" + i).put("listen", "127.0.0.1").put("port", base + i)
                    .put("protocol", "socks").put("settings", new JSONObject().put("udp", false)));
                // Each SOCKS inbound i<n> routes only to its own outbound o<n>, so each port
                // exercises exactly one link.
                rules.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("i" + i)).put("outboundTag", "o" + i));
                outb.put(outbound);
                xi.add(i);
            } catch (Exception e) { out.add(new int[]{i, 0}); }
        }
        if (xi.isEmpty()) return;
        thread("torlelio-race", () -> {
            try {
                // Needed because outbounds with a frag or frag2 mode dial through these tags.
                XrayConfig.addFragments(outb);
                JSONObject cfg = new JSONObject().put("log", new JSONObject().put("loglevel", "none"))
                    .put("inbounds", inb).put("outbounds", outb)
                    .put("routing", new JSONObject().put("rules", rules));
                Process p = launch(ctx, "test", cfg.toString(), procs, sealed);
                String ready = null; String line;
                BufferedReader r = new BufferedReader(new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8));
                // Skips core output until the first READY or ERROR line. End of stream without
                // either counts as failure.
                while ((line = r.readLine()) != null) { if (line.startsWith("READY") || line.startsWith("ERROR")) { ready = line; break; } }
                if (ready == null || ready.startsWith("ERROR"))
                    throw new Exception(ready);
                for (Integer i : xi) {
                    // One thread per link, so a slow probe does not delay the others.
                    thread("torlelio-race", () -> out.add(new int[] { i, Finder.ask(base + i) }));
                }
            } catch (Exception e) {
                Log.i("torlelio", "race core: " + e.getMessage());
                // Any core failure marks every Xray entry in this batch as failed.
                for (Integer i : xi) out.add(new int[] { i, 0 });
            }
        });
    }

    private static void wg(Context ctx, JSONObject item, int idx, BlockingQueue<int[]> out, List<Process> procs, boolean[] sealed) {
        thread("torlelio-race", () -> {
            int ms = 0;
            try {
                // Only the torlelio_awg device is taken from the built config, wrapped in a
                // one-element array.
                String cfg = new JSONArray()
                        .put(new JSONObject(XrayConfig.build(item.getString("url"), 0)).getJSONObject("torlelio_awg"))
                        .toString();
                Process p = launch(ctx, "awgtest", cfg, procs, sealed);
                // The first output line is "<name> ok <ms>" on success.
                String result = new BufferedReader(new java.io.InputStreamReader(p.getInputStream(), java.nio.charset.StandardCharsets.UTF_8))
                        .readLine();
                String[] parts = result == null ? new String[0] : result.trim().split(" ");
                // Requires exactly three fields. "x ok 0" becomes 1 ms so success never reads as
                // failure. Any other line or a parse error leaves 0.
                if (parts.length == 3 && "ok".equals(parts[1])) ms = Math.max(1, Integer.parseInt(parts[2]));
            } catch (Exception ignored) {}
            out.add(new int[] { idx, ms });
        });
    }
}
