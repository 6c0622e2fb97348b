/*
 * Tests the user's own profile, another participant's profile, the business-card exchange by QR
 * code and the user's own QR code, as demo user 1001 of event 101 against the test server. profilo
 * opens the profile from the home and waits until its fields are built; extra reads a saved field
 * value back from the server's EvtUserExtra table. Most checks compare what the screen shows with
 * what the server stores after an action, polling with attendi because saves and loads run in the
 * background. Several tests reset the shadow dialogs first so that dialogo returns the dialog the
 * next action opens.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.raltalix.digivents.activities.*;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.services.ScambioBigliettiService;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@Config(application = Digivents.class)
public class ProfileTest extends AppTestBase {

    /** My profile, opened from its home button. */
    private ProfileActivity profilo(HomeActivity h) throws Exception {
        // Home function 308 opens the profile; the wait covers the fields, which are added after
        // the user's data arrives.
        tasto(h.getWindow().getDecorView(), 308).performClick();
        ProfileActivity p = avvia(ProfileActivity.class, prossima(h));
        LinearLayout campi = (LinearLayout) p.findViewById(R.id.llUserFields);
        attendi(() -> campi.getChildCount() > 0);
        return p;
    }

    /**
     * Value of field parametro for user utente; findFirst().get() throws while no row matches yet.
     */
    private String extra(long utente, long parametro) {
        return server.tabella(101, "EvtUserExtra").stream().filter(x -> x.get("IdEvtUser").getAsLong() == utente
                && x.get("IdParametro").getAsLong() == parametro).findFirst().get().get("Value").getAsString();
    }

    @Test
    public void profileFieldsAreEditedAndSaved() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        ProfileActivity p = profilo(h);
        assertEquals("Mario Rossi", ((TextView) p.findViewById(R.id.tvProfileName)).getText().toString());
        // Each field is a group holding a label and then an edit text; the first group is
        // "Interests".
        ViewGroup interessi = (ViewGroup) ((LinearLayout) p.findViewById(R.id.llUserFields)).getChildAt(0);
        assertEquals("Interests", ((TextView) interessi.getChildAt(0)).getText().toString());
        EditText et = (EditText) interessi.getChildAt(1);
        assertEquals("Fintech", et.getText().toString());
        et.setText("Blockchain");
        p.findViewById(R.id.btnConferma).performClick();
        // The edited value is saved on the server under field 401 of user 1001.
        attendi(() -> "Blockchain".equals(extra(1001, 401)));
        // After saving, the profile finishes or starts its next activity, which must be the home.
        attendi(() -> p.isFinishing() || shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), prossima(p).getComponent().getClassName());
    }

    @Test
    public void chatAndSocialSwitchesAreKept() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        ProfileActivity p = profilo(h);
        Switch chat = (Switch) p.findViewById(R.id.swChat);
        assertTrue(chat.isChecked());
        chat.performClick();
        attendi(() -> p.getString(R.string.chat_disabled).equals(ShadowToast.getTextOfLatestToast()));
        // Turning chat off shows chat_disabled and sets Chat to false in the server's user record.
        assertFalse(utente(1001).get("Chat").getAsBoolean());

        Switch social = (Switch) p.findViewById(R.id.swPushSocial);
        assertTrue(social.isChecked());
        social.performClick();
        attendi(() -> p.getString(R.string.push_social_disabled).equals(ShadowToast.getTextOfLatestToast()));
        // Reopening the profile reads both switches back as off.
        ProfileActivity di_nuovo = profilo(h);
        assertFalse(((Switch) di_nuovo.findViewById(R.id.swPushSocial)).isChecked());
        assertFalse(((Switch) di_nuovo.findViewById(R.id.swChat)).isChecked());
    }

    @Test
    public void newPictureIsUploadedAndSaved() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        ProfileActivity p = profilo(h);
        // Clears earlier dialogs so dialogo returns the delete confirmation.
        ShadowAlertDialog.reset();
        // the old picture is deleted first: the new one is still saved
        p.findViewById(R.id.btnDeletePicture).performClick();
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        p.findViewById(R.id.btnChangePicture).performClick();
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        // Changing the picture starts an image-capture intent for result.
        ShadowActivity.IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // the camera app writes the picture where it was asked
        Uri uri = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is written in the activity's cache directory under the output URI's last
        // segment, where the screen expects to find it.
        OutputStream os = new FileOutputStream(new File(p.getCacheDir(), uri.getLastPathSegment()));
        // A 30 by 30 JPEG stands for the photo taken.
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        // The result carries no data: the picture is read from the file written above.
        shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, null);

        // Profile pictures are stored as "<user id>_picture_profile.jpg" under the storage URL.
        String url = server.getStorageUrl() + "Foto/UserProfiles/1001_picture_profile.jpg";
        // the upload has ended when the app puts the picture in its image cache under the new address
        attendi(() -> ImageLoader.getInstance().getDiskCache().get(url).exists());
        p.findViewById(R.id.btnConferma).performClick();
        // Confirming saves the new address as the user's PictureUrl on the server.
        attendi(() -> utente(1001).has("PictureUrl") && url.equals(utente(1001).get("PictureUrl").getAsString()));
    }

    @Test
    public void logoutGoesBackToTheStart() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        ProfileActivity p = profilo(h);
        ShadowAlertDialog.reset();
        // Logout asks for confirmation; after it the app restarts from SplashActivity and the full
        // user record is cleared.
        p.findViewById(R.id.btnLogout).performClick();
        premi(dialogo(), AlertDialog.BUTTON_POSITIVE);
        Intent i = prossima(p);
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        assertNull(app().getApplicationData().USER_FULL());
    }

    @Test
    public void completeWithFacebookAsksTheLogin() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        ProfileActivity p = profilo(h);
        // The social-login button starts the SDK's login activity for result.
        p.findViewById(R.id.btnFacebook).performClick();
        ShadowActivity.IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", r.intent.getComponent().getClassName());
    }

    @Test
    public void participantProfileWithNotesAndBookmark() throws Exception {
        accedi("mario.rossi", "demo1");
        // Exchanged cards are loaded first; the note edited below belongs to the exchange record
        // with user 1002.
        app().getDomainService(ScambioBigliettiService.class).load();
        ViewProfileActivity v = avvia(ViewProfileActivity.class, new Intent(app(), ViewProfileActivity.class)
                .putExtra("id", 1002L).putExtra("IS_NEW_CONTACT", false));
        TextView titolo = (TextView) v.findViewById(R.id.tvTitolo);
        attendi(() -> titolo.getText().length() > 0);
        assertEquals("Giulia Bianchi", titolo.getText().toString());
        assertEquals("Bianchi Lab - Ricercatrice", ((TextView) v.findViewById(R.id.tvAziendaRuolo)).getText().toString());
        LinearLayout extras = (LinearLayout) v.findViewById(R.id.llUserExtras);
        // The extra fields arrive after the name, so they are polled for.
        attendi(() -> testi(extras).toString().contains("Sanita digitale"));

        LinearLayout links = (LinearLayout) v.findViewById(R.id.llLinks);
        // The link icons are recognised by their icon-font glyph: the pencil opens the note, the
        // empty star adds a bookmark.
        View note = null, stella = null;
        for (int i = 0; i < links.getChildCount(); i++) {
            TextView ic = trova(links.getChildAt(i), TextView.class);
            if (ic.getText().toString().equals(v.getString(R.string.fa_pencil_square_o))) note = ic;
            if (ic.getText().toString().equals(v.getString(R.string.fa_star_o))) stella = ic;
        }
        // The star turns filled and the bookmark is saved with type "ViewProfile" and the id as a
        // string.
        stella.performClick();
        assertEquals(v.getString(R.string.fa_star), ((TextView) stella).getText().toString());
        boolean salvato = false;
        for (Map<String, Object> b : IoUtils.readBookmarks(app()))
            salvato |= "ViewProfile".equals(b.get("tipo")) && "1002".equals(b.get("id"));
        assertTrue(salvato);

        note.performClick();
        // Running the looper commits the note dialog fragment, which is tagged with the current
        // note text.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ((DialogFragment) v.getFragmentManager().findFragmentByTag("Interessata alla demo")).getDialog();
        EditText et = trova(d.getWindow().getDecorView(), EditText.class);
        assertEquals("Interessata alla demo", et.getText().toString());
        et.setText("Richiamare lunedi");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        attendi(() -> v.getString(R.string.contact_updated).equals(ShadowToast.getTextOfLatestToast()));
        // The new note is stored on the exchange row of user 1002.
        assertEquals("Richiamare lunedi", server.tabella(101, "ScambioBiglietti").stream()
                .filter(x -> x.get("IdUtenteLetto").getAsLong() == 1002).findFirst().get().get("Nota").getAsString());
    }

    @Test
    public void participantExtrasStayWhenTheLookupFails() throws Exception {
        accedi("mario.rossi", "demo1");
        Intent i = new Intent(app(), ViewProfileActivity.class).putExtra("id", 1002L);
        LinearLayout extras = (LinearLayout) avvia(ViewProfileActivity.class, i).findViewById(R.id.llUserExtras);
        // The first view loads the extras while the server is reachable.
        attendi(() -> testi(extras).toString().contains("Sanita digitale"));
        // viewed again while the server cannot be reached: nothing listens any more at its address
        ServerSocket chiuso = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        chiuso.close();
        ApplicationData_V2.BASE_URL = "http://127.0.0.1:" + chiuso.getLocalPort() + "/";
        ViewProfileActivity v = avvia(ViewProfileActivity.class, i);
        attendi(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The second view still shows the extras from the first load once its wait dialog closes.
        assertTrue(testi(v.findViewById(R.id.llUserExtras)).toString().contains("Sanita digitale"));
    }

    /** The business-card exchange: the scanner reads the other's QR code. */
    private AlertDialog scambia(ScambioBigliettinoActivity s, String qr) throws Exception {
        // Taps "new", checks the QR reader was started, returns the scanned code as its result and
        // gives back the dialog shown.
        ShadowAlertDialog.reset();
        s.findViewById(R.id.btn_nuovo).performClick();
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.CaptureActivity", r.intent.getComponent().getClassName());
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", qr));
        return dialogo();
    }

    @Test
    public void businessCardExchangeByQr() throws Exception {
        accedi("mario.rossi", "demo1");
        app().getDomainService(ScambioBigliettiService.class).load();
        ScambioBigliettinoActivity s = avvia(ScambioBigliettinoActivity.class, new Intent(app(), ScambioBigliettinoActivity.class));
        assertEquals("Mario Rossi", ((TextView) s.findViewById(R.id.lbl_utente)).getText().toString());
        assertNotNull(((ImageView) s.findViewById(R.id.ivQrCode)).getDrawable());

        // The user's own code is refused as a wrong QR, and 1002's is reported as already added.
        assertEquals(s.getString(R.string.qr_sbagliato), shadowOf(scambia(s, "DGV101_1001")).getMessage());
        assertEquals(s.getString(R.string.contact_already_added), shadowOf(scambia(s, "DGV101_1002")).getMessage());
        // A new contact's code makes the screen finish and open that profile as a new contact, and
        // an exchange row from 1001 to 1003 appears on the server.
        s.findViewById(R.id.btn_nuovo).performClick();
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", "DGV101_1003"));
        attendi(() -> s.isFinishing());
        Intent i = prossima(s);
        assertEquals(ViewProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1003, i.getLongExtra("id", 0));
        assertTrue(i.getBooleanExtra("IS_NEW_CONTACT", false));
        assertTrue(server.tabella(101, "ScambioBiglietti").stream().anyMatch(x -> x.get("IdUtenteLetto").getAsLong() == 1003
                && x.get("_IdEvtUser").getAsLong() == 1001));
    }

    @Test
    public void myQrCode() throws Exception {
        HomeActivity h = home("mario.rossi", "demo1");
        // Home function 310 opens the user's QR screen, which shows the code text, the name and a
        // drawn QR image.
        tasto(h.getWindow().getDecorView(), 310).performClick();
        MyQrActivity q = avvia(MyQrActivity.class, prossima(h));
        assertEquals("DGV101_1001", ((TextView) q.findViewById(R.id.tvQrCode)).getText().toString());
        assertEquals("Mario Rossi", ((TextView) q.findViewById(R.id.tvNome)).getText().toString());
        assertNotNull(((ImageView) q.findViewById(R.id.ivQrCode)).getDrawable());
    }
}
