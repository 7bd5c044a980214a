// STAND-IN for SwipeBackLayout (me.imid.swipebacklayout; not on Maven Central).
package me.imid.swipebacklayout.lib;

/**
 * Stand-in for SwipeBackLayout (the library is not on Maven Central): it holds whether the edge
 * swipe that closes the screen is on. SwipeBackActivity reads it.
 */
public class SwipeBackLayout {

    private boolean enableGesture = true;

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public boolean isEnableGesture() {
        return enableGesture;
    }
}
