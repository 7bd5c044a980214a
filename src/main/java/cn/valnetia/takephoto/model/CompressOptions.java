/*
 * Holds compression settings made through Builder; quality starts at 80 and savePath at null.
 */
package cn.valnetia.takephoto.model;

/**
 * 压缩参数：JPEG 质量（0-100）和保存目录（为空时与原图同目录）。
 */
public class CompressOptions {

    private String savePath;
    private int quality = 80;

    public String getSavePath() {
        return savePath;
    }

    public int getQuality() {
        return quality;
    }

    public static class Builder {
        private final CompressOptions options = new CompressOptions();

        public Builder setSavePath(String savePath) {
            options.savePath = savePath;
            return this;
        }

        public Builder setQuality(int quality) {
            // Clamps into 0..100, so setQuality(150) stores 100 and setQuality(-5) stores 0.
            options.quality = Math.max(0, Math.min(100, quality));
            return this;
        }

        /**
         * Returns the builder's single instance, so setters called after build still change
         * options already handed out.
         */
        public CompressOptions build() {
            return options;
        }
    }
}
