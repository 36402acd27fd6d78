/*
 * Hosts one WebView page loaded from the app's assets and gives its script a Bridge object under
 * the name "app". Calls from the page enter through Bridge and are handed on to other classes, and
 * find and update run theirs on new threads. Updates go the other way: status and result reach the
 * page through push, which runs window.fn(...) on whichever screen is registered in live, on that
 * screen's UI thread. Connecting goes connect, then the system VPN consent, then onActivityResult,
 * which starts PingVpnService.
 */
package app.torlelio.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The screen: one WebView page (assets/index.html) and the bridge it calls as "app". */
public class MainActivity extends Activity {
    /**
     * Request codes: VPN tags the consent activity so that onActivityResult ignores every other
     * result, and NOTIFICATIONS tags the permission request made in onCreate.
     */
    private static final int VPN = 1, NOTIFICATIONS = 2;

    /** "off" | "trying" | "on" | "switching", and the text that goes with it. */
    private static volatile String state = "off", text = "";
    /** The open screen, if any, so that status reaches its page. */
    private static volatile MainActivity live;

    /**
     * Created in onCreate. push reaches it from other threads through live, but only touches it
     * inside runOnUiThread.
     */
    private WebView web;

    /**
     * Static, so code with no activity instance can read the last reported state, and it keeps its
     * value while no screen is open.
     */
    static String state() {
        return state;
    }

    /** Records the state and its text and shows both on the page when it is open. */
    static void status(String newState, String newText) {
        // The fields are written before the push, so a page that loads later can still read them
        // through Bridge.state and Bridge.text even when this push is dropped for lack of a
        // screen.
        state = newState;
        text = newText;
        push("status", newState, newText);
    }

    /** One connection try or host probe, reported to the page's host list. */
    static void result(int index, boolean ok, int ms) {
        // Unlike status, nothing is stored here, so a result pushed while no screen is open is
        // lost.
        push("result", index, ok, ms);
    }

    /** Calls window.fn(args...) on the open page, on the main thread. */
    private static void push(String fn, Object... args) {
        // live is read once into a local, so onDestroy clearing it between the check and the
        // posted call cannot null the reference used here.
        MainActivity a = live;
        if (a == null) return;
        // The window.fn&& guard skips the call when the page has not defined fn. The arguments
        // become one JSON array, so push("status", "off", "x") gives
        // window.status&&status.apply(null,["off","x"]), and a JSONArray argument nests as an
        // inner array.
        String js = "window." + fn + "&&" + fn + ".apply(null," + new JSONArray(java.util.Arrays.asList(args)) + ")";
        // evaluateJavascript belongs on the main thread, while push is called from worker threads
        // such as find's and the VPN service's.
        a.runOnUiThread(() -> a.web.evaluateJavascript(js, null));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Tr.load(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // The interface is added before loadUrl so that "app" already exists when the page's
        // scripts first run.
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        // live is set only after web exists, so push never reaches a screen without its WebView.
        live = this;
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
        // versions skip the request.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !Notify.allowed(this))
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
    }

    @Override
    protected void onDestroy() {
        // The comparison keeps an older instance being destroyed from unsetting a newer screen
        // that has already registered itself.
        if (live == this) live = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request != VPN) return;
        // RESULT_OK starts the service, whether it came from the consent screen or from connect's
        // direct call. Any other result reports "off" with a message.
        if (result == RESULT_OK) startService(new Intent(this, PingVpnService.class));
        else status("off", Tr.t("اجازهٔ VPN داده نشده است"));
    }

    /** What the page calls; each entry hands on to the class that does the work. */
    final class Bridge {
        @JavascriptInterface public String state() { return state; }
        @JavascriptInterface public String text() { return text; }
        @JavascriptInterface public String lang() { return Tr.lang(); }
        @JavascriptInterface public boolean ltr() { return Tr.ltr(); }
        @JavascriptInterface public String sub() { return Opts.p(MainActivity.this).getString("sub", ""); }
        /**
         * The link is trimmed before it is saved, and connect reads it back through sub() to
         * decide whether to go on.
         */
        @JavascriptInterface public void setSub(String sub) { Opts.p(MainActivity.this).edit().putString("sub", sub.trim()).apply(); }
        @JavascriptInterface public String options() { return Opts.json(MainActivity.this); }
        @JavascriptInterface public void set(String key, String value) { Opts.set(MainActivity.this, key, value); }
        @JavascriptInterface public String apps() { return Apps.list(MainActivity.this); }
        @JavascriptInterface public void stopFind() { Finder.stop(); }

        @JavascriptInterface public void connect() {
            // JavascriptInterface methods run on a WebView background thread, so the check and the
            // consent activity are posted to the UI thread.
            runOnUiThread(() -> {
                if (sub().isEmpty()) {
                    status("off", Tr.t("برای اتصال، وارد حساب شوید"));
                    return;
                }
                // prepare returns null when consent is already granted, and onActivityResult is
                // then called directly with RESULT_OK, so both paths start the service the same
                // way.
                Intent consent = VpnService.prepare(MainActivity.this);
                if (consent != null) startActivityForResult(consent, VPN);
                else onActivityResult(VPN, RESULT_OK, null);
            });
        }

        @JavascriptInterface public void disconnect() {
            // The stop travels as an intent with the STOP action, which the service's
            // onStartCommand turns into onRevoke.
            startService(new Intent(MainActivity.this, PingVpnService.class).setAction(PingVpnService.STOP));
        }

        /** Fetches the subscription's servers, shows them, then probes them (limit 0: all). */
        @JavascriptInterface public void find(int limit) {
            // The page learns progress only through pushes: hosts with the server list, then
            // result for each probe and done, or message followed by done(false) when fetch fails.
            new Thread(() -> {
                try {
                    List<JSONObject> servers = PingVpnService.fetch(MainActivity.this);
                    JSONArray list = new JSONArray(servers);
                    push("hosts", list);
                    // The sink forwards each probe to MainActivity.result and the end of probing
                    // to the page's done.
                    Finder.start(MainActivity.this, list, limit, new Finder.Sink() {
                        @Override public void result(int index, boolean ok, int ms) { MainActivity.result(index, ok, ms); }
                        @Override public void done(boolean stopped) { push("done", stopped); }
                    });
                } catch (PingVpnService.Fail e) {
                    push("message", e.getMessage());
                    push("done", false);
                }
            }, "torlelio-find").start();
        }

        /** Downloads the new APK with progress, then hands it to the installer. */
        @JavascriptInterface public void update() {
            new Thread(() -> {
                try {
                    // progress pushes done and total as the download reports them. An IOException
                    // ends the thread after updated(false), so the installer is never opened after
                    // a failed download.
                    Net.download(MainActivity.this, "/TorleLio.apk", ApkProvider.file(MainActivity.this),
                            (done, total) -> push("progress", done, total));
                } catch (IOException e) {
                    push("updated", false);
                    return;
                }
                push("updated", true);
                // The read-permission flag lets the package installer open the content URI for the
                // APK.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.parse("content://app.torlelio.android.apk/TorleLio.apk"),
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
            }, "torlelio-update").start();
        }
    }
}
