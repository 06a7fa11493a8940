/*
 * Creates named daemon threads, so an executor's workers never keep the JVM alive on their own.
 */
package app.endpoint;

import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "tz-client-state");
        thread.setDaemon(true);
        return thread;
    }
}
