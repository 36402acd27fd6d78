package app.torlelio.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** "Find working host": xray-backed urls are probed in batches through local SOCKS inbounds of a test
 *  core (one core at a time), wg urls afterwards through the core's awgtest mode. */
final class Finder {
    /**
     * result is called from the search thread and, for xray batches, from up to ten probe threads
     * at once, so it must tolerate concurrent calls. done ends each run.
     */
    interface Sink {
        void result(int index, boolean ok, int ms);

        void done(boolean stopped);
    }

    private static final int BATCH = 10;
    /**
     * Each start takes a new number. Every loop compares it with its own run and exits once they
     * differ.
     */
    private static volatile int generation;
    /**
     * The one running core, kept so stop() can kill it; null between batches.
     */
    private static volatile Process core;

    private Finder() {
    }

    /** Stops a search in flight: bumps the generation so every loop exits, and destroys the live core. */
    static void stop() {
        generation++;
        Process current = core;
        if (current != null) {
            current.destroy();
        }
    }

    /** Probes the urls on a background thread, reporting every result to sink (failures too); stops early
     *  once at least limit hosts answered (0 for no limit). */
    static void start(Context context, JSONArray urls, int limit, Sink sink) {
        // Ends any earlier search before this one takes its number.
        stop();
        final int run = ++generation;
        Thread thread = new Thread(() -> {
            List<Integer> xray = new ArrayList<>();
            List<Integer> wireguard = new ArrayList<>();
            boolean stopped = false;
            // Indices stay positions in urls, so every result maps back to the caller's list.
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.optJSONObject(i).optString("url");
                (XrayConfig.isWg(url) ? wireguard : xray).add(i);
            }
            int run_found = 0;
            // Batches of 10, each through its own core: 25 xray urls run as 0-9, 10-19 and 20-24.
            for (int from = 0; from < xray.size() && run == generation; from += BATCH) {
                run_found += xray(context, run, urls, xray.subList(from, Math.min(from + BATCH, xray.size())), sink);
                // The limit is checked only between batches, so one batch can push the count past
                // it. All of that batch's results are still reported.
                if (limit > 0 && run_found >= limit) {
                    break;
                }
            }
            // wg hosts are probed only when no stop came and the xray batches left the limit
            // unmet.
            if (run == generation && !wireguard.isEmpty() && (limit == 0 || run_found < limit)) {
                wg(context, run, urls, wireguard, sink);
            }
            if (run != generation) {
                stopped = true;
            }
            sink.done(stopped);
        }, "torlelio-find");
        // Daemon, so the search does not block JVM exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the core in mode (test|awgtest) over config, registers it, and returns it. */
    private static Process launch(Context context, String mode, String filename, String config) throws Exception {
        File configFile = new File(context.getFilesDir(), filename);
        try (FileOutputStream out = new FileOutputStream(configFile)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        // stderr is merged into stdout so the READY/ERROR scan sees both, and one reader drains
        // them.
        Process process = new ProcessBuilder(
                context.getApplicationInfo().nativeLibraryDir + "/libpingpluscore.so",
                mode, configFile.getAbsolutePath())
                .redirectErrorStream(true)
                .directory(context.getFilesDir())
                .start();
        // Registered before returning so stop() can destroy it while a batch waits.
        core = process;
        return process;
    }

    /** Probes one batch through a single test core; returns how many answered. */
    private static int xray(Context context, int run, JSONArray urls, List<Integer> indices, Sink sink) {
        // Loopback ports run from base to base+9. base is 41000-55999, so the highest port is
        // 56008.
        final int base = 41000 + new SecureRandom().nextInt(15000);
        // An array so the probe lambdas can update it. The increments are synchronized because the
        // probes run in parallel.
        final int[] found = {0};
        Process process = null;
        try {
            JSONArray inbounds = new JSONArray();
            JSONArray outbounds = new JSONArray();
            JSONArray rules = new JSONArray();
            List<Integer> built = new ArrayList<>();
            // pos links inbound i<pos>, port base+pos and outbound o<pos> through one routing
            // rule. A url that cannot be built is reported failed at once and gets no inbound.
            for (int pos = 0; pos < indices.size(); pos++) {
                try {
                    JSONObject config = urls.getJSONObject(indices.get(pos));
                    outbounds.put(XrayConfig.outbound(config.getString("url")).put("tag", "o" + pos));
                } catch (Exception e) {
                    sink.result(indices.get(pos), false, 0);
                    continue;
                }
                inbounds.put(new JSONObject()
                        .put("tag", "i" + pos)
                        .put("listen", "127.0.0.1")
                        .put("port", base + pos)
                        .put("protocol", "socks")
                        .put("settings", new JSONObject().put("udp", false)));
                rules.put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("i" + pos))
                        .put("outboundTag", "o" + pos));
                built.add(pos);
            }
            XrayConfig.addFragments(outbounds);
            JSONObject probeConfig = new JSONObject()
                    .put("log", new JSONObject().put("loglevel", "none"))
                    .put("inbounds", inbounds)
                    .put("outbounds", outbounds)
                    .put("routing", new JSONObject().put("rules", rules));
            process = launch(context, "test", "find.json", probeConfig.toString());
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Skips core output until a READY or ERROR line. End of stream means the core exited
            // first.
            while ((line = reader.readLine()) != null && !line.startsWith("READY") && !line.startsWith("ERROR")) {
            }
            // Core exit or ERROR fails every url of the batch that was built, unless a stop
            // destroyed the core: after a stop nothing is reported.
            if (line == null || line.startsWith("ERROR")) {
                for (int pos : built) {
                    if (run == generation) {
                        sink.result(indices.get(pos), false, 0);
                    }
                }
                return 0;
            }
            CountDownLatch all = new CountDownLatch(built.size());
            for (int pos : built) {
                Thread probe = new Thread(() -> {
                    // A stop before the probe runs skips the request. After a stop nothing is
                    // reported, but the latch is still counted down.
                    int ms = run == generation ? ask(base + pos) : 0;
                    if (run == generation) {
                        if (ms > 0) {
                            synchronized (found) {
                                found[0]++;
                            }
                        }
                        sink.result(indices.get(pos), ms > 0, ms);
                    }
                    all.countDown();
                });
                probe.setDaemon(true);
                probe.start();
            }
            // A probe can take up to 9 s to connect plus 9 s to read, so 22 s covers one full
            // attempt. The core is destroyed afterwards even if a probe is still running, and that
            // probe then ends in failure.
            all.await(22, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.i("torlelio-find", String.valueOf(e));
        } finally {
            if (process != null) {
                process.destroy();
            }
            // Cleared whether the batch finished, failed or was stopped, but only while it is still
            // this batch's core; a newer search may have launched its own.
            if (core == process) {
                core = null;
            }
        }
        return found[0];
    }

    /** One SOCKS probe; returns the round trip in ms, 0 when nothing answered. */
    static int ask(int port) {
        try {
            final long started = System.nanoTime();
            // generate_204 answers with an empty 204. A 200 is accepted too.
            URL probe = new URL("http://cp.cloudflare.com/generate_204");
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", port));
            HttpURLConnection connection = (HttpURLConnection) probe.openConnection(proxy);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(9000);
            connection.setUseCaches(false);
            // Asks for the connection to close, so a later probe opens its own connection instead
            // of reusing this one.
            connection.setRequestProperty("Connection", "close");
            final int code = connection.getResponseCode();
            connection.disconnect();
            // Times below 1 ms are raised to 1, since 0 means failure: 0.4 ms reports as 1.
            return code == 204 || code == 200 ? Math.max(1, (int) ((System.nanoTime() - started) / 1_000_000)) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** awgtest prints lines "index status ms"; status "ok" marks a working host. */
    private static void wg(Context context, int run, JSONArray urls, List<Integer> indices, Sink sink) {
        Process process = null;
        // Indices whose config was built and that have no result yet.
        List<Integer> left = new ArrayList<>();
        try {
            JSONArray configs = new JSONArray();
            for (int index : indices) {
                // A url that cannot be built is reported failed at once and gets no config.
                try {
                    JSONObject config = new JSONObject(XrayConfig.build(urls.getJSONObject(index).getString("url"), 0));
                    configs.put(config.getJSONObject("torlelio_awg"));
                } catch (Exception e) {
                    sink.result(index, false, 0);
                    continue;
                }
                left.add(index);
            }
            // configs keeps the order of built, so the index awgtest prints is a position in built,
            // not in urls.
            List<Integer> built = new ArrayList<>(left);
            process = launch(context, "awgtest", "findwg.json", configs.toString());
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // The generation is checked before each read. stop() also destroys the core, which
            // ends readLine.
            while (run == generation && (line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                // Lines that are not three fields with an in-range numeric index and a numeric ms
                // are ignored.
                if (parts.length == 3 && parts[0].matches("\\d+") && parts[2].matches("\\d+")
                        && Integer.parseInt(parts[0]) < built.size()) {
                    Integer index = built.get(Integer.parseInt(parts[0]));
                    left.remove(index);
                    sink.result(index, "ok".equals(parts[1]), Integer.parseInt(parts[2]));
                }
            }
        } catch (Exception e) {
            Log.i("torlelio-find", String.valueOf(e));
        } finally {
            if (process != null) {
                process.destroy();
            }
            // Cleared only while it is still this batch's core; a newer search may have launched its own.
            if (core == process) {
                core = null;
            }
        }
        // Urls the core left without a result fail, unless a stop ended the run.
        if (run == generation) {
            for (int index : left) {
                sink.result(index, false, 0);
            }
        }
    }
}
