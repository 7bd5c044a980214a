// STAND-IN for AndroidPdfViewer (com.github.barteksc.pdfviewer; not on Maven Central), a renderer.
package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for AndroidPdfViewer's OnPageChangeListener (the library is not on Maven Central).
 */
public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
