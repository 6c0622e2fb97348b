/*
 * Keeps a downloaded media file for the current event in step with the server and stores a server
 * timestamp in preferences. checkForMediaDownload asks the gateway for a timestamp and URL and
 * picks a local path. It downloads only when the server copy is newer, the path has changed or the
 * file is gone, and records the timestamp and path afterwards. updateWowTimestamp fetches a
 * separate timestamp. Both need a stored full user, whose password is sent to the gateway, and
 * both have async variants that run on a new thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.gateways.MediolanumGateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;

import org.json.JSONObject;

public class MediolanumWowButtonService extends DomainService {

    public MediolanumWowButtonService(Context appCtx) {
        // No model class is passed; the service is used only for its context and application data.
        super(null, appCtx);
    }

    /**
     * esegue il controllo dei media in modo asyncrono
     */
    public void checkForMediaDownloadAsync(final AsyncCallback<Boolean> callback) {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Offline is turned into an error for the callback here, whereas the blocking
                    // method it calls would simply do nothing.
                    if (!IoUtils.isNetworkConnected(getApplicationContext())) {
                        throw new Exception(getApplicationContext().getString(R.string.download_error));
                    }

                    checkForMediaDownload();
                    callback.notifyComplete(true);
                } catch (Exception ex) {
                    callback.notifyError(ex);
                }
            }
        })).start();
    }



    public void checkForMediaDownload() throws Exception {

        // Being offline, having no stored user, a null response, or a response lacking timestamp
        // or url all end the method silently.
        if (IoUtils.isNetworkConnected(getApplicationContext())) {

            EvtUser user = this.getApplicationData().USER_FULL();

            if (user != null) {

                Preferences p = Preferences.instance(getApplicationContext());
                JSONObject json = MediolanumGateway.downloadBackgroundInfo(getApplicationData().ID_EVENTO(), getApplicationData().ID_USER(), user.getPass());
                if (json != null) {

                    if (json.has("timestamp") && json.has("url")) {

                        long timestamp = json.getLong("timestamp");
                        String urlFile = json.getString("url");
                        // The file name is the last path segment minus any query; for example,
                        // "media/clip.mp4?v=2" becomes "clip.mp4?v=2" and then "clip.mp4".
                        String fileName = new File(urlFile).getName();
                        if (fileName.contains("?"))
                            fileName = fileName.substring(0, fileName.lastIndexOf("?"));

                        File savePath = getApplicationContext().getFilesDir();
                        // Files go into a subfolder named by the event id, such as
                        // files/12/clip.mp4 for event 12. Only a single-event configuration
                        // without the ready flag puts them directly in the files directory.
                        if (getDigiventsContext().getConfigConstants().DIGIVENTS_READY ||
                                !getDigiventsContext().getConfigConstants().EVENTO_SINGOLO) {
                            savePath = new File(savePath, getApplicationData().ID_EVENTO() + "");
                        }
                        if (!savePath.exists()) {
                            savePath.mkdirs();
                        }
                        File savePath1 = new File(savePath, fileName);

                        long savedTs = p.mediolanumMediaInfoTs();
                        String savedFilePath = p.mediolanumMediaFile();

                        // scarico il file se il timestamp è più recente di quello salvato, se il percorso è cambiato o se il file non esiste
                        if ((timestamp > savedTs) || (!savePath1.getAbsolutePath().equalsIgnoreCase(savedFilePath)) ||
                                !savePath1.exists()) {

                            // An existing file is removed before the download writes the new one.
                            if (savePath1.exists())
                                savePath1.delete();

                            // download file
                            MediolanumGateway.downloadFile(this.getDigiventsContext(), getApplicationData().ID_EVENTO(), urlFile, savePath1);
                            // Timestamp and path are stored only after downloadFile returns, so a
                            // failed download leaves them unchanged and the next check tries
                            // again.
                            p.mediolanumMediaInfoTs(timestamp);
                            p.mediolanumMediaFile(savePath1.getAbsolutePath());

                            // trace file download
                            MediolanumGateway.traceDownloadComplete(this.getDigiventsContext(), getApplicationData().ID_EVENTO(), user.getPass());
                        }
                    }
                }
            }
        }
    }


    /**
     * aggiorna il timestamp del wow in modo asyncrono
     */
    public void updateWowTimestampAsync() {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Any failure, including being offline, is ignored.
                    updateWowTimestamp();
                } catch (Exception e) {
                    // quiet
                }
            }
        })).start();
    }

    public void updateWowTimestamp() throws Exception {

        // Unlike the media check, being offline here is an error.
        if (!IoUtils.isNetworkConnected(getApplicationContext())) {
            throw new Exception(getApplicationContext().getString(R.string.download_error));
        }

        EvtUser user = this.getApplicationData().USER_FULL();

        if (user != null) {
            // The fetched value overwrites the stored wow timestamp each time.
            long ts = MediolanumGateway.getWowTimestamp(getDigiventsContext(), this.getApplicationData().ID_EVENTO(), user.getPass());
            Preferences.instance(getApplicationContext()).mediolanumWowTimestamp(ts);
        }
    }



    public static MediolanumWowButtonService instance(Context ctx) {
        // Returns a new instance on every call; nothing is cached.
        return new MediolanumWowButtonService(ctx);
    }

}
