/*
 * Stand-in for the AndroidPdfViewer library (PDF renderer). It does not draw the pages: load()
 * opens the file it is given off the main thread and reports it loaded, with the page count and
 * first page size that PdfiumCore of pdfium-android gives where its native code loads, else as one
 * page of unknown size. It reads no table of contents. The listeners are called on the main thread.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private int pageCount;
    private int currentPage;
    private DefaultScrollHandle scrollHandle;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return new ArrayList<>();
    }

    /** Shows the given page (from 0) at the full width of the view. */
    public void fitToWidth(int page) {
        showPage(page);
    }

    private void showPage(int page) {
        int p = Math.max(0, Math.min(page, pageCount - 1));
        boolean changed = p != currentPage;
        currentPage = p;
        if (scrollHandle != null)
            scrollHandle.setPageNum(p + 1);
        if (changed && onPageChangeListener != null)
            onPageChangeListener.onPageChanged(p, pageCount);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChange;
        private OnLoadCompleteListener onLoad;
        private OnRenderListener onRender;
        private DefaultScrollHandle handle;
        /** Set by open(): one page of unknown (0) size unless pdfium tells. */
        private int pages = 1;
        private float pageWidth;
        private float pageHeight;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            handle = scrollHandle;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRender = listener;
            return this;
        }

        public void load() {
            final Context appContext = getContext().getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        open(appContext);
                    } catch (IOException e) {
                        Log.e(TAG, "cannot open " + file, e);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loaded();
                        }
                    });
                }
            }).start();
        }

        /**
         * Opens the file; pdfium, where its native code loads, gives the page count and the
         * first page's size in points. When pdfium fails in any way, the defaults stay.
         */
        private void open(Context context) throws IOException {
            // A missing or unreadable file fails here, before pdfium is tried.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                PdfiumCore core = new PdfiumCore(context);
                PdfDocument pdf = core.newDocument(fd);
                fd = null;
                try {
                    int count = core.getPageCount(pdf);
                    if (count > 0) {
                        core.openPage(pdf, 0);
                        pageWidth = core.getPageWidthPoint(pdf, 0);
                        pageHeight = core.getPageHeightPoint(pdf, 0);
                    }
                    pages = count;
                } finally {
                    core.closeDocument(pdf);
                }
            } catch (Throwable pdfiumUnavailable) {
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        private void loaded() {
            pageCount = pages;
            onPageChangeListener = onPageChange;
            scrollHandle = handle;
            if (scrollHandle != null)
                scrollHandle.setupLayout(PDFView.this);
            currentPage = -1;
            if (onLoad != null)
                onLoad.loadComplete(pageCount);
            if (onRender != null)
                onRender.onInitiallyRendered(pageCount, pageWidth, pageHeight);
            showPage(defaultPage);
        }
    }
}
