// Stand-in for the download library's event reporter: logs each event and keeps it in order.
package com.downloader.event;

import android.util.Log;

import com.downloader.model.AdInfo;

import java.util.ArrayList;
import java.util.List;

public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    public final List<String> events = new ArrayList<>();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void report(String event, AdInfo adInfo) {
        Log.i("EventReporter", event + " " + adInfo.packageName);
        events.add(event);
    }
}
