package com.ethanhua.skeleton;

/**
 * Stand-in for the Skeleton library's placeholder screen (the library is not on Maven Central).
 */
public interface SkeletonScreen {

    void show();

    void hide();
}
