// Stand-in for the czhj common library's image loader (com.czhj.sdk.common.utils.ImageManager): shows the
// placeholder, fetches and decodes the image off the main thread, then shows it or the error image.
package com.czhj.sdk.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {
    private String url;
    private int placeholder, error;

    public static ImageManager with(Context context) {
        return new ImageManager();
    }

    public ImageManager load(String url) {
        this.url = url;
        return this;
    }

    public ImageManager placeholder(int resId) {
        placeholder = resId;
        return this;
    }

    public ImageManager error(int resId) {
        error = resId;
        return this;
    }

    public void into(ImageView view) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        new Thread(() -> {
            Bitmap bitmap = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            view.post(() -> {
                if (result != null) {
                    view.setImageBitmap(result);
                } else if (error != 0) {
                    view.setImageResource(error);
                }
            });
        }).start();
    }
}
