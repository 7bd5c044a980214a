// STAND-IN for Luban image compression (top.zibin.luban; not on Maven Central).
package top.zibin.luban;

import java.io.File;

/**
 * Stand-in for Luban's listener (Luban is not on Maven Central), called on the main thread.
 */
public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
