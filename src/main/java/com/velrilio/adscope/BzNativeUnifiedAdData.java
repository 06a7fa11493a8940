/*
 * Turns one SDK native response into mediation ad data and binds it to the app's views. The
 * constructor copies the title, description, icon, CTA text, pattern type and image URLs into the
 * base class. bindImageViews loads the image URLs into ImageViews for non-video ads, bindMediaView
 * places the SDK video view, and bindViewForInteraction wraps the click view in the SDK container
 * and registers the clickable views. These three return at once when the stored response is null,
 * as after destroy.
 */
package com.velrilio.adscope;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beizi.fusion.NativeUnifiedAdResponse;
import com.czhj.sdk.common.utils.ImageManager;
import com.velrilio.sdk.common.logger.LogFactory;
import com.velrilio.sdk.core.api.ad.feed.WMImage;
import com.velrilio.sdk.custom.WMCustomNativeAdData;

import java.util.ArrayList;
import java.util.List;

public class BzNativeUnifiedAdData extends WMCustomNativeAdData {

    private static final String TAG = "adscope.BzNativeUnifiedAdData";
    /**
     * Kept for the bind methods and getOriginNativeAdData; null when built from a null response or
     * after destroy.
     */
    private NativeUnifiedAdResponse bzNativeAdResponse;

    public BzNativeUnifiedAdData(NativeUnifiedAdResponse nativeUnifiedAdResponse) {
        // With a null response no field is set and the object stays empty.
        if (nativeUnifiedAdResponse != null) {
            this.bzNativeAdResponse = nativeUnifiedAdResponse;
            String actionText = nativeUnifiedAdResponse.getActionText();
            // An empty action text leaves the CTA text unset rather than setting a blank one.
            if(!TextUtils.isEmpty(actionText)){
                this.setCTAText(actionText);
            }
            this.setTitle(nativeUnifiedAdResponse.getTitle());
            this.setDesc(nativeUnifiedAdResponse.getDescription());
            this.setIconUrl(nativeUnifiedAdResponse.getIconUrl());
            this.setIsExpressAd(false);
            this.setIsNativeDrawAd(false);
            this.setInteractionType(0);

            // Pattern type 4 for video responses, 2 for all others.
            if (nativeUnifiedAdResponse.isVideo()) {
                this.setAdPatternType(4);
            } else {
                this.setAdPatternType(2);
            }

            // The image list is preferred; the single image URL is used only when the list is null
            // or empty. For ["a", null, "b"] both lists get "a" and "b", as null entries are
            // skipped; a non-empty list of only nulls leaves both lists empty and ignores the
            // single URL.
            List<String> imgList = nativeUnifiedAdResponse.getImgList();
            if (imgList != null && !imgList.isEmpty()) {
                final List<WMImage> imageList = new ArrayList<>();
                final List<String> imageUrlList = new ArrayList<>();
                for (String img : imgList) {
                    if (img != null) {
                        WMImage image = new WMImage() {
                            public String getImageUrl() {
                                return img;
                            }

                            // Width and height are reported as 0 because the response's image
                            // sizes are not read, and every image reports itself valid.
                            public int getWidth() {
                                return 0;
                            }

                            public int getHeight() {
                                return 0;
                            }

                            public boolean isValid() {
                                return true;
                            }
                        };
                        imageUrlList.add(img);
                        imageList.add(image);
                    }
                }
                this.setImageList(imageList);
                this.setImageUrlList(imageUrlList);
            } else if (nativeUnifiedAdResponse.getImageUrl() != null) {
                final String imageUrl = nativeUnifiedAdResponse.getImageUrl();
                final List<WMImage> imageList = new ArrayList<>();
                final List<String> imageUrlList = new ArrayList<>();
                imageUrlList.add(imageUrl);
                WMImage image = new WMImage() {
                    public String getImageUrl() {
                        return imageUrl;
                    }

                    public int getWidth() {
                        return 0;
                    }

                    public int getHeight() {
                        return 0;
                    }

                    public boolean isValid() {
                        return true;
                    }
                };
                imageList.add(image);
                this.setImageList(imageList);
                this.setImageUrlList(imageUrlList);

            }

        }
    }

    public void bindImageViews(Context context, List<ImageView> imageViews, int placeholderResId) {
        // Video ads are skipped here; their content goes through bindMediaView instead.
        if (bzNativeAdResponse == null || imageViews == null || imageViews.isEmpty() || bzNativeAdResponse.isVideo()) {
            return;
        }

        List<String> imgList = bzNativeAdResponse.getImgList();
        // Same source order as the constructor: the list first, then the single URL, and nothing
        // is bound when both are absent or empty.
        if(imgList == null || imgList.isEmpty()){
            String imgUrl = bzNativeAdResponse.getImageUrl();
            if(TextUtils.isEmpty(imgUrl)){
                return;
            }else {
                imgList = new ArrayList<>();
                imgList.add(imgUrl);
            }
        }

        // Only the first min(views, URLs) pairs are bound: with 3 views and 1 URL only the first
        // view is filled. The placeholder shows while loading and stays on error.
        int min = Math.min(imageViews.size(), imgList.size());
        for (int i = 0; i < min; i++) {
            ImageView imageView = imageViews.get(i);
            String url = imgList.get(i);
            // A null view or empty URL skips that index only, keeping the remaining views and URLs
            // paired by position.
            if (imageView != null && !TextUtils.isEmpty(url)) {
                ImageManager.with(context).load(url).placeholder(placeholderResId).error(placeholderResId).into(imageView);
            }
        }
    }

    public void bindMediaView(Context context, ViewGroup viewGroup) {
        if (bzNativeAdResponse == null) {
            return;
        }
        try {
            View view = bzNativeAdResponse.getVideoView();
            // Without an SDK video view the target group is left untouched, not cleared.
            if (view != null && viewGroup != null) {
                // Clearing first keeps repeated binds from stacking views in the group.
                viewGroup.removeAllViews();

                ViewGroup viewContainer = bzNativeAdResponse.getViewContainer();
                // The SDK container is preferred over the bare video view when the SDK supplies
                // one.
                if (viewContainer != null) {
                    viewGroup.addView(viewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    viewGroup.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        } catch (Throwable e) {
            // Errors are logged and not rethrown.
            LogFactory.getLogger().e(() -> TAG + " bindMediaView error: " + e.getMessage());
        }

    }

    public void render() {

    }

    public void bindDislikeDialog(Activity activity) {
    }

    public void bindViewForInteraction(Context context, View clickView, List<View> clickViewList, List<View> creativeViewList, View closeView) {
        if (bzNativeAdResponse == null) {
            return;
        }
        // Any exception here, including from a null click view, is logged and not rethrown.
        try {
            ViewGroup.LayoutParams layoutParams = clickView.getLayoutParams();
            if (layoutParams == null) {
                // Falls back to MATCH_PARENT in both directions when the click view has no layout
                // params.
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            ViewGroup viewGroup = bzNativeAdResponse.getViewContainer();
            // The click view is wrapped in the SDK container. The container takes its place in the
            // original parent, at the same index and with the same layout params. Without a
            // container the click view stays where it is.
            if (viewGroup != null && clickView.getParent() != null) {
                ViewGroup parent = (ViewGroup) clickView.getParent();
                // Example: parent children [A, click, B] give index 1; afterwards the parent holds
                // [A, container, B] and the click view sits inside the container.
                int index = parent.indexOfChild(clickView);

                parent.removeView(clickView);
                viewGroup.addView(clickView, layoutParams);
                parent.addView(viewGroup, index, layoutParams);
            } else if (viewGroup != null) {
                // With no parent the click view is only added to the container; the container is
                // not attached anywhere by this method.
                viewGroup.addView(clickView, layoutParams);
            }

            if (clickViewList != null && creativeViewList != null && !creativeViewList.isEmpty()) {
                // The creative views are appended to the caller's own list, which is then
                // registered; a null clickViewList is passed to the SDK as null.
                clickViewList.addAll(creativeViewList);
            }
            bzNativeAdResponse.registerViewForInteraction(clickViewList);

            if (closeView != null) {
                closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the close view reports a dislike selection to the mediation
                        // layer.
                        callNativeAdDislikeSelect(0, "adscope", true);
                    }
                });
            }
        } catch (Throwable e) {
            LogFactory.getLogger().e(() -> TAG + " bindViewForInteraction error: " + e.getMessage());
        }
    }


    public Object getOriginNativeAdData() {
        // Raw SDK response, or null when built from null or after destroy.
        return bzNativeAdResponse;
    }

    @Override
    public void destroy() {
        // The base data is released before the response reference is cleared.
        super.destroy();
        bzNativeAdResponse = null;
    }

}
