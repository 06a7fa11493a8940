// Stand-in for the mediation SDK's native ad data base: the fields an adapter fills and the calls it
// makes back, forwarded by name to the listener the adapter's load success hands over.
package com.velrilio.sdk.custom;

import android.view.View;

import com.velrilio.sdk.core.api.ad.feed.WMImage;

import java.util.List;
import java.util.function.BiConsumer;

public abstract class WMCustomNativeAdData {
    BiConsumer<String, Object> listener = (name, arg) -> { };
    private String title, desc, ctaText, iconUrl;
    private View expressAdView;
    private boolean expressAd, nativeDrawAd;
    private int interactionType, adPatternType;
    private List<WMImage> imageList;
    private List<String> imageUrlList;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCTAText(String ctaText) {
        this.ctaText = ctaText;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setExpressAdView(View view) {
        this.expressAdView = view;
    }

    public void setIsExpressAd(boolean expressAd) {
        this.expressAd = expressAd;
    }

    public void setIsNativeDrawAd(boolean nativeDrawAd) {
        this.nativeDrawAd = nativeDrawAd;
    }

    public void setInteractionType(int interactionType) {
        this.interactionType = interactionType;
    }

    public void setAdPatternType(int adPatternType) {
        this.adPatternType = adPatternType;
    }

    public void setImageList(List<WMImage> imageList) {
        this.imageList = imageList;
    }

    public void setImageUrlList(List<String> imageUrlList) {
        this.imageUrlList = imageUrlList;
    }

    public void destroy() {
    }

    public void callNativeAdShow() {
        listener.accept("callNativeAdShow", null);
    }

    public void callNativeAdClick() {
        listener.accept("callNativeAdClick", null);
    }

    public void callNativeAdDislikeSelect(int index, String reason, boolean enforce) {
        listener.accept("callNativeAdDislikeSelect", index + " " + reason);
    }

    public void callNativeAdRenderSuccess(View view, int width, int height) {
        listener.accept("callNativeAdRenderSuccess", width + "x" + height);
    }

    @Override
    public String toString() {
        return (expressAd ? "express " + expressAdView.getClass().getSimpleName() : "'" + title + "' '" + desc + "' cta '" + ctaText
                + "' icon " + iconUrl + " images " + imageUrlList) + " pattern " + adPatternType;
    }
}
