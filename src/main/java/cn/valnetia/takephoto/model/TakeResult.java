/*
 * Result with at most one TakeImage; a null path leaves the list empty, which is how
 * PermissionManager builds failure results.
 */
package cn.valnetia.takephoto.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 取图结果；失败时图片列表为空。
 */
public class TakeResult {
    private final List<TakeImage> images = new ArrayList<>();

    public TakeResult(String path) {
        if (path != null) {
            images.add(new TakeImage(path));
        }
    }

    public List<TakeImage> getImages() {
        return images;
    }
}
