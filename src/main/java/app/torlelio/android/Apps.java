/*
 * Turns installed launcher apps into the JSON the per-app picker reads, and rasterizes single
 * icons on demand. list walks launcher activities, filters them and encodes each icon through
 * icon(); bitmap renders one package's icon at any size. No state is shared between calls.
 */
package app.torlelio.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Installed launcher apps (label, icon, game flag) — the data behind the per-app proxy picker. */
final class Apps {
    private Apps() {
    }

    /** JSON array [{p:package,n:label,i:icon40pngData,g:isGame}], sorted by label — every other app with a
     *  launcher activity that holds the INTERNET permission. */
    static String list(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchers = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Set<String> seen = new HashSet<>();
        List<JSONObject> apps = new ArrayList<>();
        for (ResolveInfo resolve : launchers) {
            String pkg = resolve.activityInfo == null ? null : resolve.activityInfo.packageName;
            // seen.add returns false for a package already listed, so an app with several launcher
            // activities appears once, with the first activity's label and icon; this app itself
            // is skipped.
            if (pkg == null || pkg.equals(context.getPackageName()) || !seen.add(pkg)) continue;
            if (pm.checkPermission(android.Manifest.permission.INTERNET, pkg) != PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // Any failure while reading the label or icon or building the entry drops only that
            // app.
            try {
                ApplicationInfo info = resolve.activityInfo.applicationInfo;
                // A missing ApplicationInfo counts as not a game; either the category or the older
                // flag marks one.
                boolean game = info != null && (info.category == ApplicationInfo.CATEGORY_GAME
                        || (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0);
                apps.add(new JSONObject()
                        .put("p", pkg)
                        .put("n", String.valueOf(resolve.loadLabel(pm)))
                        .put("i", icon(resolve.loadIcon(pm)))
                        .put("g", game));
            } catch (Exception ignored) {
            }
        }
        // Collator orders labels by the default locale's rules rather than by raw char codes.
        Collator collator = Collator.getInstance();
        apps.sort((a, b) -> collator.compare(a.optString("n"), b.optString("n")));
        return new JSONArray(apps).toString();
    }

    /** Rasterizes an installed package's icon at size px (null when unresolvable). */
    static android.graphics.Bitmap bitmap(Context context, String pkg, int size) {
        try {
            final Drawable drawable = context.getPackageManager().getApplicationIcon(pkg);
            final android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size,
                    android.graphics.Bitmap.Config.ARGB_8888);
            // Drawable bounds start empty, so without this call nothing would be drawn onto the
            // bitmap.
            drawable.setBounds(0, 0, size, size);
            drawable.draw(new android.graphics.Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static final int ICON = 40;

    private static String icon(Drawable drawable) {
        try {
            final android.graphics.Bitmap bitmap =
                    android.graphics.Bitmap.createBitmap(ICON, ICON, android.graphics.Bitmap.Config.ARGB_8888);
            final android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            drawable.setBounds(0, 0, ICON, ICON);
            drawable.draw(canvas);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; recycling afterwards is
            // fine because the bytes are already in out.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            bitmap.recycle();
            // NO_WRAP keeps the Base64 free of line breaks, so the data URI fits in one JSON
            // string.
            return "data:image/png;base64," + android.util.Base64.encodeToString(out.toByteArray(),
                    android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
