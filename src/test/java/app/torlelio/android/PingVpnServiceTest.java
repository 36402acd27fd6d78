/*
 * Robolectric tests that drive the VPN service through the page's bridge, using proxies on free
 * local ports and a subscription reply registered with Host. Each test sets the subscription link,
 * sets the VPN consent result so that connect can proceed, calls connect, then polls with
 * Host.until for the state seen by MainActivity, the values pushed to the page, the ongoing or
 * alert notification and the quick settings tile. The tests cover a full connect and disconnect,
 * each fetch error message, a start where no server is reachable, and a switch to the other link
 * when the first proxy process dies.
 */
package app.torlelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.quicksettings.Tile;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Tun.class, Host.Page.class})
public class PingVpnServiceTest {
    private Application app;
    private MainActivity.Bridge bridge;
    // Proxy process started by a test; close destroys it when set, after disconnecting the bridge.
    private Process proxies;

    @Before
    public void open() throws Exception {
        app = Host.app();
        bridge = Host.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @After
    public void close() throws Exception {
        bridge.disconnect();
        Host.until(0, () -> true);
        if (proxies != null) proxies.destroy();
    }

    /** A subscription of the given links, stored as the app's link. */
    private void subscribe(String name, JSONObject reply) throws Exception {
        bridge.setSub(Host.subscription("/sub/" + name, reply));
    }

    // Builds an active subscription reply whose servers list holds one trojan entry per link, in
    // the given order; with no links the list is empty.
    private static JSONObject active(String... urls) throws Exception {
        JSONArray servers = new JSONArray();
        for (String url : urls) servers.put(new JSONObject().put("url", url).put("server", "s").put("proto", "trojan").put("port", 0));
        return new JSONObject().put("status", "active")
                .put("expires", System.currentTimeMillis() / 1000 + 5 * 86400).put("servers", servers);
    }

    private static String trojan(int port) {
        return "trojan://secret@127.0.0.1:" + port + "?sni=proxy.example";
    }

    private Notification ongoing() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Notify.ONGOING);
    }

    private String ongoingText() {
        Notification n = ongoing();
        return n == null ? "" : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectsFromThePageAndStops() throws Exception {
        int one = Host.freePort(), two = Host.freePort();
        proxies = Host.proxies(one, two);
        subscribe("two", active(trojan(one), trojan(two)));
        // With a null prepare result the shadowed VpnService.prepare returns no consent intent, so
        // connect goes on without a consent activity.
        ShadowVpnService.setPrepareResult(null);
        bridge.connect();
        assertTrue(Host.until(15000, () -> "on".equals(MainActivity.state())));
        // With no split settings the tunnel receives only the app's own package with a minus
        // prefix; the split test below expects a plus prefix for an "only" list.
        assertEquals(List.of("-app.torlelio.android"), Host.Tun.SPLIT);
        // The ongoing text gains a fixed prefix once connected and ends with a per-second unit, so
        // the test waits for the text rather than for the state alone.
        assertTrue(Host.until(8000, () -> ongoingText().startsWith("متصل · ")));
        assertTrue(ongoingText().endsWith("/s"));
        assertTrue(Net.tunnelPort > 0);
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The page is expected to be told that the server at index 0 worked.
        assertTrue(Host.pushed("result", "0,true"));
        PingTile tile = Robolectric.buildService(PingTile.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        bridge.disconnect();
        assertTrue(Host.until(5000, () -> "off".equals(MainActivity.state())));
        assertTrue(Host.pushed("status", "\"off\",\"قطع شد\""));
        // A disconnect must also reset Net.tunnelPort and cancel the ongoing notification, not
        // just change the state.
        assertEquals(0, Net.tunnelPort);
        assertNull(ongoing());
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void fetchReportsEachFault() throws Exception {
        // Each pair is a subscription link and the exact message Fail must carry: a plain http
        // link, an unknown path answered with 404, an expired status and an empty servers list.
        String[][] cases = {
                {"http://api.service.example/sub/plain", "لینک اشتراک معتبر نیست"},
                {"https://api.service.example:2097/sub/unknown", "سرور اشتراک پاسخ نداد (404)"},
                {Host.subscription("/sub/inactive", active(trojan(1)).put("status", "expired")), "اشتراک فعال نیست"},
                {Host.subscription("/sub/empty", active()), "سروری در دسترس نیست"},
        };
        for (String[] c : cases) {
            bridge.setSub(c[0]);
            try {
                PingVpnService.fetch(app);
                fail(c[0]);
            } catch (PingVpnService.Fail e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }

    @Test
    public void noReachableServerEndsOffAndAlertsWhenStartedFromTheTile() throws Exception {
        // A free port with no proxy behind it, so no server can be reached.
        subscribe("dead", active(trojan(Host.freePort())));
        ShadowVpnService.setPrepareResult(null);
        bridge.connect();
        String noRoute = "اینترنت از هیچ روشی رد نشد؛ شبکه را عوض کنید یا کمی بعد دوباره امتحان کنید";
        assertTrue(Host.until(15000, () -> Host.pushed("status", "\"off\",\"" + noRoute)));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A failed start from the page shows no alert notification; only the tile click below
        // leads to one.
        assertNull(shadowOf(nm).getNotification(Notify.ALERT));

        Robolectric.buildService(PingTile.class).create().get().onClick();
        assertTrue(Host.until(15000, () -> shadowOf(nm).getNotification(Notify.ALERT) != null));
        Notification alert = shadowOf(nm).getNotification(Notify.ALERT);
        assertEquals("Ping Plus وصل نشد", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(noRoute, alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("off", MainActivity.state());
    }

    @Test
    public void lostServerSwitchesToTheOtherLinkWithTheTunnelKept() throws Exception {
        int one = Host.freePort(), two = Host.freePort();
        // The two proxies run as separate processes so the first can be killed alone; the field
        // holds the second so close destroys it.
        proxies = Host.proxies(two);
        Process first = Host.proxies(one);
        subscribe("switch", active(trojan(one), trojan(two)));
        bridge.set("split", "only");
        bridge.set("apps", "[\"com.example.mail\"]");
        ShadowVpnService.setPrepareResult(null);
        bridge.connect();
        assertTrue(Host.until(15000, () -> "on".equals(MainActivity.state())));
        assertEquals(List.of("+com.example.mail"), Host.Tun.SPLIT);
        first.destroy();
        assertTrue(Host.until(20000, () -> "switching".equals(MainActivity.state())));
        assertTrue(Host.pushed("status", "\"switching\",\"در حال پیدا کردن مسیر دیگر…\""));
        assertTrue(Host.until(15000, () -> "on".equals(MainActivity.state())));
        // Index 1 is the second link, which means the service moved off the killed first proxy.
        assertTrue(Host.pushed("result", "1,true"));
        // The tunnel port kept from before the switch must still answer Finder.ask.
        assertTrue(Finder.ask(Net.tunnelPort) > 0);
    }
}
