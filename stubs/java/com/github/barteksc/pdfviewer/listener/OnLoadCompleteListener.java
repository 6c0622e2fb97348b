/*
 * Stand-in for the AndroidPdfViewer library (PDF renderer): told the page count once the document
 * is open.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
