/*
 * Robolectric tests that use WebSocketConnectCallback in four ways: as the OkHttp callback that
 * upgrades a WebSocket against a local peer, as a bundle-updater relay tied to an activity, as a
 * bounded JSON report queue, and as a file-backed store of WebBundleState. The WebSocket cases
 * share DownloadExample.serve and connect. These block until the socket closes or fails and record
 * every listener event as a string, so each assertion compares those strings. The market-dialog
 * case goes through DownloadExample.clickMarket and reads the process-wide EventReporter list.
 */
package com.ss.android.downloadlib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.web.WebBundleState;

import com.downloader.callback.CallbackDispatcher;
import com.downloader.event.EventReporter;
import com.downloader.listener.WebBundleUpdater;

import examples.DownloadExample;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.internal.ws.WebSocketExtensions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import websocket.WebSocketImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebSocketConnectCallbackTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void validDeflateParametersOpenWithNegotiatedExtensions() throws Exception {
        // Listener callbacks arrive on OkHttp threads while this thread reads the list after
        // connect returns, so a concurrent list is used.
        List<String> events = new CopyOnWriteArrayList<>();
        // a quoted value is unquoted before it is read
        WebSocketImpl socket = DownloadExample.connect(DownloadExample.serve("permessage-deflate; server_no_context_takeover; server_max_window_bits=\"10\""), events);
        // OkHttp's WebSocketExtensions takes perMessageDeflate, clientMaxWindowBits,
        // clientNoContextTakeover, serverMaxWindowBits, serverNoContextTakeover and unknownValues
        // in that order, so this expects deflate on, server window bits 10 and server
        // no-context-takeover.
        assertEquals(new WebSocketExtensions(true, null, false, 10, true, false), socket.extensions);
        // The peer sends "hi", the listener answers with close 1000 "bye", and the peer echoes
        // that close, which gives these three events in order.
        assertEquals(List.of("open", "message hi", "closed 1000 bye"), events);
    }

    @Test
    public void unexpectedOrOutOfRangeParametersCloseWith1010() throws Exception {
        // Covers window bits beyond the allowed range, a client_max_window_bits value, an unknown
        // parameter, a repeated extension and an unknown extension name.
        for (String header : new String[] {"permessage-deflate; server_max_window_bits=16", "permessage-deflate; client_max_window_bits=10", "permessage-deflate; x=1", "permessage-deflate, permessage-deflate", "x-webkit-deflate-frame"}) {
            List<String> events = new CopyOnWriteArrayList<>();
            DownloadExample.connect(DownloadExample.serve(header), events);
            // Only the last event is checked because other events can come first; the header is
            // the assertion message, so a failure names its case.
            assertEquals(header, "closed 1010 unexpected Sec-WebSocket-Extensions in response header", events.get(events.size() - 1));
        }
    }

    @Test
    public void upgradeFailureAndCallFailureFailTheSocket() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // A null extensions header makes the peer answer a plain 200, so the upgrade is refused
        // with a ProtocolException that carries that response.
        DownloadExample.connect(DownloadExample.serve(null), events);
        // Binding and then closing a loopback socket leaves a port with nobody listening, so the
        // second connect fails with ConnectException.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        DownloadExample.connect(gone.getLocalPort(), events);
        // Both connects share one list; exactly two entries show that neither run reported open or
        // closed.
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed java.net.ProtocolException") && events.get(0).endsWith("on HTTP 200"));
        assertTrue(events.get(1), events.get(1).startsWith("failed java.net.ConnectException"));
    }

    @Test
    public void marketDialogButtons() {
        // The reporter is one shared instance, so its list is cleared on each pass to see only
        // that button's reports.
        List<String> reported = EventReporter.getInstance().events;
        for (String button : new String[] {"positive", "negative", "cancel"}) {
            reported.clear();
            TTDelegateActivity activity = Robolectric.buildActivity(TTDelegateActivity.class).setup().get();
            assertFalse(DownloadExample.clickMarket(activity, button).isShowing());
            assertTrue(activity.isFinishing());
            // Only the positive button is expected to start another activity.
            assertEquals(button.equals("positive"), shadowOf(activity).getNextStartedActivity() != null);
            assertEquals(button.equals("negative") ? List.of("market_openapp_cancel") : List.of(), reported);
        }
    }

    @Test
    public void bundleUpdaterDispatchesForItsIdAndFinishes() {
        List<String> outcomes = new ArrayList<>();
        for (String id : new String[] {"ok", "bad"}) {
            // Each updater is registered under its id before the callback is built, and the test
            // expects the callback to reach only the updater registered under the id it was given.
            CallbackDispatcher.register(id, new WebBundleUpdater() {
                public void onSuccess() {
                    outcomes.add(id + " success");
                }

                public void onError(String reason) {
                    outcomes.add(id + " " + reason);
                }
            });
            TTDelegateActivity activity = Robolectric.buildActivity(TTDelegateActivity.class).setup().get();
            WebSocketConnectCallback callback = new WebSocketConnectCallback(new WeakReference<>(activity), id);
            if (id.equals("ok")) {
                callback.onSuccess();
            } else {
                callback.onError("no space");
            }
            // The activity finishes whether the update succeeded or failed.
            assertTrue(activity.isFinishing());
        }
        assertEquals(List.of("ok success", "bad no space"), outcomes);
    }

    @Test
    public void reportQueueKeeps200AndDrainsOldestFirst() throws Exception {
        WebSocketConnectCallback queue = new WebSocketConnectCallback(new Object(), new ArrayDeque<>());
        // 205 messages go into a queue that keeps 200, so the five oldest, n=0 to 4, are dropped.
        for (int i = 0; i < 205; i++) {
            queue.addMessage(new JSONObject().put("n", i));
        }
        // Draining 3 returns n=5, 6, 7 and leaves 197; asking for 500 returns just those 197, and
        // a further drain returns an empty array.
        JSONArray first = queue.drainMessages(3);
        assertEquals(5, first.getJSONObject(0).getInt("n"));
        assertEquals(197, queue.drainMessages(500).length());
        assertEquals(0, queue.drainMessages(1).length());
    }

    @Test
    public void bundleStoreRoundTripAndCopyMasks() throws Exception {
        File base = dir.newFolder();
        WebSocketConnectCallback store = new WebSocketConnectCallback(new File(base, "versions"), new File(base, "manifest.json"));
        // A store with no manifest yet loads WebBundleState.DEFAULT.
        assertEquals(WebBundleState.DEFAULT, store.loadVersionInfo());
        WebBundleState state = new WebBundleState("1.0", "1.1", "0.9", "main.html");
        // With mask 5 the saved state keeps the first and third fields and takes "2.0" and
        // "next.html", and that state survives a save and load.
        store.saveVersionInfo(WebBundleState.copy(state, null, "2.0", null, "next.html", 5));
        assertEquals(new WebBundleState("1.0", "2.0", "0.9", "next.html"), store.loadVersionInfo());
        // With every argument null, masks 13, 14 and 11 each clear a different field, so the mask,
        // not the null argument, selects which field is overwritten.
        assertNull(WebBundleState.copy(state, null, null, null, null, 13).pendingVersion);
        assertNull(WebBundleState.copy(state, null, null, null, null, 14).stableVersion);
        assertEquals(new WebBundleState("1.0", "1.1", null, "main.html"), WebBundleState.copy(state, null, null, null, null, 11));
        // An empty manifest file also loads DEFAULT instead of failing.
        java.nio.file.Files.write(new File(base, "manifest.json").toPath(), new byte[0]);
        assertEquals(WebBundleState.DEFAULT, store.loadVersionInfo());
    }
}
