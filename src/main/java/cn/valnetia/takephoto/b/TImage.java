/*
 * Immutable pair of a taken image's local path and its source string; neither value is checked for
 * null.
 */
package cn.valnetia.takephoto.b;

/**
 * 取到的图片：本地文件路径和来源地址。
 */
public class TImage {
    private final String path;
    private final String source;

    public TImage(String path, String source) {
        this.path = path;
        this.source = source;
    }

    public String getPath() {
        return path;
    }

    public String getSource() {
        return source;
    }
}
