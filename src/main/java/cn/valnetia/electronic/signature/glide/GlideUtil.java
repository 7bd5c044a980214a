/*
 * Thin static wrappers over Glide that build RequestOptions and start a load into an ImageView.
 * Plain loads may fix a target size. Circle loads share one options builder for crop, placeholder,
 * error image and cache bypass, and the thumbnail variant adds a scaled preview and a listener.
 * Cache clearing is split across two threads.
 */
package cn.valnetia.electronic.signature.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * 图片加载：普通图片、圆形头像与缩略图。宽高为 -1 时按原图尺寸加载，占位图为 -1 时不设置；
 * skipCache 为 true 时不读写缓存，同一地址的新头像也能显示出来。
 */
public final class GlideUtil {

    private GlideUtil() {
    }

    public static void loadCommonImage(Context context, String url, int width, int height, ImageView imageView) {
        // Passes a null listener, so no load callbacks are reported.
        loadCommonImage(context, null, url, width, height, imageView);
    }

    public static void loadCommonImage(Context context, RequestListener<Drawable> listener, String url,
                                       int width, int height, ImageView imageView) {
        RequestOptions options = new RequestOptions();
        // Both sides must be positive to override. With width 200 and height -1, or with either
        // side 0, no override is applied and the image loads at its own size.
        if (width > 0 && height > 0) {
            options = options.override(width, height);
        }
        Glide.with(context).load(url).apply(options).listener(listener).into(imageView);
    }

    public static void loadCircleImage(Context context, String url, ImageView imageView, int placeholder, int error) {
        loadCircleImage(context, url, imageView, placeholder, error, false);
    }

    public static void loadCircleImage(Context context, String url, ImageView imageView, int placeholder,
                                       int error, boolean skipCache) {
        Glide.with(context).load(url).apply(circleOptions(placeholder, error, skipCache)).into(imageView);
    }

    /**
     * thumbnail 为缩略图相对原图的比例，缩略图先显示，原图加载完成后替换。
     */
    public static void loadCircleThumbnailImage(Context context, String url, float thumbnail, ImageView imageView,
                                                int placeholder, int error, RequestListener<Drawable> listener,
                                                boolean skipCache) {
        // With thumbnail 0.25, Glide first shows a copy at a quarter of the full size and then
        // swaps in the full image.
        RequestBuilder<Drawable> request = Glide.with(context).load(url)
                .apply(circleOptions(placeholder, error, skipCache))
                .thumbnail(thumbnail)
                .listener(listener);
        request.into(imageView);
    }

    /**
     * 清除内存缓存（主线程）与磁盘缓存（后台线程）
     */
    public static void clearCache(final Context context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it; each call
        // starts a fresh thread, and nothing waits for it to finish.
        Glide.get(context).clearMemory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(context).clearDiskCache();
            }
        }).start();
    }

    private static RequestOptions circleOptions(int placeholder, int error, boolean skipCache) {
        // Starts from a circle-crop transform, so every circle load is cropped whatever the other
        // flags are.
        RequestOptions options = RequestOptions.circleCropTransform();
        if (placeholder != -1) {
            options = options.placeholder(placeholder);
        }
        if (error != -1) {
            options = options.error(error);
        }
        if (skipCache) {
            // Both caches are bypassed together, since skipping only one would still let the other
            // serve a stale copy.
            options = options.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        return options;
    }
}
