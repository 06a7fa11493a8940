/*
 * Runs one step of sending queued client reports through its SecureGatewayClient. Mode 0 drains up
 * to 50 reports and sends them as client.report; on failure it puts them back at the front of the
 * queue and posts a mode 1 retry 30 seconds later, and on success it flushes again if more reports
 * are queued. Any other mode just calls flushReports. The owner's pendingFlush flag, guarded by
 * flushLock, is cleared at the end of every mode 0 run.
 */
package app.endpoint;

import java.util.ArrayDeque;

import core.FailedResult;
import core.Ok;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReportTask implements Runnable {
    /**
     * 0 sends a batch; any other value, such as the 1 used by the delayed retry, calls
     * flushReports.
     */
    public final int mode;
    public final SecureGatewayClient owner;


    public ReportTask(SecureGatewayClient owner, int i) {
        this.mode = i;
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
        Object obj;
        switch (this.mode) {
            case 0:
                SecureGatewayClient client = this.owner;
                JSONArray batch = client.reportQueue.drainMessages(50);

                // Nothing is queued, so only pendingFlush is cleared, with no request and no
                // rescheduling.
                if (batch.length() == 0) {
                    Object lock = client.flushLock;
                    synchronized (lock) {
                        client.pendingFlush = false;
                    }
                    return;
                }
                try {
                    JSONObject json = new JSONObject().put("reports", batch);

                    JSONObject rpcResponse = client.request("client.report", json, false, client.pendingTag);
                    
                    // A missing code reads as -1, so any reply without code 0 counts as a failure
                    // and the batch is requeued.
                    if (rpcResponse.optInt("code", -1) != 0) {
                        String message = rpcResponse.optString("message", "client.report failed");
                        throw new IllegalStateException(message.toString());
                    }
                    obj = Ok.INSTANCE;
                } catch (Throwable t) {
                    obj = new FailedResult(t);
                }
                boolean failed = obj instanceof FailedResult;
                if (failed) {
                    // Put the unsent batch back at the front, keeping at most 200 reports.
                    com.ss.android.downloadlib.activity.WebSocketConnectCallback queue = client.reportQueue;
                    
                    synchronized (queue.lock) {
                        // Going from the last report back to the first and adding each to the
                        // front puts the batch back in its original order, ahead of reports queued
                        // meanwhile; each is copied through its JSON text.
                        for (int i = batch.length() - 1; -1 < i; i--) {
                            JSONObject reportObj = batch.getJSONObject(i);
                            JSONObject copy = new JSONObject(reportObj.toString());
                            ((ArrayDeque) queue.storage).addFirst(copy);
                        }
                        // Removal starts at the front, which now holds the returned batch: with
                        // 180 reports queued meanwhile plus 50 returned, the first 30 of the batch
                        // are dropped.
                        while (((ArrayDeque) queue.storage).size() > 200) {
                            ((ArrayDeque) queue.storage).removeFirst();
                        }
                    }
                }

                // Cleared after success and failure alike, before the retry is posted or the next
                // flush starts.
                synchronized (client.flushLock) {
                    client.pendingFlush = false;
                }

                if (failed) {
                    // The retry does not resend this batch directly; it calls flushReports after
                    // the delay.
                    client.mainHandler.postDelayed(new ReportTask(client, 1), 30000L);
                } else {
                     com.ss.android.downloadlib.activity.WebSocketConnectCallback queue = client.reportQueue;
                     
                     boolean empty = false;
                     // Reports added while the request ran lead to another flush right away.
                     synchronized (queue.lock) {
                          empty = ((ArrayDeque) queue.storage).isEmpty();
                     }
                     if (!empty) {
                         client.flushReports();
                     }
                }
                return;
            default:
                this.owner.flushReports();
                return;
        }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions from run() without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
