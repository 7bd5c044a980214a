// STAND-IN for AndroidPdfViewer (com.github.barteksc.pdfviewer; not on Maven Central), a renderer.
package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnPageErrorListener (the library is not on Maven Central).
 */
public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
