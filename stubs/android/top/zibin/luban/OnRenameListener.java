// STAND-IN for Luban image compression (top.zibin.luban; not on Maven Central).
package top.zibin.luban;

/**
 * Stand-in for Luban's rename hook (Luban is not on Maven Central): the compressed file's name.
 */
public interface OnRenameListener {
    String rename(String filePath);
}
