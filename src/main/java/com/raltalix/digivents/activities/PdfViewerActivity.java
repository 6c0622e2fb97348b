/*
 * Shows one PDF in a PDFView, either from a local path or, when no file exists at that path, after
 * a background thread downloads it into the cache directory. The path comes from the "pdf" intent
 * extra. showPdf resolves it into mPdfFile and, for remote files, rewrites mPdfUrl into a full URL
 * that the popup menu's download, share and bookmark actions later read. The current page is
 * tracked through onPageChanged, saved in onSaveInstanceState and restored in onCreate before
 * showPdf runs, so recreating the activity reopens the same page. On API 23 and later, saving to
 * the public Downloads folder first goes through a runtime permission request.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.util.List;

public class PdfViewerActivity extends DeaActivity implements OnPageChangeListener, OnLoadCompleteListener {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so this
     * activity's storage request is told apart from any other request.
     */
    private static final int CAPTURE_REQUEST_PERMISSION = 1234;
    private String mPdfUrl;
    private String mPdfName;
    private long mIdOggetto;
    private PDFView mPdfView;
    private PopupMenu mPopupMenu;
    private DownloadManager mDownloadManager;
    private File mPdfFile;
    private ProgressDialog mProgressDialog;
    /**
     * Zero-based page index that onPageChanged keeps current; it serves as both the default page
     * and the page fitted to width when the document loads.
     */
    private Integer mCurrentPageNumber = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The Integer is unboxed here and read back under the same key in onCreate.
        outState.putInt("pdf_page_num", mCurrentPageNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recupero il titolo del pdf che mi è stato indicato
        mPdfName = getIntent().getStringExtra("titolo");
        setContentView(R.layout.pdf_viewer_activity);
        // When the caller sets LOCK_NAVIGATION, the drawer is locked closed and the menu button is
        // hidden, so the side navigation cannot be opened from this screen.
        if(getIntent().getBooleanExtra("LOCK_NAVIGATION", false)) {
            DrawerLayout layout = (DrawerLayout) findViewById(R.id.relativeLayoutMain);
            layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            findViewById(R.id.menu_button).setVisibility(View.GONE);
        }
        Intent i = getIntent();
        mIdOggetto = i.getLongExtra("id", 0);
        // recupero l'url da cui identificare il pdf da scaricare
        mPdfUrl = i.getStringExtra("pdf");

        mPdfView = (PDFView) findViewById(R.id.pdf_view);

        // This must run before showPdf, because showPdf hands mCurrentPageNumber to defaultPage;
        // on a fresh start the value stays 0, the first page.
        if (savedInstanceState != null)
            mCurrentPageNumber = savedInstanceState.getInt("pdf_page_num", 0);
        showPdf();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // check that every requested permission was granted
        if (requestCode == CAPTURE_REQUEST_PERMISSION) {
            // Starts false for an empty result array, which Android delivers when the request is
            // interrupted, so no download starts in that case.
            boolean granted = grantResults.length > 0;
            // Example: a single permission with PERMISSION_GRANTED keeps granted true and
            // downloadPDF runs; a denied result turns it false and the loop stops.
            for (int i = 0; i < permissions.length; i++) {
                granted = granted && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (!granted)
                    break;
            }
            // if the permissions are granted, start the download
            if (granted)
                downloadPDF();
        } else {
            // Other request codes are left to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // Closes the share popup when the activity stops, so the menu does not stay open over a
        // stopped activity.
        if (mPopupMenu != null)
            mPopupMenu.dismiss();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Setting mProgressDialog to null is the signal that the download callbacks in showPdf
        // check; after this they return without touching views.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroy();
    }

    /**
     * The local branch leaves mPdfUrl untouched and sets mPdfFile to the file. The download branch
     * rewrites mPdfUrl into a full URL and sets mPdfFile, and downloadPDF, sendPDFViaEmail and
     * addPDFToBookmark later read these fields.
     */
    private void showPdf() {
        // A path that exists on disk is shown directly. Anything else, including a relative server
        // path, is treated as remote.
        final File file = new File(mPdfUrl);
        if (file.exists()) {
            mPdfFile = file;
            // The load chain opens at the saved page, reports page changes and load completion
            // back to this activity, and after the first render fits the current page to the
            // view's width.
            mPdfView.fromFile(new File(mPdfUrl)).defaultPage(mCurrentPageNumber).onPageChange(this).enableAnnotationRendering(true).enableDoubletap(true).enableAntialiasing(true).onLoad(this).scrollHandle(new DefaultScrollHandle(this)).onRender(new OnRenderListener() {
                @Override
                public void onInitiallyRendered(int pages, float pageWidth, float pageHeight) {
                    mPdfView.fitToWidth(mCurrentPageNumber);
                }
            }).load();
        } else {
            // The dialog is held both in a local and in the field. onDestroy nulls the field to
            // cancel the UI callbacks, while the local still points to the dialog that must be
            // dismissed.
            final ProgressDialog progressDialog = mProgressDialog = ProgressDialog.show(PdfViewerActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Relative paths get the PUBLIC_PAHT_URL prefix. A value that already
                        // starts with "http", which includes "https", is kept as is.
                        if (!mPdfUrl.startsWith("http"))
                            mPdfUrl = ApplicationData_V2.PUBLIC_PAHT_URL + mPdfUrl;

                        mPdfUrl = mPdfUrl.replace("/export.", "/cms.");
                        // Runs on the worker thread because it does network and file I/O. Any
                        // exception from it or from the URL steps above lands in the catch below.
                        mPdfFile = IoUtils.saveFileToCacheDir(getDigiventsContext(), mPdfUrl);
                        // PDFView and dialogs must be touched on the main thread, so the result is
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null field means onDestroy already ran, so loading into the
                                // view is skipped.
                                if (mProgressDialog == null)
                                    return;
                                progressDialog.dismiss();
                                mPdfView.fromFile(mPdfFile).defaultPage(mCurrentPageNumber).onPageChange(PdfViewerActivity.this).enableAnnotationRendering(true).enableDoubletap(true).enableAntialiasing(true).onLoad(PdfViewerActivity.this).scrollHandle(new DefaultScrollHandle(PdfViewerActivity.this)).onRender(new OnRenderListener() {
                                    @Override
                                    public void onInitiallyRendered(int pages, float pageWidth, float pageHeight) {
                                        mPdfView.fitToWidth(mCurrentPageNumber);
                                    }
                                }).load();
                            }
                        });
                    } catch (Exception ex) {
                        // On failure the user sees the download error toast and the activity
                        // closes, since there is nothing to show.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mProgressDialog == null)
                                    return;
                                progressDialog.dismiss();
                                Utility.showToast(PdfViewerActivity.this, getString(R.string.download_error));
                                finish();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    protected boolean showShareButton() {
        // Sharing is allowed unless the caller passes ALLOW_SHARE as false.
        return getIntent().getBooleanExtra("ALLOW_SHARE", true);
    }

    @Override
    protected void buildPopupMenu(View popupView) {
        // Creating the instance of PopupMenu
        mPopupMenu = new PopupMenu(PdfViewerActivity.this, popupView);
        // Inflating the Popup using xml file
        mPopupMenu.inflate(R.menu.share_button_menu);
        // The bookmark entry is always hidden here, whatever the menu resource declares.
        MenuItem csvDownloadItem = mPopupMenu.getMenu().findItem(R.id.add_to_bookmarks);
        if(csvDownloadItem != null)
            csvDownloadItem.setVisible(false);
        MenuItem shareItem = mPopupMenu.getMenu().findItem(R.id.share);
        // Share appears only when the path is non-empty and the SHARE_PDF configuration flag is
        // set.
        if(shareItem != null)
            shareItem.setVisible(mPdfUrl != null && !mPdfUrl.isEmpty() && getConfigConstants().SHARE_PDF);
        // registering popup with OnMenuItemClickListener
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // esegui un check sul click
                if (item.getItemId() == R.id.download) {
                    // From API 23, WRITE_EXTERNAL_STORAGE is a runtime permission. If it is
                    // missing, the request is sent, and downloadPDF runs later from
                    // onRequestPermissionsResult only if the permission is granted.
                    if(Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(PdfViewerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(PdfViewerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CAPTURE_REQUEST_PERMISSION);
                        } else {
                            downloadPDF();
                        }
                    } else {
                        downloadPDF();
                    }
                } else if (item.getItemId() == R.id.share) {
                    sendPDFViaEmail();
                } else if ((item.getItemId() == R.id.add_to_bookmarks)) {
                    addPDFToBookmark();
                } else
                    return false;
                return true;
            }
        });

        mPopupMenu.show();//showing popup menu
    }

    @Override
    public boolean hideHeaderText() {
        return false;
    }

    @Override
    public String getHeaderText() {
        return mPdfName;
    }

    private void downloadPDF() {
        // Only full URLs are enqueued. A file opened from a local path keeps that path in mPdfUrl,
        // so the download action does nothing for it, while a file fetched in showPdf has a URL by
        // now.
        if (mPdfUrl != null && mPdfUrl.startsWith("http")) {
            // Without a network, the same error toast as for a failed view download is shown and
            // nothing is enqueued.
            if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
                Utility.showToast(PdfViewerActivity.this, getString(R.string.download_error));
            } else {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(mPdfUrl));
                // Let the media scanner index the downloaded file
                r.allowScanningByMediaScanner();
                // The system notification stays visible after completion, so the user can open the
                // saved file from it.
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Save into the public Downloads folder
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Utility.getFileNameFromPath(mPdfUrl));
                // start the download
                mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                mDownloadManager.enqueue(r);
            }
        }
    }

    /**
     * Shares the shown file through FileProvider using the package name as authority, so it must
     * match the provider authority declared in the manifest. The chooser starts only if some app
     * can handle ACTION_SEND, and any exception is ignored.
     */
    private void sendPDFViaEmail() {
        try {
            Uri fileUri = FileProvider.getUriForFile(
                    PdfViewerActivity.this,
                    this.getPackageName(),
                    mPdfFile);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // The wildcard MIME type lets any ACTION_SEND handler accept the stream, not only PDF
            // apps.
            sharingIntent.setType("*/*");

            sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            if (sharingIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(sharingIntent);
            }
        } catch (Exception ex) {
        }
    }

    private void addPDFToBookmark() {
        try {
            // Passes the label "Repository" with the current mPdfUrl, which after a download is
            // the rewritten full URL; failures are ignored.
            IoUtils.saveBookmark(getDigiventsContext(), "Repository", mPdfUrl);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Keeps the field current, so onSaveInstanceState stores the page that is visible.
        mCurrentPageNumber = page;
    }

    @Override
    public void loadComplete(int nbPages) {
        // getTableOfContents supplies the document outline; printBookmarksTree walks it
        // recursively, and the dash prefix grows by one per level.
        printBookmarksTree(mPdfView.getTableOfContents(), "-");
    }

    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {
            if(b.hasChildren())
                printBookmarksTree(b.getChildren(), sep + "-");
        }
    }
}
