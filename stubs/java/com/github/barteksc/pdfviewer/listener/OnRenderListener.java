/*
 * Stand-in for the AndroidPdfViewer library (PDF renderer): told the page count and the size of
 * the first page, in points, once the document is first shown.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
