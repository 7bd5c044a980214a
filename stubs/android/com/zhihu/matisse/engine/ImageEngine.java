// STAND-IN for the Matisse album picker (com.zhihu.matisse; not on Maven Central).
package com.zhihu.matisse.engine;

/**
 * Stand-in for Matisse's image loader hook (Matisse is not on Maven Central). The stand-in picker
 * hands picking to the system's own picker, which draws its own thumbnails, so the engine is only
 * handed over and never asked to load anything.
 */
public interface ImageEngine {
}
