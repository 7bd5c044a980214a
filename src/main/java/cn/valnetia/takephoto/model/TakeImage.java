/*
 * Holds one taken image's local file path, fixed at construction.
 */
package cn.valnetia.takephoto.model;

public class TakeImage {
    private final String path;

    public TakeImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
