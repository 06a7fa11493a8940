package web;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Stand-in for the sign-in SDK's error panel switch: kind 1 a failed load, kind 2 offline.
public final class ViewStateTask implements Runnable {
    public final RewardAdManager view;
    public final int kind;

    public ViewStateTask(RewardAdManager view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((TextView) ((ViewGroup) view.errorView).getChildAt(0)).setText(kind == 2 ? "网络不可用" : "页面加载失败");
        view.errorView.setVisibility(View.VISIBLE);
    }
}
