/*
 * Checks the app's check-in flows end to end against the event server: QR check-in and check-out
 * of a chosen session, the server's refusals, offline check-ins queued and sent later by the
 * background service, beacon-driven check-in, beacon messages, the beacon monitor and the check-in
 * photo. Each test starts from home() of the base class, so the user is logged in and the event
 * content is downloaded. Screens that home asks a result of are never run by Android: sceglie and
 * leggi start them or answer their request by hand, then feed the result back to home before the
 * next click.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.PendingCheckIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(application = Digivents.class)
public class CheckInTest extends AppTestBase {

    /** Starts the screen that h asked a result of, lets it choose the row, and hands its result back. */
    private Activity sceglie(HomeActivity h, int riga, String lista) {
        // Null when the last click asked no result of any screen, so the test fails on the next
        // line.
        ShadowActivity.IntentForResult r = shadowOf(h).getNextStartedActivityForResult();
        // "lvItems" belongs to the session list; any other list id, as "lvOptions" from leggi,
        // means the movement choice.
        Class<? extends Activity> c = lista.equals("lvItems") ? PopupListActivity.class : CheckInMovementsActivity.class;
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        Activity a = avvia(c, r.intent);
        // The list id is looked up by its name, so one helper serves both screens.
        tocca((ListView) a.findViewById(a.getResources().getIdentifier(lista, "id", a.getPackageName())), riga);
        // Home receives the code and intent the chosen screen set, as if it had finished.
        shadowOf(h).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    /** The QR reader of the home: the scanner returns the code; the alert that follows. */
    private AlertDialog leggi(HomeActivity h, String qr, Integer movimento) throws Exception {
        // Kept before the reset because the null branch presses OK on it; the reset makes
        // dialogo() wait for a new alert.
        AlertDialog prima = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        if (movimento != null) {
            // Row 0 of the options checks in and row 1 checks out, as the tests below show.
            tasto(h.getWindow().getDecorView(), 319).performClick();
            // -1: a session without check-out opens the reader directly
            if (movimento >= 0)
                sceglie(h, movimento, "lvOptions");
        } else {
            // OK on the result opens the reader again
            premi(prima, AlertDialog.BUTTON_POSITIVE);
        }
        ShadowActivity.IntentForResult r = shadowOf(h).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.CaptureActivity", r.intent.getComponent().getClassName());
        // The scanner is not started: its request is answered with the code as "data", and the
        // request's "filtro" extra is sent back with it.
        shadowOf(h).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", qr).putExtra("filtro", r.intent.getStringExtra("filtro")));
        return dialogo();
    }

    /**
     * Title and message joined with "|", so one string check covers both and a failing assert
     * prints both.
     */
    private String testo(AlertDialog d) {
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    @Test
    public void qrCheckInAndOutOfTheChosenSession() throws Exception {
        HomeActivity h = home("hostess1", "hostess");
        tasto(h.getWindow().getDecorView(), 318).performClick();
        // Row 0 stores session 3101 as the check-in session.
        sceglie(h, 0, "lvItems");
        assertEquals(3101, app().getPrefHelper().checkInSessionId());

        String t = testo(leggi(h, "DGV101_1002", 0));
        assertTrue(t, t.startsWith(h.getString(R.string.beacon_checkinok)) && t.contains("Giulia Bianchi") && t.contains("Plenaria"));
        // OK opens the reader again, still checking in
        t = testo(leggi(h, "DGV101_1002", null));
        assertTrue(t, t.startsWith(h.getString(R.string.beacon_checkinko)) && t.contains(h.getString(R.string._006)));
        t = testo(leggi(h, "DGV101_1002", 1));
        assertTrue(t, t.startsWith(h.getString(R.string.beacon_checkoutok)) && t.contains("Giulia Bianchi"));

        // The check-out is written on the record of the check-in, not on a second one.
        List<JsonObject> mov = server.tabella(101, "CarriedOutCheckIn");
        assertEquals(1, mov.size());
        assertEquals(1002, mov.get(0).get("IdEvtUser").getAsLong());
        assertFalse(mov.get(0).get("DataOut").getAsString().startsWith("0001"));

        // then a session without check-out checks in
        tasto(h.getWindow().getDecorView(), 318).performClick();
        sceglie(h, 2, "lvItems");
        // -1 because this session's reader opens without the movement choice.
        t = testo(leggi(h, "DGV101_1002", -1));
        assertTrue(t, t.startsWith(h.getString(R.string.beacon_checkinok)) && t.contains("Laboratorio su prenotazione"));
    }

    @Test
    public void qrCheckInRefusedByTheServerShowsWhy() throws Exception {
        HomeActivity h = home("hostess1", "hostess");
        // The session is set straight in the preferences, skipping the list.
        app().getPrefHelper().checkInSessionId(3101);
        // 9999 is not an attendee code (_003); 1006 is refused with _005.
        assertTrue(testo(leggi(h, "DGV101_9999", 0)).contains(h.getString(R.string._003)));
        assertTrue(testo(leggi(h, "DGV101_1006", 0)).contains(h.getString(R.string._005)));
        app().getPrefHelper().checkInSessionId(9999);
        // With an unknown session, OK on the previous alert reopens the reader and the server
        // answers _004.
        assertTrue(testo(leggi(h, "DGV101_1002", null)).contains(h.getString(R.string._004)));
        assertTrue(server.tabella(101, "CarriedOutCheckIn").isEmpty());
    }

    @Test
    public void qrCheckInOfflineIsQueuedAndSentInTheBackground() throws Exception {
        HomeActivity h = home("hostess1", "hostess");
        app().getPrefHelper().checkInSessionId(3101);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the check-in must not reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        String t = testo(leggi(h, "DGV101_1002", 0));
        // The user still sees a successful check-in while it sits in the PendingCheckIn table.
        assertTrue(t, t.startsWith(h.getString(R.string.beacon_checkinok)) && t.contains("Plenaria"));
        assertEquals(1, app().getDbHelper().getAll(PendingCheckIn.class).size());
        assertTrue(server.tabella(101, "CarriedOutCheckIn").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The service is created by hand and its watch started, since nothing in the test starts
        // it on its own.
        Robolectric.buildService(BackgroundService.class).create().get().startWhatch();
        // Done only when the server has the record and the local queue is empty.
        attendi(() -> server.tabella(101, "CarriedOutCheckIn").size() == 1 && app().getDbHelper().getAll(PendingCheckIn.class).isEmpty());
        assertEquals(1002, server.tabella(101, "CarriedOutCheckIn").get(0).get("IdEvtUser").getAsLong());
    }

    /** A beacon in range: an iBeacon advertisement delivered by the Bluetooth LE scanner. */
    static void beacon(String uuid, int major, int minor) {
        byte[] b = new byte[27];
        b[0] = 26; b[1] = (byte) 0xFF; b[2] = 0x4C; b[3] = 0; b[4] = 2; b[5] = 0x15;
        // With the dashes removed, the 32 hex digits give 16 bytes at offsets 6 to 21.
        String u = uuid.replace("-", "");
        for (int k = 0; k < 16; k++)
            b[6 + k] = (byte) Integer.parseInt(u.substring(2 * k, 2 * k + 2), 16);
        // Major and minor go high byte first: major 100 gives b[22] = 0, b[23] = 100.
        b[22] = (byte) (major >> 8); b[23] = (byte) major; b[24] = (byte) (minor >> 8); b[25] = (byte) minor; b[26] = (byte) -59;
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        ScanResult r = new ScanResult(ad.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(b), -60, 0);
        ShadowBluetoothLeScanner sc = shadowOf(ad.getBluetoothLeScanner());
        // A result with no registered callback would go nowhere, so the test fails early.
        assertFalse("nobody scans", sc.getScanCallbacks().isEmpty());
        for (ScanCallback cb : sc.getScanCallbacks())
            cb.onScanResult(1, r);
        // Runs what the callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Beacon check-in: the function opens the status of the only beacon session. */
    private BeaconLoginStatusActivity statoBeacon(HomeActivity h) {
        // Bluetooth on and LE declared before the click, or the function cannot reach the session
        // list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        tasto(h.getWindow().getDecorView(), 317).performClick();
        // The list opens the status of session 3102 itself, with no tap.
        BeaconSessionListActivity l = avvia(BeaconSessionListActivity.class, prossima(h));
        Intent i = prossima(l);
        assertEquals(BeaconLoginStatusActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3102, i.getLongExtra("idSessione", 0));
        // Later alerts then come only from the status screen.
        ShadowAlertDialog.reset();
        return avvia(BeaconLoginStatusActivity.class, i);
    }

    @Test
    public void beaconInRangeChecksInToTheSession() throws Exception {
        HomeActivity h = home("hostess1", "hostess");
        EvtUser u = app().getApplicationData().USER_FULL();
        // With a check-in picture on the user, no photo alert comes first;
        // checkInPhotoIsTakenUploadedAndSavedOnTheUser gets that alert without one.
        u.setCheckInPictureUrl(server.getBaseUrl() + "files/img/foto.png");
        app().getApplicationData().USER_FULL(u);
        BeaconLoginStatusActivity b = statoBeacon(h);
        // The beacon can only be delivered once the status screen is scanning.
        attendi(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(testo(d), testo(d).contains("Area espositiva") && d.getButton(AlertDialog.BUTTON_POSITIVE).getText().equals(b.getString(R.string.checkin)));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        // After OK, dialogo() waits for the server's answer to the check-in.
        String t = testo(dialogo());
        assertTrue(t, t.startsWith(b.getString(R.string.beacon_checkinok)) && t.contains("Area espositiva"));
        JsonObject m = server.tabella(101, "CarriedOutCheckIn").get(0);
        // 1005 is hostess1, the user whose photo file name below starts with 1005.
        assertEquals(1005, m.get("IdEvtUser").getAsLong());
        assertEquals(3102, m.get("IdSessione").getAsLong());
    }

    @Test
    public void beaconMessageIsShownOnceWhenItsBeaconIsNear() throws Exception {
        HomeActivity h = home("giulia.bianchi", "demo2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A second home, started with Bluetooth already on, is the one whose beacon alert and
        // message screen are checked.
        h = avvia(HomeActivity.class, new Intent(app(), HomeActivity.class));
        ShadowAlertDialog.reset();
        beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1);
        AlertDialog d = dialogo();
        assertEquals("Benvenuto", shadowOf(d).getMessage());
        premi(d, AlertDialog.BUTTON_POSITIVE);
        Intent i = prossima(h);
        assertEquals(MessaggioActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(3201, i.getLongExtra("beacon_id", 0));
        assertEquals("Sei all'ingresso del padiglione", i.getStringExtra("body"));
        // The preference flag set for this beacon is what keeps the message to one showing.
        assertTrue(app().getPrefHelper().beaconMessageSent("BEACON_INGRESSO"));
    }

    @Test
    public void monitorListsTheBeaconsInRange() throws Exception {
        HomeActivity h = home("giulia.bianchi", "demo2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The monitor entry has no function id, so it is found by its label.
        trova(h.getWindow().getDecorView(), h.getString(R.string.monitor_beacon)).performClick();
        MonitorBeaconActivity m = avvia(MonitorBeaconActivity.class, prossima(h));
        beacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 1);
        ListView lv = (ListView) m.findViewById(R.id.lvBeacon);
        // titoli lays out the rows first; the one beacon delivered shows as "Ingresso".
        assertEquals("[Ingresso]", titoli(lv, R.id.tvNome).toString());
    }

    @Test
    @Config(shadows = Fotocamera.class)
    public void checkInPhotoIsTakenUploadedAndSavedOnTheUser() throws Exception {
        HomeActivity h = home("hostess1", "hostess");
        BeaconLoginStatusActivity b = statoBeacon(h);
        // Without a check-in picture the status screen asks for a photo first.
        AlertDialog d = dialogo();
        assertEquals(b.getString(R.string.alert_checkin_beacon_foto), shadowOf(d).getMessage());
        premi(d, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult r = shadowOf(b).getNextStartedActivityForResult();
        assertEquals(CameraCircleActivity.class.getName(), r.intent.getComponent().getClassName());
        // The file name is the user id followed by "_checkin_picture.jpg".
        assertEquals("1005_checkin_picture.jpg", r.intent.getStringExtra(CameraCircleActivity.SAVE_FILE_NAME));

        CameraCircleActivity c = avvia(CameraCircleActivity.class, r.intent);
        // The surfaces are created by hand so the camera preview can start.
        superfici(c, true);
        c.findViewById(R.id.ba_capture).performClick();
        // Delivers the picture that takePicture posted.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult anteprima = shadowOf(c).getNextStartedActivityForResult();
        PreviewImageWithOverlayActivity p = avvia(PreviewImageWithOverlayActivity.class, anteprima.intent);
        p.findViewById(R.id.layout_confirm_button).performClick();
        // The preview's result reaches the camera screen with no data intent.
        shadowOf(c).receiveResult(anteprima.intent, shadowOf(p).getResultCode(), null);

        String url = server.getStorageUrl() + "101/Foto/CheckIn/1005_checkin_picture.jpg";
        // The camera screen finishes only once the upload is done and the URL is saved on the
        // user.
        attendi(() -> c.isFinishing() && url.equals(app().getApplicationData().USER_FULL().getCheckInPictureUrl()));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        InputStream in = new URL(url).openStream();
        // The stored file must decode as an image, not only exist.
        assertNotNull(BitmapFactory.decodeStream(in));
        in.close();
        // The server's EvtUser row gets the same URL.
        attendi(() -> utente(1005).has("PictureUrlCheckIn") && url.equals(utente(1005).get("PictureUrlCheckIn").getAsString()));
    }
}
