package app.torlelio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The connection options, kept in shared preferences:
 *
 *   split/apps = split-tunnel mode (all / only / except) and its package list.
 *   dns        = which resolver pair the tunnel uses (auto = Cloudflare+Google,
 *                or one provider).
 *   lang       = the app's language.
 *   Alerts     -- notif / alert / remind booleans.
 */
final class Opts {
    private Opts() {}

    private static final String P = "torlelio";

    static SharedPreferences p(Context c) {
        return c.getSharedPreferences(P, Context.MODE_PRIVATE);
    }

    // alerts default ON (user opts out); split-tunnel default = everything.
    static boolean notif(Context c)  { return p(c).getBoolean("o_notif", true); }
    static boolean alert(Context c)  { return p(c).getBoolean("o_alert", true); }
    static boolean remind(Context c) { return p(c).getBoolean("o_remind", true); }

    /** "all" | "only" | "except" */
    static String split(Context c) {
        String m = p(c).getString("o_split", "all");
        // Any other stored value reads as "all".
        if (!"only".equals(m) && !"except".equals(m)) m = "all";
        return m;
    }

    /** The stored split-tunnel package list (at most 500 entries read). */
    static List<String> apps(Context c) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(p(c).getString("o_apps", "[]"));
            // Filtering happens on read, so set() can store the raw list. At most the first 500
            // items are examined.
            for (int i = 0; i < a.length() && i < 500; i++) {
                String p = a.optString(i, "");
                // Package-name characters only; this app's own package and
                // duplicates are left out.
                if (p.matches("[A-Za-z0-9_.]{1,200}")
                        && !p.equals(c.getPackageName())
                        && !out.contains(p)) out.add(p);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Resolvers for the tunnel. auto = Cloudflare + Google. */
    static String[] dns(Context c) {
        // Any unknown value, "auto" included, falls to the default. That pair mixes two providers.
        switch (p(c).getString("o_dns", "auto")) {
            case "cf":
                return new String[]{"1.1.1.1", "1.0.0.1"};
            case "google":
                return new String[]{"8.8.8.8", "8.8.4.4"};
            case "adguard":
                return new String[]{"94.140.14.14", "94.140.15.15"};
            default:
                return new String[]{"1.1.1.1", "8.8.8.8"};
        }
    }

    /** All options as one JSON object. */
    static String json(Context c) {
        try {
            return new JSONObject()
                    .put("notif", notif(c))
                    .put("alert", alert(c))
                    .put("remind", remind(c))
                    .put("split", split(c))
                    .put("apps", new JSONArray(apps(c)))
                    .put("dns", p(c).getString("o_dns", "auto"))
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Persist one option. Unknown keys and values of the wrong shape are
     * ignored.
     */
    static void set(Context c, String key, String val) {
        if (key == null || val == null) return;
        SharedPreferences.Editor e = p(c).edit();
        switch (key) {
            case "notif":
            case "alert":
            case "remind":
                // Any value other than exactly "true" stores false.
                e.putBoolean("o_" + key, "true".equals(val));
                break;
            case "split":
                if (!val.matches("all|only|except")) return;
                e.putString("o_split", val);
                break;
            case "apps":
                try {
                    // Only parsing is checked here; package entries are filtered later by apps().
                    new JSONArray(val); // must parse
                } catch (Exception ex) {
                    return;
                }
                e.putString("o_apps", val);
                break;
            case "dns":
                if (!val.matches("auto|cf|google|adguard")) return;
                e.putString("o_dns", val);
                break;
            case "lang":
                // The app's own language, also applied at once.
                if (!val.matches("fa|en|ru|ar")) return;
                e.putString("o_lang", val);
                // The language switches at once, before apply() has persisted the value.
                Tr.set(val);
                break;
            default:
                return;
        }
        e.apply();
    }

    /** The option keys. */
    static final String[] KEYS = {"notif", "alert", "remind", "split", "apps", "dns"};
}
