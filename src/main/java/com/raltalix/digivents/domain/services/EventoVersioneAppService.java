/*
 * Checks in the background whether a newer app release is published for the event, and opens the
 * installation page in a browser. checkForUpdates sends the stored auth cookie as a Cookie header
 * to the export gateway. It reports the first returned record, or null when nothing comes back,
 * through the handler, and always ends with notifyComplete. openDownloadPage appends the installed
 * version name and an Android tag to the event's installation URL and starts a view activity for
 * it.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EventoVersioneApp;
import com.raltalix.digivents.gateways.ExportGateway;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventoVersioneAppService extends DomainService<EventoVersioneApp> {
    public EventoVersioneAppService(Context appCtx) {
        super(EventoVersioneApp.class, appCtx);
    }

    /**
     * The handler callbacks run on the new worker thread, not on the caller's thread.
     */
    public void checkForUpdates(final TaskCompleteHandler<EventoVersioneApp> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs before any request; anything it throws reaches notifyError like any
                    // other failure.
                    IoUtils.checkInternetConnection(getApplicationContext());

                    String cookie = getDigiventsContext().getPrefHelper().authCookie();
                    Map<String, String> header = new HashMap<>();
                    header.put("Cookie", cookie);

                    List<EventoVersioneApp> l = ExportGateway.export(getDigiventsContext(), EventoVersioneApp.class, header, null);

                    // Only the first record is used; a null or empty list is still a success with
                    // null, so callers must treat null as "no version info".
                    if (l != null && !l.isEmpty()) {
                        EventoVersioneApp e = l.get(0);
                        handler.notifySuccess(e);
                    } else
                        handler.notifySuccess(null);

                } catch (Exception ex) {
                    handler.notifyError(ex);
                } finally {
                    // Because this is in finally, notifyComplete follows both notifySuccess and
                    // notifyError.
                    handler.notifyComplete();
                }
            }
        }).start();
    }

    public void openDownloadPage() {
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);

            String urlInstallationPage = getApplicationData().evento().getUrlInstallationPage();

            // For example, "page?a=1" becomes
            // "page?a=1&DIGIVENTS_UPDATE=2.3&DIGIVENTS_OS=ANDROID", while "page" first gets "?i="
            // plus the event id.
            if (urlInstallationPage.contains("?"))
                urlInstallationPage += "&DIGIVENTS_UPDATE="+info.versionName+"&DIGIVENTS_OS=ANDROID";
            else
                urlInstallationPage += "?i=" + getApplicationData().ID_EVENTO() + "&DIGIVENTS_UPDATE=" + info.versionName + "&DIGIVENTS_OS=ANDROID";

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlInstallationPage));
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Builds a new service on every call; nothing is cached.
     */
    public static EventoVersioneAppService instance(Context ctx) {
        EventoVersioneAppService eventoVersioneAppService = new EventoVersioneAppService(ctx);
        return eventoVersioneAppService;
    }
}
