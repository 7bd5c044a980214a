// STAND-IN for Luban image compression (top.zibin.luban; not on Maven Central).
package top.zibin.luban;

/**
 * Stand-in for Luban's filter (Luban is not on Maven Central): false leaves the image as it is.
 */
public interface CompressionPredicate {
    boolean apply(String path);
}
