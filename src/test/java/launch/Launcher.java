package launch;

import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralrotix.literature.MainActivity;

import gateway.GatewayServer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the host and this class plays the page. It starts the gateway
 * stand-in, points the built-in nodes at it (ralrotix.endpoints; GATEWAY stands for its URL), runs
 * MainActivity through its lifecycle and sends each line of the session file to the RalrotixNative
 * interface, printing every script the activity evaluates in its WebView and each warning the app
 * logs (!!). A line with "host" is the host's own action: wait (ms of device time), back, stop,
 * start, relaunch, finish, files (prints the bundle store), loadError (a main-frame load error for
 * the current URL), crash (the default handler gets an exception), received (what the gateway got),
 * or gateway (adConfig, bundle dir + version, or up false/true). An argument that is not a file
 * names a Runnable example.
 */
public final class Launcher {
    static GatewayServer gateway;

    public static void main(String[] args) throws Exception {
        System.setProperty("launch.session", args[0]);
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(instrumentedPackages = "app.endpoint.SwitchSupplier") // its clocks read device time
    public static final class Host {
        private ActivityController<MainActivity> controller;
        private String lastScript;
        private int logsSeen;

        @Test
        public void run() throws Exception {
            // Started here, in the sandbox's class loader, so that the host lines reach this server.
            gateway = GatewayServer.start(0);
            System.setProperty("ralrotix.endpoints", System.getProperty("ralrotix.endpoints", "GATEWAY").replace("GATEWAY", gateway.url()));
            try {
                play();
            } finally {
                gateway.stop();
            }
        }

        private void play() throws Exception {
            String session = System.getProperty("launch.session");
            if (!Files.isRegularFile(Paths.get(session))) {
                ((Runnable) Class.forName(session).getDeclaredConstructor().newInstance()).run();
                settle(500);
                return;
            }
            launch();
            List<String> lines = Files.readAllLines(Paths.get(session), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                JSONObject message = new JSONObject(line);
                System.out.println(">> " + line);
                if (message.has("host")) {
                    host(message);
                } else {
                    Object bridge = shadowOf(activity().webView).getJavascriptInterface("RalrotixNative");
                    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, line);
                }
                settle(message.optLong("settleMs", 1500));
            }
            if (controller != null) {
                controller.pause().stop().destroy();
                settle(300);
            }
        }

        private MainActivity activity() {
            return controller.get();
        }

        private void launch() {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            System.out.println("== MainActivity started");
            observe();
        }

        private void host(JSONObject message) throws Exception {
            switch (message.getString("host")) {
                case "wait":
                    ShadowLooper.idleMainLooper(message.getLong("ms"), java.util.concurrent.TimeUnit.MILLISECONDS);
                    break;
                case "back":
                    activity().onBackPressed();
                    break;
                case "stop":
                    controller.pause().stop();
                    break;
                case "start":
                    controller.start().resume();
                    break;
                case "crash":
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("host crash"));
                    break;
                case "received":
                    System.out.println("gateway heartbeats " + gateway.heartbeats() + "\ngateway reports " + gateway.reports());
                    break;
                case "finish":
                    controller.pause().stop().destroy();
                    controller = null;
                    break;
                case "relaunch":
                    if (controller != null) {
                        controller.pause().stop().destroy();
                    }
                    settle(300);
                    launch();
                    break;
                case "files":
                    Path root = activity().getFilesDir().toPath().resolve("ralrotix_web");
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                            System.out.println("   " + root.getParent().relativize(p) + (p.endsWith("manifest.json") ? " " + Files.readString(p) : ""));
                        }
                    }
                    break;
                case "loadError": {
                    WebView view = activity().webView;
                    Uri url = Uri.parse(view.getUrl());
                    shadowOf(view).getWebViewClient().onReceivedError(view, (WebResourceRequest) Proxy.newProxyInstance(
                            getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                            (proxy, method, args) -> method.getName().equals("getUrl") ? url : Boolean.TRUE), new WebResourceError() {
                                public int getErrorCode() {
                                    return WebViewClient.ERROR_CONNECT;
                                }

                                public CharSequence getDescription() {
                                    return "net::ERR_CONNECTION_REFUSED";
                                }
                            });
                    break;
                }
                default:
                    if (message.has("up")) {
                        int port = gateway.port();
                        gateway.stop();
                        gateway = message.getBoolean("up") ? GatewayServer.start(port) : gateway;
                    }
                    if (message.has("adConfig")) {
                        gateway.setAdConfig(message.getJSONObject("adConfig").toString());
                    }
                    if (message.has("bundle")) {
                        gateway.setBundle(new java.io.File(message.getString("bundle")), message.getString("version"));
                    }
            }
        }

        /** Runs the main looper task by task, and lets worker threads finish, printing each script. */
        private void settle(long quietMs) throws InterruptedException {
            observe();
            long quietUntil = System.currentTimeMillis() + quietMs;
            while (System.currentTimeMillis() < quietUntil) {
                boolean ran = false;
                ShadowLooper main = shadowOf(Looper.getMainLooper());
                while (!main.isIdle()) {
                    main.runOneTask();
                    observe();
                    ran = true;
                }
                if (ran) {
                    quietUntil = System.currentTimeMillis() + quietMs;
                }
                Thread.sleep(20);
            }
        }

        private void observe() {
            if (controller == null || activity().webView == null) {
                return;
            }
            WebView webView = activity().webView;
            ShadowWebView shadow = shadowOf(webView);
            String url = shadow.getLastLoadedUrl();
            if (url != null) {
                // Cleared once seen, so that loading the same URL again shows as a new load.
                ReflectionHelpers.setField(shadow, "lastUrl", null);
                System.out.println("== WebView loads " + url);
                // The engine's part: the page starts and finishes loading.
                WebViewClient client = shadow.getWebViewClient();
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
            for (List<ShadowLog.LogItem> logs = ShadowLog.getLogs(); logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem log = logs.get(logsSeen);
                Throwable error = log.throwable;
                if (log.type >= Log.WARN && log.tag.matches("Ralrotix.*|AppWebShell")) {
                    System.out.println("!! " + log.tag + " " + log.msg + (error == null ? "" : ": " + error + (error.getCause() == null ? "" : " <- " + error.getCause())));
                }
            }
            String script = shadow.getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript)) {
                lastScript = script;
                System.out.println("<< " + (script.length() > 300 && !script.startsWith("window.__") ? script.substring(0, 300) + "..." : script));
            }
        }
    }
}
