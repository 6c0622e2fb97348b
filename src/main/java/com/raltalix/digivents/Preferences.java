/*
 * Stores the app's settings in one private SharedPreferences file named by
 * ApplicationData_V2.PREFERENCE_NAME, through private typed put/get helpers that reopen that file
 * on every call and commit each write with apply. Strings that are not blank are encrypted with
 * IoUtils and Base64-encoded by putString, and getString reverses this on read; putStringNew and
 * getStringNew store text as it is. Each public setting is an overload pair: the no-argument form
 * reads, the one-argument form writes. Callers get the instance held by the application object
 * through the static instance method.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Preferences {

    private Context context;

    public Preferences(final Context ctx) {
        // The application context is kept, not the caller's; allowEditPassword casts this field to
        // the application class, which only holds because of this line.
        context = ctx.getApplicationContext();
    }

    private SharedPreferences getSharedPreferences(){
        String prefName = ApplicationData_V2.PREFERENCE_NAME;
        SharedPreferences sharedPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return sharedPref;
    }

    private void putBoolean(String key, boolean value) {

        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putBoolean(key,value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        ed.apply();
    }


    private boolean getBoolean(String k, boolean defaulValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        boolean value = sharedPref.getBoolean( k, defaulValue);
        return value;
    }

    private void putInt(String key, int value) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putInt(key,value);
        ed.apply();
    }


    private int getInt(String k, int defaulValue) {
        SharedPreferences sharedPref = getSharedPreferences();
        int value = sharedPref.getInt(k, defaulValue);
        return value;
    }

    private void putLong(String key,long value){
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putLong(key,value);
        ed.apply();
    }

    /**
     * The int default is widened to long; every caller in this class passes 0.
     */
    private long getLong(String k,int defaulValue){
        SharedPreferences sharedPref = getSharedPreferences();
        long value =  sharedPref.getLong(k, defaulValue);
        return value;
    }

    private void putString(String k, String v) {
        SharedPreferences sharedPref = getSharedPreferences();
        try {
            String encValue = v;
            // Null or blank values skip encryption and are stored as they are; getString later
            // treats any blank stored value as empty and returns "".
            if (v!=null && v.trim().length() > 0) {
                // getBytes and the new String in getString both use the platform default charset,
                // so a value round-trips on the same device.
                ByteArrayInputStream bis = new ByteArrayInputStream(v.getBytes());
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.encrypt(bis,bos);
                encValue = Base64.encodeToString(bos.toByteArray(),Base64.DEFAULT);
            }
            SharedPreferences.Editor ed = sharedPref.edit();
            ed.putString(k, encValue);
            ed.apply();
        }
        catch (Exception e)
        {
            // Encryption failures surface as an unchecked IllegalArgumentException, so setters
            // declare no checked exceptions.
            throw new IllegalArgumentException(e);
        }

    }



    private String getString(String k) {
        return getString(k, "");
    }

    private String getString(String k, String _default) {
        SharedPreferences sharedPref = getSharedPreferences();
        try {
            String enc = _default;
            // The default is encrypted into the stored format first, so a missing key goes through
            // the same Base64-and-decrypt path as a stored value and comes back as the plain
            // default.
            if (_default!=null && _default.trim().length()>0) {
                ByteArrayInputStream bisDefault = new ByteArrayInputStream(_default.getBytes());
                ByteArrayOutputStream bosDefault = new ByteArrayOutputStream();
                IoUtils.encrypt(bisDefault, bosDefault);
                enc = Base64.encodeToString(bosDefault.toByteArray(), Base64.DEFAULT);
            }
            enc = sharedPref.getString(k, enc);
            // The result is never null: a missing key with an empty default, or a blank stored
            // value, gives "".
            if (enc == null || enc.trim().isEmpty())
            {
                enc = "";
            } else {
                byte[] buf = Base64.decode(enc,Base64.DEFAULT);
                ByteArrayInputStream bis = new ByteArrayInputStream(buf);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                IoUtils.decrypt(bis,bos);
                enc = new String(bos.toByteArray());
            }
            return enc;
        }
        catch (Exception e)
        {
            // A stored value that is not Base64 or does not decrypt, such as one written by
            // putStringNew under the same key, makes this throw.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Plain read with no decryption; unlike getString, it can return null when null is passed as
     * the default.
     */
    private String getStringNew(String k, String _default) {
        SharedPreferences sharedPref = getSharedPreferences();
        String enc = sharedPref.getString(k, _default);
        return enc;
    }
    // ----------------------------------------------------------------------------------------------------
    // Metodi accessori
    // ----------------------------------------------------------------------------------------------------
    private void putStringNew(String k, String v) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(k, v);
        ed.apply();
    }
    public long eventId() {
        long evtID = 0;
        // The event code is stored as an encrypted decimal string; if it is missing or not a
        // number, the result stays 0.
        String id = getString("__CODE__");
        if(!id.isEmpty()){
            try {
                evtID = Long.parseLong(id);
            }
            catch (NumberFormatException e) {}
        }
        return evtID;
    }

    public void eventId(long value) {
        String v = String.valueOf(value);
        // Stored as an encrypted string through putString, unlike customerId, which is a plain
        // long.
        putString("__CODE__", v);
    }
    public long customerId() {
        return getLong("CUSTOMER_ID",0);
    }

    public void customerId(long value) {
        putLong("CUSTOMER_ID",value);
    }

    public void eventPassword(String value) {
        putString("EVT_PWD",value);
    }

    public String eventPassword() {
        return getString("EVT_PWD","");
    }

    public void mediolanumContentLenght(long value) {
        putLong("CONTENT_LENGHT",value);
    }

    public long mediolanumContentLenght() {
        return getLong("CONTENT_LENGHT",0);
    }


    public void mediolanumContentLenghtPartial(long value) {
        putLong("CONTENT_LENGHT_PARTIAL",value);
    }

    public long mediolanumContentLenghtPartial() {
        return getLong("CONTENT_LENGHT_PARTIAL",0);
    }

    public void mediolanumMediaInfoTs(long value) {
        putLong("BM_INFO_TS",value);
    }

    public long mediolanumMediaInfoTs() {
        return getLong("BM_INFO_TS",0);
    }

    public void mediolanumMediaFile(String value) {
        putString("BM_MEDIA_FILE",value);
    }

    public String mediolanumMediaFile() {
        return getString("BM_MEDIA_FILE","");
    }

    public void mediolanumWowTimestamp(long value) {
        putLong("BM_WOW_TIMESTAMP",value);
    }

    public long mediolanumWowTimestamp() {
        return getLong("BM_WOW_TIMESTAMP",0);
    }

    public void moduleToBadge(String value) {
        // Stored unencrypted through putStringNew, so it must be read with getStringNew, not
        // getString.
        putStringNew("MODULE_TO_BADGE",value);
    }

    public String moduleToBadge() {
        return getStringNew("MODULE_TO_BADGE","");
    }
    public void moduleToBadgeCount(int value) {
        putInt("MODULE_TO_BADGE_COUNT",value);
    }

    public int moduleToBadgeCount() {
        return getInt("MODULE_TO_BADGE_COUNT",0);
    }

    public long moduleToBadgeUser(){
        return getLong("MODULE_TO_BADGE_USER",0);
    }

    public void moduleToBadgeUser(long value){
        putLong("MODULE_TO_BADGE_USER",value);
    }

    public boolean beaconMessageSent(String beaconId) {
        // The beacon id itself is the preference key, so it shares one key space with the named
        // settings in this file.
        return getBoolean(beaconId,false);
    }

    public void beaconMessageSent(String beaconId,boolean value) {
        // The flag is written every time, even when the id is already listed in BEACONS.
        putBoolean(beaconId,value);
        String beacons = beacons();
        if (beacons.contains(beaconId)==false)
        {
            // BEACONS grows as a comma-joined list with a leading comma: adding "b1" to an empty
            // list gives ",b1". The check above is a substring test, so an id that already appears
            // inside the list text, such as "b1" when ",b12" is present, is not appended again.
            beacons = beacons + "," + beaconId;
            putString("BEACONS",beacons);
        }
    }

    public String beacons() {
        return getString("BEACONS","");
    }

    public void pushClientDeviceId(String value){
        putString("PUSH_CLIENT_DEVICE_ID",value);
    }

    public String pushClientDeviceId(){
        return getString("PUSH_CLIENT_DEVICE_ID","");
    }

    public void allowEditPassword(boolean value) {
        putBoolean("ALLOW_EDIT_PASSWORD",value);
    }

    public boolean allowEditPassword() {
        // Until a value is written, the default comes from the CAMBIO_PWD flag of the
        // application's config constants.
        return getBoolean("ALLOW_EDIT_PASSWORD",((Digivents) context).getConfigConstants().CAMBIO_PWD);
    }

    public String pushProviderAppKey() {
        // The single-argument getString defaults to "", so a missing key reads as an empty string.
        return getString("PUSH_PROVIDER_APP_KEY");
    }

    public void pushProviderAppKey(String value) {
        putString("PUSH_PROVIDER_APP_KEY",value);
    }

    public String pushProviderRESTKey() {
        return getString("PUSH_PROVIDER_REST_KEY");
    }

    public void pushProviderRESTKey(String value) {
        putString("PUSH_PROVIDER_REST_KEY",value);
    }

    public boolean updateAvailable() {
        return getBoolean("UPDATE_AVAILABLE",false);
    }

    public void updateAvailable(boolean value) {
        putBoolean("UPDATE_AVAILABLE",value);
    }

    public boolean isCheckInMovement() {
        // Defaults to true when never set, as do qrCodeReaderDirectOpen, pushSocial and
        // pushEnabled.
        return getBoolean("IS_CHECKIN_MOVEMENT",true);
    }

    public void isCheckInMovement(boolean value) {
        putBoolean("IS_CHECKIN_MOVEMENT",value);
    }

    public long checkInSessionId() {
        return getLong("CHECKIN_SESSION_ID",0);
    }

    public void checkInSessionId(long value) {
        putLong("CHECKIN_SESSION_ID",value);
    }

    public boolean qrCodeReaderDirectOpen() {
        return getBoolean("QR_CODE_READER_DIRECT_OPEN",true);
    }

    public void qrCodeReaderDirectOpen(boolean value) {
        putBoolean("QR_CODE_READER_DIRECT_OPEN",value);
    }

    public String authCookie() {
        return getString("AUTH_COOKIE","");
    }

    public void authCookie(String v) {
        putString("AUTH_COOKIE",v);
    }

    public boolean privacyAgreed() {
        return getBoolean("PRIVACY_AGREED",false);
    }

    public void privacyAgreed(boolean value) {
        putBoolean("PRIVACY_AGREED",value);
    }

    public boolean pushSocial() {
        return getBoolean("PUSH_SOCIAL",true);
    }

    public void pushSocial(boolean value) {
        putBoolean("PUSH_SOCIAL",value);
    }

    public long currentAppVersion() {
        return getLong("CURRENT_APP_VERSION", 0);
    }

    public void currentAppVersion(long version) {
        putLong("CURRENT_APP_VERSION", version);
    }


    public boolean pushEnabled(){
        return getBoolean("PUSH_ENABLED",true);
    }

    public void pushEnabled(boolean value){
        putBoolean("PUSH_ENABLED",value);
    }

    public boolean pushAuthSupplied(){
        return getBoolean("PUSH_AUTH_SUPPLIED",false);
    }

    public void pushAuthSupplied(boolean value){
        putBoolean("PUSH_AUTH_SUPPLIED",value);
    }

    public static Preferences instance(Context context) {
        // Returns the helper owned by the application object instead of creating a new one; the
        // given context is only used to reach the application.
        return ((Digivents)context.getApplicationContext()).getPrefHelper();
    }
}
