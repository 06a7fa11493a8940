/*
 * Acts as a callback whose two untyped fields are cast differently in each group of methods, so
 * one instance only works with the methods that match what it was built with. The web bundle
 * callbacks read lock as a WeakReference to an Activity and storage as a String key. The OkHttp
 * callbacks read lock as a WebSocketImpl and storage as its upgrade Request. The message methods
 * read lock as a monitor and storage as an ArrayDeque, and the version methods read lock as a
 * directory and storage as a JSON file. A mismatched call fails with ClassCastException.
 */
package com.ss.android.downloadlib.activity;

import android.app.Activity;

import app.web.WebBundleState;

import com.downloader.callback.CallbackDispatcher;
import com.downloader.listener.WebBundleUpdater;
import com.downloader.util.ActivityUtils;

import core.FailedResult;
import core.Result;

import files.FileUtils;

import http.HttpUtil;

import io.CloseableUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketExtensions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ranges.IntSpan;

import text.StringUtils;
import text.TextCharsets;

import util.JsonFields;

import websocket.WebSocketImpl;

public final class WebSocketConnectCallback implements WebBundleUpdater, Callback {
    // Shared by several callbacks; what these hold depends on the constructor arguments.
    public Object lock;
    /**
     * Holds the String key, the Request, the ArrayDeque or the JSON file, matching the use of
     * lock.
     */
    public Object storage;

    /**
     * Neither argument is checked here; a wrong pairing only fails once a method casts it.
     */
    public WebSocketConnectCallback(Object lock, Object storage) {
        this.lock = lock;
        this.storage = storage;
    }

    @Override
    public void onSuccess() {
        // Reports success under the key in storage before the activity is finished.
        CallbackDispatcher.dispatchSuccess((String) this.storage);
        // The activity is reached through a weak reference, so it may already be gone; the get
        // result is passed to finishSafely even when it is null.
        ActivityUtils.finishSafely((Activity) ((WeakReference) this.lock).get());
    }

    @Override
    public void onError(String reason) {
        // Passes the failure reason on unchanged with the same key.
        CallbackDispatcher.dispatchFailure((String) this.storage, reason);
        ActivityUtils.finishSafely((Activity) ((WeakReference) this.lock).get());
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ((WebSocketImpl) this.lock).failWebSocket(e, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Exchange exchange = response.exchange();
        RealWebSocket.Streams streams;
        // If the upgrade is not accepted, the socket is failed and the response and exchange are
        // released, so no streams are ever made.
        try {
            ((WebSocketImpl) this.lock).checkUpgradeSuccess(response, exchange);
            streams = exchange.newWebSocketStreams();
        } catch (IOException e) {
            ((WebSocketImpl) this.lock).failWebSocket(e, response);
            HttpUtil.closeQuietly(response);
            if (exchange != null) {
                // Marks the exchange body complete with an unknown length so the connection is
                // released.
                exchange.bodyComplete(-1L, true, true, null);
            }
            return;
        }
        Headers headers = response.headers();
        int size = headers.size();
        // Each flag is set when its parameter appears; unexpectedValues collects every duplicate,
        // unknown or malformed entry rather than stopping at the first.
        boolean perMessageDeflate = false;
        boolean clientNoContextTakeover = false;
        boolean serverNoContextTakeover = false;
        boolean unexpectedValues = false;
        Integer clientMaxWindowBits = null;
        Integer serverMaxWindowBits = null;
        // Parse the permessage-deflate parameters the server agreed to.
        for (int i = 0; i < size; i++) {
            if (StringUtils.equalsIgnoreCase(headers.name(i), "Sec-WebSocket-Extensions")) {
                String value = headers.value(i);
                int pos = 0;
                while (pos < value.length()) {
                    int extensionEnd = HttpUtil.delimiterOffsetDefault(value, ',', pos, 0, 4);
                    int nameEnd = HttpUtil.delimiterOffset(value, pos, extensionEnd, ';');
                    int nameStart = HttpUtil.indexOfFirstNonWhitespace(value, pos, nameEnd);
                    String extensionName = value.substring(nameStart, HttpUtil.indexOfLastNonWhitespace(value, nameStart, nameEnd));
                    // Moves past the ';' that follows the extension name, so the parameter loop
                    // starts at the first parameter.
                    pos = nameEnd + 1;
                    if (extensionName.equalsIgnoreCase("permessage-deflate")) {
                        if (perMessageDeflate) {
                            unexpectedValues = true;
                        }
                        while (pos < extensionEnd) {
                            int parameterEnd = HttpUtil.delimiterOffset(value, pos, extensionEnd, ';');
                            int equalsIndex = HttpUtil.delimiterOffset(value, pos, parameterEnd, '=');
                            int parameterStart = HttpUtil.indexOfFirstNonWhitespace(value, pos, equalsIndex);
                            String parameterName = value.substring(parameterStart, HttpUtil.indexOfLastNonWhitespace(value, parameterStart, equalsIndex));
                            String parameterValue;
                            if (equalsIndex < parameterEnd) {
                                int valueStart = HttpUtil.indexOfFirstNonWhitespace(value, equalsIndex + 1, parameterEnd);
                                parameterValue = value.substring(valueStart, HttpUtil.indexOfLastNonWhitespace(value, valueStart, parameterEnd));
                                // A quoted value such as "\"10\"" becomes "10"; the length check
                                // keeps a lone quote from being stripped.
                                if (parameterValue.length() >= 2 && StringUtils.startsWith(parameterValue, "\"") && StringUtils.endsWith(parameterValue, "\"")) {
                                    parameterValue = parameterValue.substring(1, parameterValue.length() - 1);
                                }
                            } else {
                                parameterValue = null;
                            }
                            pos = parameterEnd + 1;
                            if (parameterName.equalsIgnoreCase("client_max_window_bits")) {
                                if (clientMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }
                                // Both a missing value and a non-integer value such as "abc" leave
                                // the field null, which is flagged as unexpected.
                                clientMaxWindowBits = parameterValue != null ? StringUtils.toIntOrNull(parameterValue) : null;
                                if (clientMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (parameterName.equalsIgnoreCase("client_no_context_takeover")) {
                                if (clientNoContextTakeover) {
                                    unexpectedValues = true;
                                }
                                // The no_context_takeover flags take no value, so
                                // "client_no_context_takeover=1" counts as unexpected.
                                if (parameterValue != null) {
                                    unexpectedValues = true;
                                }
                                clientNoContextTakeover = true;
                            } else if (parameterName.equalsIgnoreCase("server_max_window_bits")) {
                                if (serverMaxWindowBits != null) {
                                    unexpectedValues = true;
                                }
                                serverMaxWindowBits = parameterValue != null ? StringUtils.toIntOrNull(parameterValue) : null;
                                if (serverMaxWindowBits == null) {
                                    unexpectedValues = true;
                                }
                            } else if (parameterName.equalsIgnoreCase("server_no_context_takeover")) {
                                if (serverNoContextTakeover) {
                                    unexpectedValues = true;
                                }
                                if (parameterValue != null) {
                                    unexpectedValues = true;
                                }
                                serverNoContextTakeover = true;
                            } else {
                                unexpectedValues = true;
                            }
                        }
                        perMessageDeflate = true;
                    } else {
                        unexpectedValues = true;
                    }
                }
            }
        }
        // The parsed result is stored on the socket before the close check, so the socket keeps it
        // even when the connection is then closed.
        WebSocketExtensions extensions = new WebSocketExtensions(perMessageDeflate, clientMaxWindowBits, clientNoContextTakeover, serverMaxWindowBits, serverNoContextTakeover, unexpectedValues);
        ((WebSocketImpl) this.lock).extensions = extensions;
        // Close when the negotiated extensions cannot be supported.
        if (unexpectedValues || (clientMaxWindowBits != null || serverMaxWindowBits != null && !new IntSpan(8, 15, 1).contains(serverMaxWindowBits))) {
            WebSocketImpl webSocket = (WebSocketImpl) this.lock;
            synchronized (webSocket) {
                // Queued outgoing frames are dropped under the socket's monitor so that the close
                // with code 1010 is what gets sent.
                webSocket.messageAndCloseQueue.clear();
                webSocket.close(1010, "unexpected Sec-WebSocket-Extensions in response header");
            }
        }
        try {
            // Labels the reader and writer with the user agent and the request URL redacted by
            // OkHttp.
            String name = HttpUtil.userAgent + " WebSocket " + ((Request) this.storage).url().redact();
            ((WebSocketImpl) this.lock).initReaderAndWriter(name, streams);
            WebSocketImpl webSocket = (WebSocketImpl) this.lock;
            // The listener learns of the open socket only after the reader and writer exist, and
            // loopReader then blocks to read frames.
            webSocket.listener.onOpen(webSocket, response);
            ((WebSocketImpl) this.lock).loopReader();
        } catch (Exception e) {
            ((WebSocketImpl) this.lock).failWebSocket(e, null);
        }
    }

    /**
     * Keeps at most 200 messages by evicting the oldest first; for example, with 200 queued,
     * adding one removes the head and the size stays 200.
     */
    public void addMessage(JSONObject message) throws JSONException {
        synchronized (this.lock) {
            while (((ArrayDeque) this.storage).size() >= 200) {
                ((ArrayDeque) this.storage).removeFirst();
            }
            ((ArrayDeque) this.storage).addLast(new JSONObject(message.toString()));
        }
    }

    /**
     * Removes up to maxCount of the oldest messages in arrival order; a queue of 3 drained with
     * maxCount 5 returns all 3 and leaves it empty.
     */
    public JSONArray drainMessages(int maxCount) {
        JSONArray messages;
        synchronized (this.lock) {
            // A count of zero or below throws IllegalArgumentException, checked while the lock is
            // held.
            if (maxCount <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            messages = new JSONArray();
            while (!((ArrayDeque) this.storage).isEmpty() && messages.length() < maxCount) {
                messages.put(((ArrayDeque) this.storage).removeFirst());
            }
        }
        return messages;
    }

    /**
     * A missing file, unreadable text or invalid JSON all yield WebBundleState.DEFAULT rather than
     * an exception. A missing "entry" defaults to "index.html".
     */
    public WebBundleState loadVersionInfo() {
        Object result;
        // Makes the directory on first read so that a later save has somewhere to write.
        if (!((File) this.lock).exists()) {
            ((File) this.lock).mkdirs();
        }
        if (!((File) this.storage).exists()) {
            return WebBundleState.DEFAULT;
        }
        try {
            JSONObject json = new JSONObject(FileUtils.readText((File) this.storage, TextCharsets.DEFAULT));
            // The three version fields may be null when absent; only entry has a default.
            result = new WebBundleState(JsonFields.optStringOrNull("stableVersion", json), JsonFields.optStringOrNull("pendingVersion", json), JsonFields.optStringOrNull("lastGoodVersion", json), Objects.requireNonNull(json.optString("entry", "index.html")));
        } catch (Throwable th) {
            // Any failure while reading or parsing is wrapped rather than thrown, and then turned
            // into DEFAULT below.
            result = new FailedResult(th);
        }
        Throwable failure = Result.exceptionOf(result);
        return failure == null ? (WebBundleState) result : WebBundleState.DEFAULT;
    }

    /**
     * Overwrites the file with all four fields as JSON, creating the directory first if needed.
     */
    public void saveVersionInfo(WebBundleState state) {
        try {
            if (!((File) this.lock).exists()) {
                ((File) this.lock).mkdirs();
            }
            JSONObject put = new JSONObject().put("stableVersion", state.stableVersion).put("pendingVersion", state.pendingVersion).put("lastGoodVersion", state.lastGoodVersion).put("entry", state.entry);
            String json = put.toString();
            Charset charset = TextCharsets.DEFAULT;
            FileOutputStream fileOutputStream = new FileOutputStream((File) this.storage);
            try {
                FileUtils.writeText(fileOutputStream, json, charset);
            } catch (Throwable th) {
                // On a write failure the stream is closed in a way that keeps the original error,
                // and that error is rethrown.
                CloseableUtils.closeFinally(fileOutputStream, th);
                throw th;
            }
            // The stream is closed on the success path as well.
            fileOutputStream.close();
        } catch (Throwable th) {
            // Any failure, checked ones included, reaches the caller without being declared.
            throw sneakyThrow(th);
        }
    }

    /**
     * Leaves both fields null, so every method that casts them throws until they are assigned.
     */
    public WebSocketConnectCallback() {
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception escape without a throws clause; the
        // declared return value is never produced.
        throw (T) thrown;
    }
}
