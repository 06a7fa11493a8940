// Stand-in for the mediation SDK's native ad image (com.velrilio.sdk.core.api.ad.feed.WMImage).
package com.velrilio.sdk.core.api.ad.feed;

public interface WMImage {
    String getImageUrl();

    int getWidth();

    int getHeight();

    boolean isValid();
}
