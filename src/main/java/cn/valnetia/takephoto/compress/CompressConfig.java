/*
 * Pairs CompressOptions with a keep-original flag that defaults to true; enableOriginal returns
 * the same instance, so it can be chained after of().
 */
package cn.valnetia.takephoto.compress;

import cn.valnetia.takephoto.model.CompressOptions;

/**
 * 压缩配置：压缩参数，以及压缩后是否保留原图。
 */
public class CompressConfig {

    private final CompressOptions options;
    private boolean keepOriginal = true;

    private CompressConfig(CompressOptions options) {
        this.options = options;
    }

    public static CompressConfig of(CompressOptions options) {
        return new CompressConfig(options);
    }

    public CompressConfig enableOriginal(boolean keepOriginal) {
        this.keepOriginal = keepOriginal;
        return this;
    }

    public CompressOptions getOptions() {
        return options;
    }

    public boolean isKeepOriginal() {
        return keepOriginal;
    }
}
