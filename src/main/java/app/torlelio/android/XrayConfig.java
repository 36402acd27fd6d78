/*
 * Turns a share link into JSON for the core. build() parses the scheme: wireguard and awg links go
 * to awg(), which returns only a torlelio_awg device object, and every other link goes through
 * outbound(). outbound() dispatches to vless(), trojan() or hysteria2() and then applies the pmv
 * and pmsni query options. build() wraps that outbound with a TUN inbound, a loopback SOCKS probe
 * inbound on statsPort, a direct freedom outbound and a rule sending private ranges direct.
 * Outbounds that use pmv=frag or frag2 only resolve if addFragments() has added the matching
 * tagged outbounds to the same list.
 */
package app.torlelio.android;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds Xray configurations: TUN entry, probe inbound, proxy outbound, fragment outbounds and private-network exclusions; WireGuard links get a torlelio_awg device instead. */
final class XrayConfig {
    private XrayConfig() {}

    static String build(String link, int statsPort) throws JSONException {
        Uri u = Uri.parse(link);
        String proto = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        if (proto.equals("wireguard") || proto.equals("awg")) return awg(u);
        JSONObject proxy = outbound(link).put("tag", "proxy");
        JSONObject tun = new JSONObject().put("tag", "tun").put("protocol", "tun")
            .put("settings", new JSONObject().put("name", "torlelio0").put("MTU", 1400))
            .put("sniffing", new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls").put("quic")));
        // Only these ranges match a rule. Xray sends unmatched traffic to the first outbound,
        // which is why proxy is placed ahead of direct below.
        JSONArray privateRanges = new JSONArray().put("10.0.0.0/8").put("172.16.0.0/12").put("192.168.0.0/16").put("169.254.0.0/16").put("fc00::/7").put("fe80::/10");
        JSONObject routing = new JSONObject().put("domainStrategy", "AsIs").put("rules", new JSONArray()
            .put(new JSONObject().put("type", "field").put("ip", privateRanges).put("outboundTag", "direct")));
        JSONObject config = new JSONObject().put("log", new JSONObject().put("loglevel", "warning").put("access", "none"))
            .put("inbounds", new JSONArray().put(tun)
                .put(new JSONObject().put("tag", "probe").put("listen", "127.0.0.1").put("port", statsPort)
                    .put("protocol", "socks").put("settings", new JSONObject().put("udp", false))))
            .put("outbounds", addFragments(new JSONArray().put(proxy).put(new JSONObject().put("tag", "direct").put("protocol", "freedom"))))
            .put("routing", routing);
        return config.toString();
    }

    static JSONObject outbound(String link) throws JSONException {
        Uri u = Uri.parse(link);
        String proto = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        // An unsupported or missing scheme leaves outbound null and ends in a JSONException naming
        // the scheme; a link with no scheme reports an empty name.
        JSONObject outbound = proto.equals("vless") ? vless(u) : proto.equals("hysteria2") || proto.equals("hy2") ? hysteria2(u) : proto.equals("trojan") ? trojan(u) : null;
        if (outbound == null) throw new JSONException(Tr.f("این نوع لینک پشتیبانی نمی\u200cشود: %s", proto));
        // pmv=frag or frag2 routes the dialer through the fragment outbound with that tag, and
        // pmv=ff replaces the fingerprint with firefox. Both are skipped for schemes starting with
        // "hy", which covers hysteria2 and hy2.
        String mode = q(u, "pmv", "");
        JSONObject stream = outbound.getJSONObject("streamSettings");
        // Reality settings exist only for vless; the others use tlsSettings. If neither exists,
        // security is null and the fingerprint and SNI overrides are skipped.
        JSONObject security = stream.optJSONObject("realitySettings") != null ? stream.getJSONObject("realitySettings") : stream.optJSONObject("tlsSettings");
        if (!proto.startsWith("hy")) {
            if (mode.equals("frag") || mode.equals("frag2")) stream.put("sockopt", new JSONObject().put("dialerProxy", mode));
            if (mode.equals("ff") && security != null) security.put("fingerprint", "firefox");
        }
        String sni = q(u, "pmsni", "");
        // pmsni overrides serverName only for trojan and hysteria links; vless keeps the sni from
        // its reality settings.
        if (!sni.isEmpty() && security != null && !proto.equals("vless")) security.put("serverName", sni);
        return outbound;
    }

    /** Adds two fragmenting freedom outbounds, tagged frag and frag2. */
    static JSONArray addFragments(JSONArray outbounds) throws JSONException {
        return outbounds
            .put(new JSONObject().put("tag", "frag").put("protocol", "freedom").put("settings",
                new JSONObject().put("fragment", new JSONObject().put("packets", "tlshello").put("length", "100-200").put("interval", "10-20"))))
            .put(new JSONObject().put("tag", "frag2").put("protocol", "freedom").put("settings",
                new JSONObject().put("fragment", new JSONObject().put("packets", "1-3").put("length", "10-40").put("interval", "5-10"))));
    }

    /**
     * A parameter that is absent or present but empty both yield the fallback, so "?sni=" behaves
     * exactly like no sni at all.
     */
    private static String q(Uri u, String key, String fallback) {
        String value = u.getQueryParameter(key);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static JSONObject vless(Uri u) throws JSONException {
        // Any security value other than reality, including none at all, is rejected. flow defaults
        // to xtls-rprx-vision when the link omits it.
        if (!"reality".equals(q(u, "security", ""))) throw new JSONException(Tr.t("فقط VLESS با Reality پشتیبانی می\u200cشود"));
        JSONObject user = new JSONObject().put("id", u.getUserInfo()).put("encryption", "none")
            .put("flow", q(u, "flow", "xtls-rprx-vision"));
        // Uri.getPort returns -1 when the link has no explicit port, and that -1 is written into
        // the config unchanged.
        JSONObject server = new JSONObject().put("address", u.getHost()).put("port", u.getPort())
            .put("users", new JSONArray().put(user));
        JSONObject reality = new JSONObject().put("serverName", q(u, "sni", "")).put("fingerprint", q(u, "fp", "chrome"))
            .put("publicKey", q(u, "pbk", "")).put("shortId", q(u, "sid", ""));
        return new JSONObject().put("protocol", "vless")
            .put("settings", new JSONObject().put("vnext", new JSONArray().put(server)))
            .put("streamSettings", new JSONObject().put("network", "tcp").put("security", "reality").put("realitySettings", reality));
    }

    static boolean isWg(String url) {
        return url.startsWith("wireguard://") || url.startsWith("awg://");
    }

    /** Swaps the port after the @host part by string; a non-positive port
     *  leaves the link unchanged. */
    static String withPort(String url, int port) {
        return port <= 0 ? url
            : url.replaceFirst("@(\\[[^\\]]+\\]|[^@:/?#]+):\\d+", "@$1:" + port);
    }

    // Device config for wireguard:// and awg:// links; obfuscation values
    // are added only when jc is given.
    private static String awg(Uri u) throws JSONException {
        JSONObject device = new JSONObject().put("private_key", u.getUserInfo()).put("public_key", q(u, "publickey", ""))
            .put("address", q(u, "address", "")).put("endpoint", u.getHost() + ":" + u.getPort());
        if (u.getQueryParameter("jc") != null) {
            device.put("jc", Integer.parseInt(q(u, "jc", "0"))).put("jmin", Integer.parseInt(q(u, "jmin", "0")))
                .put("jmax", Integer.parseInt(q(u, "jmax", "0"))).put("s1", Integer.parseInt(q(u, "s1", "0")))
                .put("s2", Integer.parseInt(q(u, "s2", "0")));
            JSONArray h = new JSONArray();
            // h1 to h4 are parsed as long, so values above the int range are accepted.
            for (String key : new String[] { "h1", "h2", "h3", "h4" }) h.put(Long.parseLong(q(u, key, "0")));
            device.put("h", h);
        }
        return new JSONObject().put("torlelio_awg", device).toString();
    }

    private static JSONObject trojan(Uri u) throws JSONException {
        // SNI falls back to the link's host when the sni parameter is absent.
        JSONObject tls = new JSONObject().put("serverName", q(u, "sni", u.getHost()))
            .put("fingerprint", q(u, "fp", "chrome"));
        // The pin is normalised by dropping colons and lowercasing, so "AB:CD" becomes "abcd"; an
        // empty result adds no pin.
        String pin = q(u, "pcs", "").replace(":", "").toLowerCase();
        if (!pin.isEmpty()) tls.put("pinnedPeerCertSha256", pin);
        JSONObject server = new JSONObject().put("address", u.getHost()).put("port", u.getPort())
            .put("password", u.getUserInfo());
        return new JSONObject().put("protocol", "trojan")
            .put("settings", new JSONObject().put("servers", new JSONArray().put(server)))
            .put("streamSettings", new JSONObject().put("network", "tcp").put("security", "tls")
                .put("tlsSettings", tls));
    }

    private static JSONObject hysteria2(Uri u) throws JSONException {
        String auth = u.getUserInfo();
        String pin = q(u, "pinSHA256", "").replace(":", "").toLowerCase();
        JSONObject tls = new JSONObject().put("serverName", q(u, "sni", u.getHost()))
            .put("alpn", new JSONArray().put("h3"));
        if (!pin.isEmpty()) tls.put("pinnedPeerCertSha256", pin);
        JSONObject stream = new JSONObject().put("network", "hysteria")
            .put("hysteriaSettings", new JSONObject().put("version", 2).put("auth", auth))
            .put("security", "tls").put("tlsSettings", tls);
        // Salamander obfuscation only when both its type and password are given.
        String obfsPw = q(u, "obfs-password", "");
        if ("salamander".equals(q(u, "obfs", "")) && !obfsPw.isEmpty())
            stream.put("finalmask", new JSONObject().put("udp", new JSONArray()
                .put(new JSONObject().put("type", "salamander")
                    .put("settings", new JSONObject().put("password", obfsPw)))));
        return new JSONObject().put("protocol", "hysteria")
            .put("settings", new JSONObject().put("version", 2).put("address", u.getHost()).put("port", u.getPort()))
            .put("streamSettings", stream);
    }
}
