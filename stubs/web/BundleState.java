package web;

// Stand-in for the sign-in SDK's page-action handler: the kind of action a name runs
// (see JsPromptRunnable) and the auth view it runs on.
public final class BundleState {
    public final RewardAdManager host;
    public final int kind;

    public BundleState(RewardAdManager host, int kind) {
        this.host = host;
        this.kind = kind;
    }
}
