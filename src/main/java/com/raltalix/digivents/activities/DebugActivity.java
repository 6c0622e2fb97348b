/*
 * Debug screen with two buttons. One copies the current event's database file from the app's
 * database directory into the public Downloads folder, asks the media scanner to index the copy
 * and reports the path or the error in a toast. The other only shows a toast saying the feature is
 * not implemented.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        Button btn = (Button)findViewById(R.id.btnExportDb);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Digivents digivents = (Digivents) getApplicationContext();
                    // The name depends on the event id, e.g. event 12 gives STORAGE_12.DB.
                    String dbName = "STORAGE_" + digivents.getApplicationData().ID_EVENTO() + ".DB";
                    File dbFile = getDatabasePath(dbName);
                    // Returns silently, with no toast, when the current event has no database
                    // file.
                    if (!dbFile.exists()) {
                        return;
                    }

                    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The copy keeps the source name, and FileOutputStream overwrites a file of
                    // that name already in Downloads.
                    File saveFile = new File(downloads, dbName);
                    InputStream in = new FileInputStream(dbFile);
                    try {
                        OutputStream out = new FileOutputStream(saveFile);
                        try {
                            // Copies in 1024-byte chunks until read returns no more bytes.
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            // The media scanner broadcast makes the copy visible to file browsers;
                            // it and the toast are sent before the streams close.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
                            Utility.showToast(DebugActivity.this, "Database file copiato in " + saveFile.getAbsolutePath());

                        } finally {
                            // The nested finally blocks close the output and then the input even
                            // when the copy throws.
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                }
                catch (Exception ex) {
                    // Any exception in the export is shown with its message instead of stopping
                    // the activity.
                    Utility.showToast(DebugActivity.this, "Errore: " + ex.getMessage());

                }
            }
        });

        Button btnOpenVimeo = (Button)findViewById(R.id.btnOpenVimeo);
        btnOpenVimeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showToast(DebugActivity.this, "Funzione non implementata");
            }
        });

    }
}
