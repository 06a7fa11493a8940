/*
 * Wraps a View that the SDK has already rendered as express native ad data. The constructor stores
 * the view and marks the data as an express, non-draw ad. The bind and video methods are empty
 * because the view arrives ready-made. render reports success with the view's measured size. After
 * destroy, render does nothing and getOriginNativeAdData returns null.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.util.List;

public class BzNativeExpressAdData extends WMCustomNativeAdData {
    private View bzNativeAd;

    public BzNativeExpressAdData(View view) {
        // For a null view no flags are set, and render does nothing.
        if (view != null) {
            this.bzNativeAd = view;
            setExpressAdView(view);
            setIsExpressAd(true);
            setIsNativeDrawAd(false);
            setInteractionType(0);
            setAdPatternType(0);
        }
    }

    public void bindDislikeDialog(Activity activity) {
    }

    public void bindImageViews(Context context, List<ImageView> list, int i) {
    }

    public void bindMediaView(Context context, ViewGroup viewGroup) {
    }

    public void bindViewForInteraction(Context context, View view, List<View> clickViews, List<View> creativeViews, View dislikeView) {
    }

    /**
     * Drops only this class's reference; the view's parent and listeners are left as they are.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (this.bzNativeAd != null) {
            this.bzNativeAd = null;
        }
    }

    public Object getOriginNativeAdData() {
        return this.bzNativeAd;
    }

    public void pauseVideo() {
    }

    public void render() {
        View view = this.bzNativeAd;
        if (view != null) {
            // These are the measured sizes, so a view that has not yet been measured reports 0 for
            // both.
            callNativeAdRenderSuccess(view, view.getMeasuredWidth(), this.bzNativeAd.getMeasuredHeight());
        }
    }

    public void resumeVideo() {
    }

    public void startVideo() {
    }

    public void stopVideo() {
    }
}
