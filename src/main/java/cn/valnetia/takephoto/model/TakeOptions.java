/*
 * Crop settings made through Builder: cropping is off by default, and both aspect values start at
 * 1, giving a square frame.
 */
package cn.valnetia.takephoto.model;

/**
 * 取图选项：是否裁剪及裁剪框宽高比。
 */
public class TakeOptions {

    private int aspectX = 1, aspectY = 1;
    private boolean crop;

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public boolean isCrop() {
        return crop;
    }

    public static class Builder {
        private final TakeOptions options = new TakeOptions();

        public Builder aspectX(int aspectX) {
            // Values below 1 become 1, so aspectX(0) and aspectX(-3) both store 1 and neither side
            // of the ratio is ever zero or negative.
            options.aspectX = Math.max(1, aspectX);
            return this;
        }

        public Builder aspectY(int aspectY) {
            options.aspectY = Math.max(1, aspectY);
            return this;
        }

        public Builder crop(boolean crop) {
            options.crop = crop;
            return this;
        }

        /**
         * Hands out the builder's one instance, so later setter calls still change it.
         */
        public TakeOptions build() {
            return options;
        }
    }
}
