/*
 * Drives three pieces around TTDelegateActivity and WebSocketConnectCallback and prints what each
 * does. These are the market dialog answered by each button, the web-bundle updater relay on
 * success and failure, and a WebSocket handshake against a one-connection local peer, tried with
 * several Sec-WebSocket-Extensions answers and with a port nobody listens on. clickMarket, serve
 * and connect are public so WebSocketConnectCallbackTest reuses them. serve must run before
 * connect, since it binds the port and starts the peer thread that connect dials. Each path waits
 * for its asynchronous work, through a main-looper idle or a latch, before returning.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.downloader.callback.CallbackDispatcher;
import com.downloader.event.EventReporter;
import com.downloader.listener.WebBundleUpdater;
import com.downloader.model.AdInfo;
import com.ss.android.downloadlib.activity.MarketDialogListener;
import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.activity.WebSocketConnectCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.connection.RealCall;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import org.robolectric.Robolectric;

import websocket.WebSocketImpl;

/** The market dialog, the bundle updater and the WebSocket callback, each run once. */
public class DownloadExample implements Runnable {
    @Override
    public void run() {
        for (String button : new String[] {"positive", "negative", "cancel"}) {
            TTDelegateActivity activity = Robolectric.buildActivity(TTDelegateActivity.class).setup().get();
            // The reporter's list is shared across the process, so its size is noted before the
            // click and only the newer entries are printed.
            List<String> events = EventReporter.getInstance().events;
            int reported = events.size();
            AlertDialog dialog = clickMarket(activity, button);
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("market dialog, " + button + ": " + (started == null ? "no app opened" : "opened " + started.getComponent().getClassName()) + ", reported " + events.subList(reported, events.size()) + ", dialog showing=" + dialog.isShowing() + ", activity finishing=" + activity.isFinishing());
        }

        for (String outcome : new String[] {"success", "failure"}) {
            TTDelegateActivity activity = Robolectric.buildActivity(TTDelegateActivity.class).setup().get();
            String id = "bundle-" + outcome;
            CallbackDispatcher.register(id, new WebBundleUpdater() {
                @Override
                public void onSuccess() {
                    System.out.println("bundle updater: " + id + " succeeded");
                }

                @Override
                public void onError(String reason) {
                    System.out.println("bundle updater: " + id + " failed: " + reason);
                }
            });
            // The callback gets the activity through a WeakReference and the id registered just
            // above.
            WebSocketConnectCallback updater = new WebSocketConnectCallback(new WeakReference<>(activity), id);
            if (outcome.equals("success")) {
                updater.onSuccess();
            } else {
                updater.onError("checksum mismatch");
            }
            System.out.println("  activity finishing=" + activity.isFinishing());
        }

        try {
            // A valid offer with a quoted window size, an out-of-range size, an unknown parameter,
            // and null for a plain 200 that refuses the upgrade.
            for (String extensions : new String[] {"permessage-deflate; client_no_context_takeover; server_max_window_bits=\"12\"", "permessage-deflate; server_max_window_bits=7", "permessage-deflate; x-mode=1", null}) {
                List<String> events = new CopyOnWriteArrayList<>();
                WebSocketImpl socket = connect(serve(extensions), events);
                System.out.println("WebSocket, server extensions " + extensions + ":\n  negotiated " + socket.extensions + "\n  events " + events);
            }
            List<String> events = new CopyOnWriteArrayList<>();
            // A port bound and then closed, so the connect meets a refused connection.
            ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            gone.close();
            connect(gone.getLocalPort(), events);
            System.out.println("WebSocket, nobody listening: events " + events);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Shows the market dialog on the activity and clicks "positive", "negative" or "cancel". */
    public static AlertDialog clickMarket(TTDelegateActivity activity, String button) {
        // The listener gets the activity and an AdInfo for the activity's own package.
        MarketDialogListener listener = new MarketDialogListener(activity, new AdInfo(activity, activity.getPackageName()));
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("Open the app?")
                .setPositiveButton("Open", (d, which) -> listener.onPositiveClick(d))
                .setNegativeButton("Not now", (d, which) -> listener.onNegativeClick(d))
                .setOnCancelListener(listener::onCancel).show();
        // "cancel" goes through the dialog's cancel, which fires onCancel; the other two click the
        // real button, which calls the matching listener method.
        if (button.equals("cancel")) {
            dialog.cancel();
        } else {
            dialog.getButton(button.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // Idling the main looper lets the dismissal and any posted work finish, so callers can
        // read isShowing, isFinishing and started activities right away.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * A one-connection WebSocket peer on this machine: answers the upgrade with the given
     * Sec-WebSocket-Extensions (a plain 200 when null), sends "hi" and echoes the client's close.
     */
    public static int serve(String extensions) throws IOException {
        // Port 0 picks a free port and backlog 1 fits the single connection; the port is returned
        // before any client connects, since accept runs on the peer thread.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            // Both sockets close when this one exchange ends, so the peer serves exactly one
            // connection.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedSource in = Okio.buffer(Okio.source(socket));
                BufferedSink out = Okio.buffer(Okio.sink(socket));
                String key = "";
                // Reads request header lines until the blank line that ends them; a stream that
                // ends early throws EOFException, which is caught below.
                for (String line; !(line = in.readUtf8LineStrict()).isEmpty(); ) {
                    // The header name is matched ignoring case over its 18 characters, and the
                    // rest of the line, trimmed, is the key.
                    if (line.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18)) {
                        key = line.substring(18).trim();
                    }
                }
                if (extensions == null) {
                    out.writeUtf8("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n").flush();
                    return;
                }
                // The accept value is the base64 of the SHA-1 of the client key followed by the
                // fixed GUID the WebSocket handshake defines; OkHttp refuses the upgrade if it
                // does not match.
                String accept = ByteString.encodeUtf8(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64();
                out.writeUtf8("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Accept: " + accept + "\r\nSec-WebSocket-Extensions: " + extensions + "\r\n\r\n");
                // 0x81 is a final text frame, and length 2 has no mask bit because server frames
                // go unmasked; its payload is "hi".
                out.writeByte(0x81).writeByte(2).writeUtf8("hi").flush();
                // The first byte of the client's reply is skipped; the client here replies only
                // with its close frame.
                in.readByte();
                // The low seven bits give the payload length, which holds only below 126 bytes;
                // close 1000 "bye" is a 2-byte code plus 3 bytes, 5 in all.
                int length = in.readByte() & 0x7f;
                byte[] mask = in.readByteArray(4);
                byte[] payload = in.readByteArray(length);
                // Client frames are masked, so each payload byte is XORed with mask byte i mod 4.
                for (int i = 0; i < length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // 0x88 is a final close frame, sent back unmasked with the same code and reason so
                // the client sees its close echoed.
                out.writeByte(0x88).writeByte(length).write(payload).flush();
            } catch (IOException ignored) {
                // the client went away
            }
        });
        // A daemon thread, so a peer still waiting on accept never keeps the JVM alive.
        peer.setDaemon(true);
        peer.start();
        return server.getLocalPort();
    }

    /** Opens a WebSocket to the port through WebSocketConnectCallback and waits until it ends. */
    public static WebSocketImpl connect(int port, List<String> events) throws InterruptedException {
        // Counted down once by either onClosed or onFailure.
        CountDownLatch ended = new CountDownLatch(1);
        WebSocketImpl socket = new WebSocketImpl(new Request.Builder().url("http://127.0.0.1:" + port + "/ws").build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                events.add("open");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                events.add("message " + text);
                // Closing on the first message makes the peer echo the close, which ends in
                // onClosed.
                webSocket.close(1000, "bye");
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                events.add("closed " + code + " " + reason);
                ended.countDown();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // The response code is appended only when a response exists, as with the refused
                // 200 upgrade.
                events.add("failed " + t + (response != null ? " on HTTP " + response.code() : ""));
                ended.countDown();
            }
        });
        // RealCall with forWebSocket true sends the upgrade request, and WebSocketConnectCallback,
        // holding the socket and its request, handles the response or the failure.
        new RealCall(new OkHttpClient(), socket.request, true).enqueue(new WebSocketConnectCallback(socket, socket.request));
        // Waits at most 10 seconds and then returns the socket anyway, so after a hang the events
        // list is just incomplete.
        ended.await(10, TimeUnit.SECONDS);
        return socket;
    }
}
