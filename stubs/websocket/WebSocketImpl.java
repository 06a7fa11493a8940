// Stand-in for the shrunk copy of OkHttp's RealWebSocket that WebSocketConnectCallback drives:
// it builds the upgrade request and checks the answer; once the extensions are agreed, the frames
// are handed to a real okhttp3.internal.ws.RealWebSocket.
package websocket;

import java.io.IOException;
import java.net.ProtocolException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Random;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.connection.Exchange;
import okhttp3.internal.ws.RealWebSocket;
import okhttp3.internal.ws.WebSocketExtensions;
import okio.ByteString;

public final class WebSocketImpl implements WebSocket {
    public final Request request;
    public final WebSocketListener listener;
    public WebSocketExtensions extensions;
    // Messages sent before the socket opens (String or ByteString)
    public final ArrayDeque<Object> messageAndCloseQueue = new ArrayDeque<>();
    private final String key;
    private RealWebSocket real;
    private int closeCode;
    private String closeReason;
    private boolean failed;

    public WebSocketImpl(Request request, WebSocketListener listener) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        this.key = ByteString.of(nonce).base64();
        this.request = request.newBuilder().header("Upgrade", "websocket").header("Connection", "Upgrade").header("Sec-WebSocket-Key", key).header("Sec-WebSocket-Version", "13").header("Sec-WebSocket-Extensions", "permessage-deflate").build();
        this.listener = listener;
    }

    /**
     * Any failed check here gives one message naming only the status, unlike OkHttp, which names
     * the failing header and the value it got.
     */
    public void checkUpgradeSuccess(Response response, Exchange exchange) throws IOException {
        String accept = ByteString.encodeUtf8(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").sha1().base64();
        if (response.code() != 101 || !"Upgrade".equalsIgnoreCase(response.header("Connection")) || !"websocket".equalsIgnoreCase(response.header("Upgrade")) || !accept.equals(response.header("Sec-WebSocket-Accept"))) {
            throw new ProtocolException("Expected a WebSocket upgrade but was '" + response.code() + " " + response.message() + "'");
        }
        if (exchange == null) {
            throw new ProtocolException("Web Socket exchange missing: bad interceptor?");
        }
    }

    public synchronized void initReaderAndWriter(String name, RealWebSocket.Streams streams) throws IOException {
        // The ping interval is fixed at 0 here, unlike OkHttp, which takes it from the client.
        real = new RealWebSocket(TaskRunner.INSTANCE, request, listener, new Random(), 0L, extensions, RealWebSocket.DEFAULT_MINIMUM_DEFLATE_SIZE);
        real.initReaderAndWriter(name, streams);
        for (Object message : messageAndCloseQueue) {
            if (message instanceof String) {
                real.send((String) message);
            } else {
                real.send((ByteString) message);
            }
        }
        messageAndCloseQueue.clear();
        if (closeCode != 0) {
            real.close(closeCode, closeReason);
        }
    }

    public void loopReader() throws IOException {
        real.loopReader();
    }

    public void failWebSocket(Exception e, Response response) {
        RealWebSocket socket;
        synchronized (this) {
            socket = real;
            if (socket == null) {
                if (failed) {
                    return;
                }
                failed = true;
            }
        }
        if (socket != null) {
            socket.failWebSocket(e, response);
        } else {
            listener.onFailure(this, e, response);
        }
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public synchronized long queueSize() {
        return real != null ? real.queueSize() : 0L;
    }

    @Override
    public synchronized boolean send(String text) {
        return real != null ? real.send(text) : !failed && closeCode == 0 && messageAndCloseQueue.add(text);
    }

    @Override
    public synchronized boolean send(ByteString bytes) {
        return real != null ? real.send(bytes) : !failed && closeCode == 0 && messageAndCloseQueue.add(bytes);
    }

    /** Before the socket opens the close is kept, and sent right after the handshake. */
    @Override
    public synchronized boolean close(int code, String reason) {
        if (real != null) {
            return real.close(code, reason);
        }
        if (failed || closeCode != 0) {
            return false;
        }
        closeCode = code;
        closeReason = reason;
        return true;
    }

    @Override
    public synchronized void cancel() {
        if (real != null) {
            real.cancel();
        }
    }
}
