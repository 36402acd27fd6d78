/*
 * Robolectric tests for the screen and its bridge, run with Host's shadows so the WebView records
 * every script it is given and VpnService.Builder split calls are captured. Before each test,
 * Host.app clears the recorded scripts and split list. The activity is then built with setup, so
 * onCreate has run and the bridge can be taken from the WebView's registered interfaces. Tests
 * call Bridge methods directly, drive the main looper with Host.until, and check results through
 * MainActivity.state, Host.pushed and the shadow package manager.
 */
package app.torlelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Both shadows apply to every test in the class: WebView.evaluateJavascript is recorded, and
 * VpnService.Builder hands out a descriptor and records split calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Tun.class, Host.Page.class})
public class MainActivityTest {
    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void open() throws Exception {
        // Host.app runs before the activity is built, so the recorded lists are empty and
        // nativeLibraryDir is set before onCreate.
        Host.app();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = Host.bridge(activity);
    }

    @Test
    public void startsWithThePageAndItsBridge() throws Exception {
        assertEquals("file:///android_asset/index.html",
                shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl());
        assertNotNull(bridge);
        // Reads the real asset to check that the page calls the bridge's connect.
        assertTrue(new String(activity.getAssets().open("index.html").readAllBytes(), "UTF-8").contains("app.connect()"));
        assertEquals("off", bridge.state());
    }

    @Test
    public void optionsSetThroughTheBridgeComeBackAndBadValuesAreRefused() throws Exception {
        // Valid values come first, then invalid ones for dns and split. The asserts expect the
        // earlier valid values to remain, so set is expected to refuse "quad9" and "some".
        bridge.set("dns", "google");
        bridge.set("split", "except");
        bridge.set("notif", "false");
        bridge.set("apps", "[\"com.example.one\"]");
        bridge.set("dns", "quad9");
        bridge.set("split", "some");
        bridge.set("lang", "en");
        JSONObject options = new JSONObject(bridge.options());
        assertEquals("google", options.getString("dns"));
        assertEquals("except", options.getString("split"));
        assertFalse(options.getBoolean("notif"));
        assertEquals("com.example.one", options.getJSONArray("apps").getString(0));
        assertEquals("en", bridge.lang());
        assertTrue(bridge.ltr());
        // Called before the notification channel "vpn" is read. The assert expects the channel to
        // exist with English text after lang was set to en.
        Notify.allowed(activity);
        assertEquals("Ping, speed and a disconnect button while you are connected",
                activity.getSystemService(NotificationManager.class).getNotificationChannel("vpn").getDescription());
        // Puts the language back to fa, the language of the texts asserted in the connect test.
        bridge.set("lang", "fa");
    }

    // Registers a package with the shadow package manager and a launcher ResolveInfo for it.
    // internet adds a granted INTERNET permission, and game sets CATEGORY_GAME.
    private void install(String pkg, String label, boolean internet, boolean game) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        if (internet) {
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.applicationInfo = info.applicationInfo;
        resolve.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    @Test
    public void appListHoldsLauncherAppsWithInternetOnly() throws Exception {
        install("com.example.game", "Zed Game", true, true);
        install("com.example.mail", "Mail", true, false);
        install("com.example.offline", "Offline", false, false);
        // Expected: the offline app, which has no INTERNET permission, is left out, and entries
        // carry p (package), n (label), g (game flag) and i (icon data URI).
        JSONArray apps = new JSONArray(bridge.apps());
        assertEquals(2, apps.length());
        // Mail comes before Zed Game, consistent with ordering by label.
        assertEquals("com.example.mail", apps.getJSONObject(0).getString("p"));
        assertFalse(apps.getJSONObject(0).getBoolean("g"));
        assertEquals("Zed Game", apps.getJSONObject(1).getString("n"));
        assertTrue(apps.getJSONObject(1).getBoolean("g"));
        assertTrue(apps.getJSONObject(1).getString("i").startsWith("data:image/png;base64,"));
    }

    @Test
    public void connectWithoutLinkAsksForSignInAndRefusedConsentSaysSo() throws Exception {
        bridge.connect();
        // With 0 ms, until still makes one pass, idling the main looper so connect's posted
        // runnable runs, then delivering any started services.
        Host.until(0, () -> true);
        assertEquals("off", MainActivity.state());
        // The text is the same one connect pushes when no link is saved.
        assertTrue(Host.pushed("status", "\"off\",\"برای اتصال، وارد حساب شوید\""));

        bridge.setSub("https://api.service.example:2097/sub/one");
        bridge.connect();
        Host.until(0, () -> true);
        // With a link saved, the test expects prepare to return a consent intent, which connect
        // starts for result.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(consent);
        // receiveResult passes RESULT_CANCELED to onActivityResult with the VPN request code.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        Host.until(0, () -> true);
        assertTrue(Host.pushed("status", "\"off\",\"اجازهٔ VPN داده نشده است\""));
        // No service intent was queued, because a refused consent only reports "off".
        assertEquals(null, shadowOf(activity.getApplication()).getNextStartedService());
    }
}
