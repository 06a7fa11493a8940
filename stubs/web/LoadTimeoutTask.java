package web;

// Stand-in for the sign-in SDK's load timeout: the page at url took too long, so loading stops
// and the error panel shows.
public final class LoadTimeoutTask implements Runnable {
    public final RewardAdManager view;
    public String url;

    public LoadTimeoutTask(RewardAdManager view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.stopLoading();
        RewardAdManager.onLoadError(view);
    }
}
