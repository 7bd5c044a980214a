// STAND-IN for Skeleton (com.ethanhua.skeleton; not on Maven Central).
package com.ethanhua.skeleton;

/**
 * Stand-in for the Skeleton library's placeholder screen (the library is not on Maven Central).
 */
public interface SkeletonScreen {

    void show();

    void hide();
}
