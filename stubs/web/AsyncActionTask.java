package web;

// Stand-in for the sign-in SDK's background page actions (handler kinds 2 and 3). This stand-in
// registers no action of those kinds, so nothing runs here.
public final class AsyncActionTask implements Runnable {
    public AsyncActionTask(BundleState handler, int kind) {
    }

    @Override
    public void run() {
    }
}
