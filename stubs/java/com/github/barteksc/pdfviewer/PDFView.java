/*
 * Stand-in for the AndroidPdfViewer library (PDF renderer). It does not draw the pages: load()
 * opens the file it is given off the main thread and reports its page count, table of contents
 * and meta data, through PdfiumCore of pdfium-android where its native code loads, else read from
 * the file itself (PdfFileReader). The listeners are called on the main thread.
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
import java.util.ArrayList;
import java.util.List;

public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    private int pageCount;
    private int currentPage;
    private List<PdfDocument.Bookmark> tableOfContents = new ArrayList<>();
    private PdfDocument.Meta documentMeta;
    private DefaultScrollHandle scrollHandle;
    private OnPageChangeListener onPageChangeListener;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public List<PdfDocument.Bookmark> getTableOfContents() {
        return tableOfContents;
    }

    public PdfDocument.Meta getDocumentMeta() {
        return documentMeta;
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
        private boolean annotationRendering;
        private boolean doubletap = true;
        private boolean antialiasing = true;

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
            annotationRendering = enable;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            doubletap = enable;
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            antialiasing = enable;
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
                    final PdfFileReader doc;
                    try {
                        doc = open(appContext, file);
                    } catch (Exception e) {
                        Log.e(TAG, "cannot open " + file, e);
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loaded(doc);
                        }
                    });
                }
            }).start();
        }

        private void loaded(PdfFileReader doc) {
            pageCount = doc.pageCount;
            tableOfContents = doc.tableOfContents;
            documentMeta = doc.meta;
            onPageChangeListener = onPageChange;
            scrollHandle = handle;
            if (scrollHandle != null)
                scrollHandle.setupLayout(PDFView.this);
            currentPage = -1;
            if (onLoad != null)
                onLoad.loadComplete(pageCount);
            if (onRender != null)
                onRender.onInitiallyRendered(pageCount, doc.pageWidth, doc.pageHeight);
            showPage(defaultPage);
        }
    }

    /**
     * Reads the document with pdfium where its native code loads; when pdfium fails in any way,
     * from the file.
     */
    private static PdfFileReader open(Context context, File file) throws Exception {
        ParcelFileDescriptor fd = null;
        try {
            PdfiumCore core = new PdfiumCore(context);
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfDocument pdf = core.newDocument(fd);
            fd = null;
            try {
                int pages = core.getPageCount(pdf);
                float width = 0;
                float height = 0;
                if (pages > 0) {
                    core.openPage(pdf, 0);
                    width = core.getPageWidthPoint(pdf, 0);
                    height = core.getPageHeightPoint(pdf, 0);
                }
                return new PdfFileReader(pages, width, height, core.getTableOfContents(pdf), core.getDocumentMeta(pdf));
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
            return PdfFileReader.read(file);
        }
    }
}
