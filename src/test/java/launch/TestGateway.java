/*
 * Starts one GatewayServer on first use of the class and points the ralrotix.endpoints system
 * property at its URL.
 */
package launch;

import gateway.GatewayServer;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One gateway stand-in for every test in the JVM. The built-in nodes are read once, so tests that
 * build the app touch GATEWAY first.
 */
public final class TestGateway {
    public static final GatewayServer GATEWAY = start();

    private TestGateway() {
    }

    private static GatewayServer start() {
        try {
            GatewayServer server = GatewayServer.start(0);
            System.setProperty("ralrotix.endpoints", server.url());
            return server;
        } catch (IOException e) {
            // Escaping the static initialiser, this fails class initialisation, so every test that
            // touches GATEWAY errors.
            throw new UncheckedIOException(e);
        }
    }
}
