/*
 * Sends JSON requests and file downloads to the API over HTTPS, trying a list of base addresses in
 * order. bases() builds the list from the last working base, the two built-in addresses and a
 * server-supplied list stored by setBases(). call() and download() walk that list, and call()
 * records the base that answered so the next call starts there. Every connection shares one socket
 * factory from factory(), whose trust manager accepts a server only by its pinned public key.
 * call() moves on only when one() throws NotSent; if every base fails and tunnelPort is set, it
 * makes one last attempt through that local SOCKS port.
 */
package app.torlelio.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTPS access to the API. The server certificate is accepted only if the
 * SHA-256 of its public key matches the pinned value.
 */
final class Net {
    private Net() {}

    /**
     * Either default can be replaced through a system property; request paths are appended
     * directly to the value as base + path.
     */
    static final String MAIN = System.getProperty("torlelio.main", "https://api.service.example:2097");
    static final String IP = System.getProperty("torlelio.ip", "https://203.0.113.10:2097");

    // Hostname verification is replaced by exact-match pinning of the server
    // certificate's public key (base64 SHA-256 of its encoded form).
    static final String PIN = System.getProperty("torlelio.pin", "7XU1McQSKVdWXAe1hjsrf++2BWH8okeJxjS3Hmtso1w=");

    /**
     * Built by factory() on first use, then reused for every connection for the life of the
     * process.
     */
    private static javax.net.ssl.SSLSocketFactory factory;

    /**
     * synchronized so concurrent first calls build only one factory. Any failure here reaches
     * one() as NotSent, because it happens before a connection exists.
     */
    private static synchronized javax.net.ssl.SSLSocketFactory factory()
            throws Exception {
        if (factory != null) return factory;
        javax.net.ssl.X509TrustManager tm =
                new javax.net.ssl.X509TrustManager() {
            @Override
            public void checkClientTrusted(
                    java.security.cert.X509Certificate[] c, String a) throws
                    java.security.cert.CertificateException {
                // Client certificates are never accepted through this manager, so every call is
                // refused.
                throw new java.security.cert.CertificateException("not used");
            }

            @Override
            public void checkServerTrusted(
                    java.security.cert.X509Certificate[] chain, String a)
                    throws java.security.cert.CertificateException {
                try {
                    // An empty chain has no key to compare, so it is refused outright.
                    if (chain == null || chain.length == 0) {
                        throw new java.security.cert.CertificateException(
                                "no certificate");
                    }
                    // Only the leaf certificate's encoded public key is hashed, so a new
                    // certificate on the same key still matches while a new key fails with "wrong
                    // key".
                    byte[] spki =
                            chain[0].getPublicKey().getEncoded();
                    byte[] got = java.security.MessageDigest
                            .getInstance("SHA-256").digest(spki);
                    byte[] want = android.util.Base64.decode(
                            PIN, android.util.Base64.NO_WRAP);
                    // isEqual compares the whole arrays, so a pin that does not decode to 32 bytes
                    // can never match.
                    if (!java.security.MessageDigest
                            .isEqual(got, want)) {
                        throw new java.security.cert.CertificateException(
                                "wrong key");
                    }
                } catch (java.security.NoSuchAlgorithmException e) {
                    // Wrapped so the handshake fails with a certificate error, like a mismatched
                    // key.
                    throw new java.security.cert.CertificateException(e);
                }
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        };
        javax.net.ssl.SSLContext ctx =
                javax.net.ssl.SSLContext.getInstance("TLS");
        // No key managers and the default random source; the pinned manager takes the place of the
        // platform trust store for these connections.
        ctx.init(null, new javax.net.ssl.TrustManager[] { tm }, null);
        factory = ctx.getSocketFactory();
        return factory;
    }

    /**
     * Status and decoded body of one exchange; 4xx and 5xx replies arrive here rather than as
     * exceptions.
     */
    static final class Reply {
        final int code;
        final String body;

        Reply(int c, String b) {
            code = c;
            body = b;
        }
    }

    /** Local SOCKS port used as a last resort only when no base could be
     * reached. 0 = none. */
    static volatile int tunnelPort = 0;

    /** Stores the server-supplied base list, keeping at most 8 entries that
     * have the shape https://host:port. An unparsable list changes nothing. */
    static void setBases(Context c, String json) {
        // Written only after the whole array parsed; a valid but empty array stores [] and clears
        // earlier extras.
        org.json.JSONArray keep = new org.json.JSONArray();
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length() && i < 8; i++) {
                String b = a.getString(i);
                if (b.matches(
                        "https://(\\[[0-9a-fA-F:]+\\]|[0-9.]+|([a-z0-9-]+\\.)+[a-z]{2,}):\\d{1,5}"))
                    keep.put(b);
            }
        } catch (Exception ignored) {
            return;
        }
        c.getSharedPreferences("torlelio", Context.MODE_PRIVATE)
                .edit().putString("bases", keep.toString()).apply();
    }

    /** Addresses to try, in order: the last working one; then the main
     * hostname; then the IP address; then any additional addresses the
     * server provided earlier. */
    private static List<String> bases(Context c) {
        // contains() keeps each address once. Example: with goodbase equal to IP the order is IP,
        // MAIN, then stored extras; with nothing stored it is MAIN, IP.
        List<String> b = new ArrayList<>();
        SharedPreferences p = c.getSharedPreferences(
                "torlelio", Context.MODE_PRIVATE);
        b.add(p.getString("goodbase", MAIN));
        if (!b.contains(MAIN)) b.add(MAIN);
        if (!b.contains(IP)) b.add(IP);
        // A corrupted stored list is ignored, leaving the built-in bases.
        try {
            org.json.JSONArray a = new org.json.JSONArray(p.getString(
                    "bases", "[]"));
            for (int i = 0; i < a.length(); i++)
                if (!b.contains(a.getString(i)))
                    b.add(a.getString(i));  // server-supplied hosts AFTER the built-ins
        } catch (Exception ignored) {
        }
        return b;
    }

    /** A request that failed before it was sent -- safe to resend. Only this
     * marker triggers failover to the next base. */
    private static final class NotSent extends IOException {
        NotSent(Throwable t) {
            super(t);
        }
    }


    /**
     * Each base gets a 5 s connect timeout, and the first reply of any status wins. Any
     * IOException other than NotSent means the request may have reached the server, so it leaves
     * call() at once instead of being repeated on another base.
     */
    static Reply call(Context c, String method, String path, String token,
                      String body) throws IOException {
        IOException last = null;
        for (String base : bases(c)) {
            try {
                Reply r = one(base, null, method, path, token, body, 5000);
                // Saved only after one() returned, meaning a status and body were read.
                c.getSharedPreferences("torlelio", Context.MODE_PRIVATE)
                        .edit().putString("goodbase", base).apply();
                return r;
            } catch (NotSent e) {      // safe to try the next (fallback) host
                last = e;
            }
        }
        // No base is reachable but a local SOCKS port is set: go through it
        // to the IP address, with a longer connect timeout.
        int tp = tunnelPort;
        // tunnelPort is read once into tp so the check and the proxy use the same value. Any
        // exception from this attempt, NotSent included, goes to the caller.
        if (tp > 0) {
            return one(IP,
                    new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress("127.0.0.1", tp)),
                    method, path, token, body, 8000);
        }
        throw last == null ? new IOException("no address") : last;
    }

    /**
     * Failures while building the connection or during connect() become NotSent; later ones, such
     * as writing the body or reading the reply, surface as plain IOException and stop failover in
     * call().
     */
    private static Reply one(String host, Proxy proxy, String method,
                             String path, String token, String body, int ct)
            throws IOException {
        HttpsURLConnection con;
        try {
            URL u = new URL(host + path);
            // NO_PROXY skips any system proxy; only the tunnel path passes a proxy.
            con = (HttpsURLConnection) (proxy == null ? u.openConnection(
                    Proxy.NO_PROXY) : u.openConnection(proxy));
            con.setSSLSocketFactory(factory());
        } catch (Exception e) {
            throw new NotSent(e);        // never reached the server
        }
        try {
            // Names are not compared, so the pinned key is accepted whichever base, hostname or IP
            // address, was dialled.
            con.setHostnameVerifier((h, s) -> true);
            // A 3xx is returned to the caller as a Reply instead of leading to another host.
            con.setInstanceFollowRedirects(false);

            con.setRequestMethod(method);
            con.setConnectTimeout(ct);
            con.setReadTimeout(12000);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/json");
            if (token != null && !token.isEmpty())
                con.setRequestProperty("Authorization", "Bearer " + token);
            // A null or empty body sends no request body.
            byte[] out = (body == null || body.isEmpty())
                    ? null : body.getBytes(StandardCharsets.UTF_8);
            if (out != null) {
                con.setDoOutput(true);
                // Must be set before connect(); sends the exact length instead of buffering the
                // body.
                con.setFixedLengthStreamingMode(out.length);
            }
            // connect() runs on its own so a failure before the request goes out can be told apart
            // from later ones.
            try {
                con.connect();
            } catch (Exception e) {
                throw new NotSent(e);    // failed before any byte was sent
            }
            // A failure here is not NotSent, since part of the request may already have been sent.
            if (out != null) con.getOutputStream().write(out);

            int code = con.getResponseCode();
            // Bodies of 4xx and 5xx replies come only from getErrorStream(), which may be null,
            // giving an empty body.
            InputStream in = code >= 400
                    ? con.getErrorStream() : con.getInputStream();
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                int k;
                // Reading stops once 4,000,000 bytes are collected; the size is checked after each
                // read, so the body can reach up to 8,191 bytes beyond that.
                while ((k = in.read(buf)) > 0
                        && sink.size() < 4000000)
                    sink.write(buf, 0, k);
            }
            return new Reply(code, sink.toString("UTF-8"));
        } finally {
            // Runs on every path once the connection exists, releasing it.
            con.disconnect();
        }
    }

    /**
     * Receives bytes written so far and the Content-Length, which is -1 when the server sends
     * none.
     */
    interface Progress {
        void at(long done, long total);
    }

    /** GET any file, resume-less, through the same bases. */
    static void download(Context c, String path, java.io.File out, Progress p)
            throws IOException {
        // Unlike call(), any failure, including a non-200 status, a short body or a failed rename,
        // moves on to the next base. No tunnel attempt follows.
        IOException last = null;
        for (String base : bases(c)) {
            HttpsURLConnection con = null;
            try {
                URL u = new URL(base + path);
                con = (HttpsURLConnection)
                        u.openConnection(Proxy.NO_PROXY);
                con.setSSLSocketFactory(factory());
                con.setHostnameVerifier((h, s) -> true);
                con.setConnectTimeout(8000);
                con.setReadTimeout(20000);
                con.setUseCaches(false);
                // getResponseCode() connects and sends the GET; any status other than 200,
                // redirects included, fails this base.
                if (con.getResponseCode() != 200)
                    throw new IOException(
                            "HTTP " + con.getResponseCode());
                long total = con.getContentLengthLong();
                // Data goes to a .part file that replaces out only after the length check, so a
                // failed attempt does not leave out half written; FileOutputStream truncates a
                // .part left by an earlier try.
                java.io.File tmp = new java.io.File(
                        out.getPath() + ".part");
                try (InputStream in = con.getInputStream();
                     java.io.FileOutputStream fo =
                             new java.io.FileOutputStream(tmp)) {
                    byte[] buf = new byte[32768];
                    long done = 0, last_p = 0;
                    int k;
                    while ((k = in.read(buf)) > 0) {
                        fo.write(buf, 0, k);
                        done += k;
                        // Report progress after every 64 KiB and at the end.
                        if (done - last_p > 65536 || done == total) {
                            p.at(done, total);
                            last_p = done;
                        }
                    }
                    // Skipped when total is -1 or 0; otherwise a connection that closed early
                    // fails this base.
                    if (total > 0 && done != total)
                        throw new IOException("short");
                }
                if (!tmp.renameTo(out))
                    throw new IOException("rename");
                return;
            } catch (Exception e) {
                // Non-IO exceptions, such as a failed socket factory, are wrapped so the final
                // failure can be thrown as an IOException.
                last = e instanceof IOException
                        ? (IOException) e : new IOException(e);
            } finally {
                if (con != null) con.disconnect();
            }
        }
        // Only the last base's failure is reported.
        throw last == null ? new IOException("no address") : last;
    }
}
