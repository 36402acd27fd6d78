package app.torlelio.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/**
 * Quick Settings tile: shows the connection state and toggles it. Tapping
 * while idle starts the stored subscription if VPN consent was already given,
 * otherwise it opens the app; tapping while connected or connecting stops it.
 */
public class PingTile extends TileService {

    /** Held only while the tile's listener is active. {@link #refresh} uses it
     * to repaint immediately. */
    private static volatile PingTile live;

    @Override public void onStartListening() {
        // The reference is set while listening and cleared on stop. refresh() therefore repaints
        // only a tile the system is currently showing.
        live = this;
        draw();
    }

    @Override public void onStopListening() {
        // It is cleared only if it still points to this instance, so a newer instance that has
        // started listening is not dropped.
        if (live == this) live = null;
    }

    /** Re-draw the tile now if its listener is active; otherwise ask the system
     * for a fresh listening-state callback so the next open is already right.
     * Runs the draw on the main thread. */
    static void refresh(Context c) {
        PingTile t = live;
        if (t != null) {
            // refresh can be called from any thread. Drawing is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(t::draw);
            return;
        }
        if (c == null) return;
        try {
            // Errors from this request are ignored. The tile then repaints when listening next
            // starts.
            android.service.quicksettings.TileService.requestListeningState(
                    c, new android.content.ComponentName(c, PingTile.class));
        } catch (Exception ignored) { }
    }

    @Override public void onTileAdded() {
        draw();
    }

    private void draw() {
        Tile t = getQsTile();
        if (t == null) return;
        String st = MainActivity.state();
        boolean on = "on".equals(st);
        boolean busy = "trying".equals(st) || "switching".equals(st);
        // ACTIVE for an established or an in-progress connection; inactive
        // only when idle.
        t.setState(on || busy ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.setLabel("Ping Plus");
        // Tile subtitles exist only from API 29.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Load the language before translating the subtitle.
            Tr.load(this);
            t.setSubtitle(Tr.t(
                    on ? "متصل" : busy ? "در حال اتصال…" : "قطع"));
        }
        t.updateTile();
    }

    @Override public void onClick() {
        String st = MainActivity.state();
        // A tap while on or still connecting disconnects.
        if ("on".equals(st) || "trying".equals(st) || "switching".equals(st)) {
            startService(new Intent(this, PingVpnService.class)
                    .setAction("app.torlelio.android.STOP"));
            return;
        }
        String sub = getSharedPreferences("torlelio", MODE_PRIVATE)
                .getString("sub", "");
        // Connect from the shade only when VPN consent was already given and
        // a subscription is stored; otherwise open the app.
        if (VpnService.prepare(this) != null
                || sub == null || sub.isEmpty()) {
            openApp();
            return;
        }
        try {
            startService(new Intent(this, PingVpnService.class)
                    .putExtra("quick", true));
            // The state is marked "trying" at once, so the tile shows busy before the service
            // reports.
            MainActivity.status("trying", "");
            draw();
        } catch (Exception ignored) {
            openApp(); // start refused: open the app instead
        }
    }

    private void openApp() {
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // From API 34, startActivityAndCollapse is given a PendingIntent, and the plain Intent
            // form is used only below that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(this, 2, launch,
                        PendingIntent.FLAG_IMMUTABLE));
            } else {
                startActivityAndCollapse(launch);
            }
        } catch (Exception ignored) { }
    }
}
