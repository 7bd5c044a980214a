/*
 * Result holding at most one image; a null path leaves the list empty, which is how failure
 * results are built.
 */
package cn.valnetia.takephoto.b;

import java.util.ArrayList;
import java.util.List;

/**
 * 取图结果；失败时图片列表为空。
 */
public class TakeResult {
    private final List<TImage> images = new ArrayList<>();

    public TakeResult(String path, String source) {
        if (path != null) {
            images.add(new TImage(path, source));
        }
    }

    public List<TImage> getImages() {
        return images;
    }
}
