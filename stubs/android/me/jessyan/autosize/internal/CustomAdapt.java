// STAND-IN for AndroidAutoSize (me.jessyan.autosize; not on Maven Central).
package me.jessyan.autosize.internal;

/**
 * Stand-in for AndroidAutoSize's CustomAdapt (the library is not on Maven Central): the screen
 * names the design size it was laid out for. Nothing scales by it here.
 */
public interface CustomAdapt {

    boolean isBaseOnWidth();

    float getSizeInDp();
}
