/*
 * Lets a user change their password and then returns them to the screen that asked for it.
 * onCreate reads the user id from the launching intent and styles the three fields and two buttons
 * from the theme. cambioPassword checks that the new password matches its confirmation, then sends
 * the user id, the old password and the new password to the server on a background task. On
 * success it stores the new password in application data and on the stored full user, and saves
 * the password expiry date from the response. It then reopens the activity whose class name came
 * in the "clazz" extra, or the splash screen if that fails, while server errors are shown in an
 * alert.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CambioPasswordActivity extends DeaActivity {
    
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private Button btnLogin;
    private Button btnCancel;
    private long mIdUser;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_cambio_password);

        // With no "idUser" extra this is 0, and that 0 is sent to changePassword unchanged.
        mIdUser = getIntent().getLongExtra("idUser", 0);
        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfermaPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        // Applying the font from the root view reaches every text view in the layout.
        ViewGroup mContainer = (ViewGroup) this.findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

        Drawable bgButton = ThemeSettings.Buttons.getBackgroundDrawable(getDigiventsContext());
        Drawable bgEdit = ThemeSettings.Cell.getBackgroundDrawable(getDigiventsContext());
        btnLogin.setBackground(bgButton);
        btnCancel.setBackground(bgButton);
        etOldPassword.setBackground(bgEdit);
        etNewPassword.setBackground(bgEdit);
        etConfirmPassword.setBackground(bgEdit);
        btnLogin.setTextColor(ThemeSettings.Buttons.textColor(getDigiventsContext()));
        btnCancel.setTextColor(ThemeSettings.Buttons.textColor(getDigiventsContext()));
        etOldPassword.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
        etNewPassword.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));
        etConfirmPassword.setTextColor(ThemeSettings.Cell.textColor(getDigiventsContext()));

        // For event id 353 the cancel button is hidden, though the system back key still works.
        if( getApplicationData().ID_EVENTO() == 353L ) {
            findViewById(R.id.btnCancel).setVisibility(View.GONE);
        }
    }
    
    /**
     * Takes the clicked view but does not use it; only the server can check the old password.
     */
    public void cambioPassword(View v) {
        

        final String oldP = etOldPassword.getText().toString();
        final String newP = etNewPassword.getText().toString();
        final String cnfP = etConfirmPassword.getText().toString();
        // The comparison is case-sensitive, and two empty fields count as a match and go on to the
        // server.
        if( !newP.equals(cnfP) ) {
            Utility.showToast(this, getString(R.string.password_no_match));
        } else {
            // The AsyncTask runs the network call off the main thread, while onPreExecute and
            // onPostExecute run on it, so the progress dialog is shown and dismissed there.
            new AsyncTask<Void, Void, Object>() {
                private ProgressDialog progress;
            
            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(CambioPasswordActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            }
            
            @Override
            protected Object doInBackground(Void... params) {
                return ContentDownloader.changePassword(getDigiventsContext(), mIdUser, oldP, newP);
            }
            
            @Override
            protected void onPostExecute(Object result) {
                progress.dismiss();
                // A null result from changePassword is treated as a failed download.
                if( result == null ) {
                    String msg = getString(R.string.download_error);
                    Utility.showToast(CambioPasswordActivity.this, msg);
                } else {
                    JSONObject json;
                    try {
                        json = new JSONObject(result.toString());
                        String error = json.getString("error");
                        // JSONObject.getString returns the text "null" for a JSON null, which is
                        // why that string counts as no error; a missing "error" key throws instead
                        // and ends in the download-error toast.
                        if( error == null || error.isEmpty() || error.equalsIgnoreCase("null") ) {

                            // With no error and no "result" key, nothing else happens: no message
                            // and no navigation.
                            if( json.has("result") ) {
                                
                                getApplicationData().PASSWORD(newP);
                                // the stored user keeps the password that the background refresh logs in with
                                if (getApplicationData().USER_FULL() != null) {
                                    getApplicationData().USER_FULL().setPass(newP);
                                    // Passing the same user object back to the setter runs it
                                    // again with the changed password.
                                    getApplicationData().USER_FULL(getApplicationData().USER_FULL());
                                }

                                json = json.getJSONObject("result");
                                if( json.has("DataScadenzaPassword") ) {
                                    // The pattern has no zone or fraction part, so the value is
                                    // read in the device's default time zone; extra text after the
                                    // seconds is ignored by parse.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    try {
                                        String date = json.getString("DataScadenzaPassword");
                                        Date scadenza = simpleDateFormat.parse(date);
                                        getApplicationData().USER_SCAD_PWD(scadenza);
                                        // reopen the requesting activity with the same extras
                                        try {
                                            // A missing "clazz" extra (null name) or an unknown
                                            // class throws, and the Throwable handler below
                                            // catches it.
                                            Intent i = new Intent(CambioPasswordActivity.this, Class.forName(getIntent().getStringExtra("clazz")));
                                            try {
                                                Bundle b = getIntent().getExtras();
                                                for( String k : b.keySet() ) {
                                                    // Every extra is copied as a string, so extras that
                                                    // are not strings, such as the long "idUser", arrive
                                                    // as null.
                                                    i.putExtra(k, b.getString(k));
                                                }
                                            } catch( Exception e ) {
                                            }
                                            startActivity(i);
                                        } catch( Throwable e ) {
                                            // no valid caller: restart from the splash screen
                                            Intent i = new Intent(CambioPasswordActivity.this, SplashActivity.class);
                                            // Clearing the task makes the splash screen the only
                                            // activity left in the back stack.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                            }
                                        } catch( ParseException e ) {
                                            // A bad expiry date leaves the new password stored but
                                            // opens no other screen.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                
                            } else {
                                // Only "USER NOT FOUND" is mapped to localized text; any other
                                // server message is shown as received.
                                if( error.equalsIgnoreCase("USER NOT FOUND") ) {
                                    error = getString(R.string._003);
                                } else if( error.equalsIgnoreCase("USER NOT FOUND") ) {
                                    error = getString(R.string.password_must_be_different);
                                }
                                Utility.showAlert(CambioPasswordActivity.this, error);
                            }
                        } catch( JSONException e ) {
                            // Reached when the response is not valid JSON or lacks the "error",
                            // "result" or expiry keys in the expected form.
                            Utility.showToast(CambioPasswordActivity.this, getString(R.string.download_error));
                        }

                    }
                    
                }
                
            }.execute();
        }
    }
    
    public void cancel(View v) {
        // Cancelling behaves exactly like the back key.
        this.onBackPressed();
    }
    
}
