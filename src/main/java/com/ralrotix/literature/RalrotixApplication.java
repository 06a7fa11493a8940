/*
 * Installs a crash reporter for the whole process when the application starts. onCreate first
 * forces HealthFlags to initialize. It then checks HealthMonitor.installed twice, once before and
 * once inside a lock on HealthMonitor.INSTANCE, so the default uncaught exception handler is
 * wrapped only once, even if two threads race.
 */
package com.ralrotix.literature;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.compose.runtime.internal.StabilityInferred;

import health.CrashReporter;
import health.HealthFlags;
import health.HealthMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

@StabilityInferred(parameters = 0)
public final class RalrotixApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        // Reading the field makes sure HealthFlags is initialized.
        AtomicBoolean enabled = HealthFlags.enabled;
        HealthMonitor healthMonitor = HealthMonitor.INSTANCE;
        if (HealthMonitor.installed) {
            return;
        }
        synchronized (healthMonitor) {
            if (!HealthMonitor.installed) {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("client_health", Context.MODE_PRIVATE);
                // CrashReporter receives the handler that was default before this call, which the
                // new default otherwise replaces, along with the private "client_health"
                // preferences file.
                Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler(), sharedPreferences));
                // The flag is set inside the lock only after the handler is installed. A later or
                // racing call therefore sees it and skips the step; without it, each call would
                // wrap the previous CrashReporter in a new one.
                HealthMonitor.installed = true;
            }
        }
    }
}
