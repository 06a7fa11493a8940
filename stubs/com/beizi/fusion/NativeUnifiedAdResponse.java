// Stand-in for the BeiZi fusion SDK's self-rendered native ad content: an image ad whose container
// reports shown once attached, and whose registered views report clicks.
package com.beizi.fusion;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.List;

public class NativeUnifiedAdResponse {
    private final String placementId;
    private final NativeUnifiedAdListener listener;
    private final ViewGroup container;

    NativeUnifiedAdResponse(Context context, String placementId, NativeUnifiedAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
        this.container = new FrameLayout(context);
    }

    public String getTitle() {
        return "Ad " + placementId;
    }

    public String getDescription() {
        return "An ad for " + placementId;
    }

    public String getActionText() {
        return "Open";
    }

    public String getIconUrl() {
        return "http://localhost/ad/" + placementId + "/icon.png";
    }

    public boolean isVideo() {
        return false;
    }

    public List<String> getImgList() {
        return Collections.singletonList("http://localhost/ad/" + placementId + "/image.png");
    }

    public String getImageUrl() {
        return null;
    }

    public View getVideoView() {
        return null;
    }

    public ViewGroup getViewContainer() {
        return container;
    }

    public void registerViewForInteraction(List<View> clickViews) {
        for (View view : clickViews) {
            view.setOnClickListener(v -> listener.onAdClick());
        }
        container.post(listener::onAdShown);
    }
}
