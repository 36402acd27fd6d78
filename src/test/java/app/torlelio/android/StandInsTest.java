/*
 * Robolectric tests for the code that talks to servers and files: finding reachable hosts through
 * the core, downloading the update and handing it to the installer, choosing which API base
 * Net.call uses, and falling back to the tunnel's socks port when no base answers. Each test
 * builds a subscription or API server through Host, acts through the bridge or calls Net and
 * PingVpnService directly, then checks values pushed to the page, stored options and replies.
 */
package app.torlelio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Tun.class, Host.Page.class})
public class StandInsTest {
    private Application app;
    private MainActivity.Bridge bridge;

    @Before
    public void open() throws Exception {
        app = Host.app();
        bridge = Host.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    // Server entry with a placeholder protocol and port 0 unless the caller overrides it.
    private static JSONObject server(String url) throws Exception {
        return new JSONObject().put("url", url).put("server", "s").put("proto", "p").put("port", 0);
    }

    @Test
    public void findReportsEachHostThroughTheCore() throws Exception {
        int one = Host.freePort(), two = Host.freePort();
        Process proxies = Host.proxies(one, two);
        try {
            JSONArray servers = new JSONArray()
                    .put(server("trojan://secret@127.0.0.1:" + one))
                    .put(server("vless://id@127.0.0.1:1?security=reality&pbk=key").put("port", two))
                    .put(server("trojan://secret@127.0.0.1:" + Host.freePort()))
                    .put(server("wireguard://key@127.0.0.1:" + two + "?publickey=peer&address=10.7.0.2/32"))
                    .put(server("awg://key@127.0.0.1:" + two + "?jc=many"));
            bridge.setSub(Host.subscription("/sub/find", new JSONObject().put("status", "active").put("servers", servers)));
            bridge.find(0);
            // The test waits for the run to report done with false before checking the per-index
            // results.
            assertTrue(Host.until(30000, () -> Host.pushed("done", "false")));
            assertTrue(Host.pushed("hosts", "[{"));
            assertTrue(Host.pushed("result", "0,true"));
            assertTrue(Host.pushed("result", "1,true"));
            assertTrue(Host.pushed("result", "2,false,0"));
            assertTrue(Host.pushed("result", "3,true"));
            assertTrue(Host.pushed("result", "4,false,0"));
        } finally {
            proxies.destroy();
        }
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        bridge.update();
        assertTrue(Host.until(20000, () -> Host.pushed("updated", "true")));
        // Progress reaches 100000 of 100000 bytes, the same size the provider reports for the
        // file.
        assertTrue(Host.pushed("progress", "100000,100000"));
        assertArrayEquals(Files.readAllBytes(Host.APK.toPath()), Files.readAllBytes(ApkProvider.file(app).toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs read permission on the content URI because the APK is served by
        // ApkProvider, not as a plain file.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Robolectric.setupContentProvider(ApkProvider.class, "app.torlelio.android.apk");
        try (Cursor c = app.getContentResolver().query(install.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("TorleLio.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(100_000L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(Uri.parse("content://app.torlelio.android.apk/TorleLio.apk"), install.getData());
    }

    @Test
    public void callSkipsAServerWithAnotherKeyAndKeepsTheOneThatAnswered() throws Exception {
        String[] other = Host.api(0, "other-keys");
        try {
            // A stored good base pointing at a server started with other keys; after the call it
            // must be replaced with Net.MAIN.
            Opts.p(app).edit().putString("goodbase", "https://127.0.0.1:" + other[0]).commit();
            Host.subscription("/sub/pin", new JSONObject().put("status", "active"));
            Net.Reply reply = Net.call(app, "GET", "/sub/pin", null, null);
            assertEquals(200, reply.code);
            assertEquals(Net.MAIN, Opts.p(app).getString("goodbase", ""));
        } finally {
            Host.kill(other[0]);
        }
    }

    @Test
    public void callGoesThroughTheTunnelWhenNoBaseAnswers() throws Exception {
        Host.subscription("/sub/tunnel", new JSONObject().put("status", "active"));
        bridge.setSub("https://api.service.example:2097/sub/tunnel");
        // Net.MAIN's port is the text after its last colon; killing it and waiting 500 ms leaves
        // no base that answers.
        String main = Net.MAIN.substring(Net.MAIN.lastIndexOf(':') + 1);
        Host.kill(main);
        Host.until(500, () -> false);
        String[] second = Host.api(0, "keys");
        Process core = null;
        try {
            try {
                PingVpnService.fetch(app);
                fail();
            } catch (PingVpnService.Fail e) {
                assertEquals("به سرور اشتراک وصل نشد", e.getMessage());
            }
            int socks = Host.freePort();
            File config = new File(app.getFilesDir(), "tunnel-test.json");
            try (FileOutputStream out = new FileOutputStream(config)) {
                out.write(XrayConfig.build("trojan://secret@127.0.0.1:" + second[0], socks).getBytes("UTF-8"));
            }
            core = Host.stub("libpingpluscore.so", "run", config.getPath());
            // Reading six bytes blocks until the core stub prints output, so the call below does
            // not run before the core is up.
            core.getInputStream().read(new byte[6]);
            Net.tunnelPort = socks;
            Net.Reply reply = Net.call(app, "GET", "/sub/tunnel", null, null);
            assertEquals(200, reply.code);
            assertEquals("active", new JSONObject(reply.body).getString("status"));
        } finally {
            // Reset so later tests do not route calls through a socks port that is gone.
            Net.tunnelPort = 0;
            if (core != null) core.destroy();
            Host.kill(second[0]);
            Host.api();
        }
    }
}
