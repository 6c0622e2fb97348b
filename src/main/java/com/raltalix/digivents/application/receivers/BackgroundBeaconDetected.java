/*
 * Turns a batch of detected beacons into one-time messages for the user. For each detected beacon
 * it looks up the matching configured beacon in the application data. It skips the beacon unless
 * its state flag is set and Preferences has no record of its message being sent. Otherwise it
 * fills the name, surname and event placeholders from the current user, records the message as
 * sent and passes it to sendNotification. sendNotification calls isAppOnForeground to choose
 * between a local broadcast for the running UI and a system notification that opens
 * MessaggioActivity.
 */
package com.raltalix.digivents.application.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.MessaggioActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.BeaconsManager;
import com.raltalix.digivents.domain.models.Beacon;
import com.raltalix.digivents.domain.models.DeaBeacon;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.List;
import java.util.regex.Matcher;

public class BackgroundBeaconDetected {
	private Context context;

	public BackgroundBeaconDetected(Context context){
		this.context = context;
	}
	
	private ApplicationData_V2 getApplicationData(){
		return((Digivents) context.getApplicationContext()).getApplicationData();
	}
	
	public void beaconDetected(BeaconsManager.BeaconList beacons){
		for (DeaBeacon db : beacons){
			// The lookup uses the detected udid, major and minor. A null result means the beacon
			// is not configured, and it is ignored.
			Beacon bb = getApplicationData().findBeacon(db.getUdid(), db.getMajor(), db.getMinor());
			if (bb!=null && bb.isStato()){
				// The sent flag is keyed by the beacon's preference save tag, so a beacon yields
				// no new message while that preference stays true.
				if (!Preferences.instance(context).beaconMessageSent(bb.getPreferenceSaveTag())){
					 String msg = bb.getMessaggio();
	                    EvtUser ut = getApplicationData().USER_FULL();
	                    // With no user, nothing is sent and the flag stays unset, so a later
	                    // detection of the same beacon tries again.
	                    if (ut != null) {
	                        // Placeholders use triple brackets: "Hi [[[name]]]" with name Anna
	                        // becomes "Hi Anna". quoteReplacement stops a $ or \ inside a name
	                        // from being read as a group reference.
	                        msg = msg.replaceAll("\\[\\[\\[name\\]\\]\\]", Matcher.quoteReplacement(ut.getNome()));
	                        msg = msg.replaceAll("\\[\\[\\[surname\\]\\]\\]", Matcher.quoteReplacement(ut.getCognome()));
	                        msg = msg.replaceAll("\\[\\[\\[event_name\\]\\]\\]", Matcher.quoteReplacement(getApplicationData().evento().getDenominazione()));
	                        // An empty result falls back to the beacon name, for example when the
	                        // template is empty or holds only placeholders whose values are empty.
	                        if (msg.isEmpty()) {
	                            msg = bb.getNome();
	                        }
	                        // The flag is stored before notifying, so the same beacon appearing
	                        // again later in this batch is skipped.
	                        Preferences.instance(context).beaconMessageSent(bb.getPreferenceSaveTag(), true);
	                        sendNotification(bb,msg);
	                    }
				}
			}
		}
	}
	
	
    private void sendNotification(com.raltalix.digivents.domain.models.Beacon bb, String message) {

        // The title only travels in the intent extras as "subject"; the notification itself shows
        // the app name. A null, empty or whitespace-only titolo falls back to the beacon name.
        String title = null;
        if(bb.getTitolo() != null && !bb.getTitolo().trim().isEmpty()){
            title = bb.getTitolo();
        } else {
            title = bb.getNome();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setWhen(System.currentTimeMillis() + 1000);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentText(message);
        // This later call replaces the DEFAULT_ALL set above, so only sound and lights stay on.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        builder.setGroup(context.getString(R.string.app_name));
        builder.setAutoCancel(true);

        Intent resultIntent = new Intent();
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );

        resultIntent.putExtra("subject", title);
        resultIntent.putExtra("body", message);
        resultIntent.putExtra("send_required", true);
        resultIntent.putExtra("beacon_id", bb.getId());
        // The id 1 matches the one passed to notify below, so each new beacon notification
        // replaces the previous one.
        resultIntent.putExtra("notification_id", 1);

        // In the foreground no notification is posted; only a receiver inside the process
        // listening for SHOW_DIALOG gets the message.
        if (isAppOnForeground()) {
            resultIntent.setAction("com.digivents.SHOW_DIALOG");
            LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
        } else {
            resultIntent.setClass(context, MessaggioActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras with the latest message, in line with the single notification id.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            nm.notify(1, builder.build());
        }
    }

    /**
     * Returns <code>true</code> if our application is on foreground, <code>false</code> otherwise
     */
    private boolean isAppOnForeground() {
        // Only a process whose name equals the package name and whose importance is
        // IMPORTANCE_FOREGROUND counts. A null process list gives false.
        boolean isInForeground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    isInForeground = true;
                    break;
                }
            }
        }
        return isInForeground;
    }

	/**
	 * Each call builds a new instance bound to the given context; nothing is cached.
	 */
	public static BackgroundBeaconDetected instance(Context context){
		return new BackgroundBeaconDetected(context);
	}
}
