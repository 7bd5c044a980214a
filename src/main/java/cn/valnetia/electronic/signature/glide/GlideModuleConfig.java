/*
 * Sets up Glide's caches for the app: an on-disk image cache directory, a fixed-size memory cache
 * and a bitmap pool sized from Glide's own estimate. Glide calls applyOptions while it
 * initializes. The disk cache factory picks and creates its directory only when Glide builds the
 * disk cache, not when this method runs.
 */
package cn.valnetia.electronic.signature.glide;

import android.content.Context;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;

import java.io.File;

/**
 * <p>
 * GlideModuleConfig相关配置类：磁盘缓存目录与各缓存大小
 * </p>
 */
public class GlideModuleConfig extends AppGlideModule {
    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // 自定义图片缓存路径配置
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                String path = null;
                // When external storage is emulated the directory is <external storage>/<package
                // name>/imageCache; otherwise it is imageCache under the app's private files
                // directory.
                if (Environment.isExternalStorageEmulated()) { // 外部存储为模拟存储时，存放在外部存储目录下
                    path = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator + "imageCache";
                } else { // 使用内部内存存储
                    path = context.getFilesDir() + File.separator + "imageCache";
                }
                File file = new File(path);
                if (!file.exists()) {
                    // mkdirs also creates any missing parent directories, such as the
                    // package-named folder on external storage.
                    file.mkdirs();
                }
                // The second argument is the disk cache's maximum size in bytes: 209715200 = 200 ×
                // 1024 × 1024.
                return DiskLruCacheWrapper.create(file, 209715200);
            }
        });
        // 设置缓存大小为100M
        builder.setMemoryCache(new LruResourceCache(104857600));
        // MemorySizeCalculator derives default cache and pool sizes from the device's memory and
        // screen.
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context).build();
        // 按计算出的默认大小的 1.2 倍设置
        int memoryCacheSize = (int) (calculator.getBitmapPoolSize() * 1.2);
        builder.setBitmapPool(new LruBitmapPool(memoryCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Only delegates to the parent, so no components are added or replaced.
        super.registerComponents(context, glide, registry);
    }
}
