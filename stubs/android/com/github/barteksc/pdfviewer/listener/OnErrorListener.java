// STAND-IN for AndroidPdfViewer (com.github.barteksc.pdfviewer; not on Maven Central), a renderer.
package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnErrorListener (the library is not on Maven Central).
 */
public interface OnErrorListener {
    void onError(Throwable t);
}
