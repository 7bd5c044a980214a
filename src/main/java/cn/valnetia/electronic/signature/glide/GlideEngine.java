package cn.valnetia.electronic.signature.glide;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * 相册选择器的图片加载引擎。选择器交给系统相册挑图，缩略图由系统相册自己绘制，
 * 因此这里没有需要加载的内容。
 */
public class GlideEngine implements ImageEngine {
}
