// STAND-IN for AndroidPdfViewer (com.github.barteksc.pdfviewer; not on Maven Central), a renderer.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for AndroidPdfViewer's PDFView (the library and its native renderer are not on Maven
 * Central). It draws no pages: it reads the file on a worker thread, counts its page objects, and
 * calls the load, page-change and error listeners on the main thread as the viewer does.
 */
public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean recycled = true;
    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page) {
        if (recycled || pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
        invalidate();
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        recycled = true;
        pageCount = 0;
        currentPage = 0;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Unlike the library, which opens the file with its native renderer, this counts pages from
     * the raw bytes: each /Type /Page marker, or failing that the largest /Count. A file with
     * neither fails with "no pages".
     */
    static int countPages(byte[] data) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        int pages = 0;
        Matcher pageMatcher = PAGE.matcher(text);
        while (pageMatcher.find()) {
            pages++;
        }
        if (pages == 0) {
            // Page objects packed in compressed object streams: the page tree still gives the count.
            Matcher countMatcher = COUNT.matcher(text);
            while (countMatcher.find()) {
                pages = Math.max(pages, Integer.parseInt(countMatcher.group(1)));
            }
        }
        if (pages == 0) {
            throw new IOException("no pages");
        }
        return pages;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener pageChange;
        private OnErrorListener error;
        private OnLoadCompleteListener loadComplete;
        private OnPageErrorListener pageError;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChange = listener;
            return this;
        }

        /**
         * The flag is ignored here. The library passes it to its renderer so that annotations are
         * drawn.
         */
        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            error = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadComplete = listener;
            return this;
        }

        /**
         * Spacing is ignored here. The library puts this many dp between pages.
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        /** Page errors come from drawing a page, which this stand-in never does. */
        public Configurator onPageError(OnPageErrorListener listener) {
            pageError = listener;
            return this;
        }

        public void load() {
            recycle();
            onPageChangeListener = pageChange;
            new Thread(() -> {
                try {
                    final int pages = countPages(Files.readAllBytes(file.toPath()));
                    mainHandler.post(() -> {
                        recycled = false;
                        pageCount = pages;
                        if (loadComplete != null) {
                            loadComplete.loadComplete(pages);
                        }
                        jumpTo(defaultPage);
                    });
                } catch (final Exception e) {
                    mainHandler.post(() -> {
                        if (error != null) {
                            error.onError(e);
                        }
                    });
                }
            }).start();
        }
    }
}
