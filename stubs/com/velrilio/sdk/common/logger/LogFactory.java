// Stand-in for the mediation SDK's logger (com.velrilio.sdk.common.logger.LogFactory): lazy messages to android.util.Log.
package com.velrilio.sdk.common.logger;

import android.util.Log;

import java.util.function.Supplier;

public final class LogFactory {
    private static final Logger LOGGER = new Logger();

    public static Logger getLogger() {
        return LOGGER;
    }

    public static final class Logger {
        public void i(String tag, Supplier<String> message) {
            Log.i(tag, message.get());
        }

        public void d(String tag, Supplier<String> message) {
            Log.d(tag, message.get());
        }

        public void e(Supplier<String> message) {
            Log.e("mediation", message.get());
        }
    }
}
