package app.torlelio.android;

import static org.robolectric.Shadows.shadowOf;


import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ValueCallback;
import android.webkit.WebView;



import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the host does in the tests and the start example, and nothing more: the stand-ins of
 * stubs/ started and Net pointed at them, the TUN that Robolectric does not hand out, the core's
 * folder, and started services delivered to the one service instance.
 */
final class Host {
    static final File STUBS = new File("stubs").getAbsoluteFile();
    static final File WORK = new File("target/stand-in").getAbsoluteFile();
    static final File DATA = new File(WORK, "data.json"), APK = new File(WORK, "TorleLio.apk");
    /** Every script the page was given, in order. */
    static final List<String> PAGE = new ArrayList<>();

    private static PingVpnService service;

    private Host() {
    }

    /**
     * Robolectric's VPN manager hands out no TUN (this one is /dev/null) and its package service
     * can't check the split's apps: they are kept here ("+" in the tunnel, "-" kept out).
     */
    @Implements(VpnService.Builder.class)
    public static class Tun {
        static final List<String> SPLIT = new ArrayList<>();
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String pkg) {
            SPLIT.add("+" + pkg);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String pkg) {
            SPLIT.add("-" + pkg);
            return builder;
        }
    }

    /** Keeps every script the page is given. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (PAGE) {
                PAGE.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static Process stub(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(STUBS, args[0]).getPath()));
        command.addAll(List.of(args).subList(1, args.length));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Starts the API stand-in on port (0: a free one), keys in keys; returns its port and pin. */
    static String[] api(int port, String keys) throws Exception {
        WORK.mkdirs();
        if (!DATA.exists()) Files.writeString(DATA.toPath(), "{}");
        if (!APK.exists()) Files.write(APK.toPath(), new byte[100_000]);
        if (port == 0) port = freePort();
        Process api = stub("servers.py", "api", String.valueOf(port), DATA.getPath(), APK.getPath(),
                new File(WORK, keys).getPath());
        BufferedReader out = new BufferedReader(new InputStreamReader(api.getInputStream(), StandardCharsets.UTF_8));
        return new String[]{out.readLine().substring(5), out.readLine().substring(4)};
    }

    /** The API stand-in that Net's MAIN names, started once per JVM and again after kill. */
    static synchronized void api() throws Exception {
        String main = System.getProperty("torlelio.main");
        if (main != null) {
            int port = Integer.parseInt(main.substring(main.lastIndexOf(':') + 1));
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception down) {
                api(port, "keys");
                return;
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(
                () -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
        String[] api = api(0, "keys");
        System.setProperty("torlelio.main", "https://127.0.0.1:" + api[0]);
        System.setProperty("torlelio.ip", "https://127.0.0.1:" + freePort());
        System.setProperty("torlelio.pin", api[1]);
    }

    /** Ends the stand-in listening on port. */
    static void kill(String port) {
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(" api " + port + " "))
                .forEach(ProcessHandle::destroy);
    }

    /** Proxy-server stand-ins on the ports; destroying the process ends them. */
    static Process proxies(int... ports) throws Exception {
        List<String> args = new ArrayList<>(List.of("servers.py", "proxy"));
        for (int port : ports) args.add(String.valueOf(port));
        Process proxies = stub(args.toArray(new String[0]));
        new BufferedReader(new InputStreamReader(proxies.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return proxies;
    }

    /** Adds path -> reply to the stand-in's data and returns the subscription link to it. */
    static synchronized String subscription(String path, JSONObject reply) throws Exception {
        api();
        JSONObject data = new JSONObject(Files.readString(DATA.toPath()));
        Files.writeString(DATA.toPath(), data.put(path, reply).toString());
        return "https://api.service.example:2097" + path;
    }

    /** Points the app's core folder at stubs/ and forgets the last service instance. */
    static Application app() throws Exception {
        api();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = STUBS.getPath();
        service = null;
        Tun.SPLIT.clear();
        synchronized (PAGE) {
            PAGE.clear();
        }
        return app;
    }

    /** The bridge that the screen gave its page. */
    static MainActivity.Bridge bridge(MainActivity activity) {
        return (MainActivity.Bridge) shadowOf((WebView) shadowOf(activity).getContentView()).getJavascriptInterface("app");
    }

    /** Hands each started PingVpnService intent to the running instance, as Android does. */
    static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!PingVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null || shadowOf(service).isStoppedBySelf())
                service = Robolectric.buildService(PingVpnService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper and delivers started services until condition holds or ms pass. */
    static boolean until(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Whether the page was given a call of fn whose arguments start with args. */
    static boolean pushed(String fn, String args) {
        synchronized (PAGE) {
            return PAGE.stream().anyMatch(s -> s.startsWith("window." + fn + "&&") && s.contains("apply(null,[" + args));
        }
    }
}
