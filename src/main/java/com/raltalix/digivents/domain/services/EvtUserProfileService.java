/*
 * Saves and reads user profiles together with their field lists, which sit in a separate table
 * linked by profile name. The save override writes the profiles through the base class, then
 * replaces each profile's stored fields with its in-memory ones. The two read overrides attach the
 * stored fields to every profile the base class returns. Cache freshness comes from
 * CacheControlService. existsRequiredEmptyFields compares the fields of the DGV_PROFILE_MYUSER
 * profile against the current user and their stored extras.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.EvtUserProfile;
import com.raltalix.digivents.domain.models.EvtUserProfileField;
import com.raltalix.digivents.domain.models.ParametriEvtUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserProfileService extends DomainService<EvtUserProfile> {
    public EvtUserProfileService(Context appCtx) {
        super(EvtUserProfile.class, appCtx);
    }

    @Override
    protected CacheControl getCacheResultObject() throws Exception {
        return getDigiventsContext().getDomainService(CacheControlService.class).isCacheEvtUserProfileOk();
    }

    @Override
    protected void saveToDb(List<EvtUserProfile> data, boolean emptyBeforeSave) throws Exception {
        super.saveToDb(data, emptyBeforeSave);

        DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();

        Map<String, Object> findParams = new HashMap<>();
        // The same map is reused; put replaces the name key on each pass, so every query filters
        // on the current profile only.
        for (EvtUserProfile profile: data) {
            findParams.put("evtUserProfileName", profile.getName());
            Class c = EvtUserProfileField.class;
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findParams);
            // Old fields are deleted before the add below, so saving a profile again replaces its
            // fields instead of duplicating them.
            dbHelper.deleteAllItems(c, res);

            for (EvtUserProfileField item :
                    profile.fields()) {
                // Tagging each field with the profile name is what lets loadFromDb and findInDb
                // find it again by name.
                item.setEvtUserProfileName(profile.getName());
            }

            dbHelper.addAll(EvtUserProfileField.class, profile.fields());
        }
    }

    @Override
    protected List<EvtUserProfile> loadFromDb(Class<EvtUserProfile> type) throws Exception {
        List<EvtUserProfile> data = super.loadFromDb(type);

        DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();

        Map<String, Object> findParams = new HashMap<>();
        for (EvtUserProfile profile: data) {
            findParams.put("evtUserProfileName", profile.getName());
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findParams);
            // Stored fields are appended to whatever fields() already holds on the profile the
            // base class returned.
            profile.fields().addAll(res);
        }

        return data;
    }

    @Override
    protected List<EvtUserProfile> findInDb(Map<String, Object> findParams) throws Exception {
        List<EvtUserProfile> data = super.findInDb(findParams);

        DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();

        Map<String, Object> findProfileParams = new HashMap<>();
        for (EvtUserProfile profile: data) {
            findProfileParams.put("evtUserProfileName", profile.getName());
            List<EvtUserProfileField> res = dbHelper.find(EvtUserProfileField.class, findProfileParams);
            profile.fields().addAll(res);
        }

        return data;
    }

    /**
     * Returns true at the first required, editable, non-Url field that is still empty. It returns
     * false when nothing is missing, when there is no current user, or when any exception occurs,
     * so an error reads as "nothing missing".
     */
    public boolean existsRequiredEmptyFields() {
        try {
            EvtUser evtUser = getApplicationData().USER_FULL();
            if (evtUser == null)
                return false;

            Map<String, Object> findParams = new HashMap<>();
            findParams.put("evtUserProfileName", EvtUserProfile.ProfileNames.DGV_PROFILE_MYUSER.toString());
            DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
            List<EvtUserProfileField> profileFields = dbHelper.find(EvtUserProfileField.class, findParams);

            for (EvtUserProfileField pf : profileFields) {
                // The map is cleared so the leftover profile-name key does not also narrow the
                // lookup by Id.
                findParams.clear();
                findParams.put("Id", pf.getIdParametro());
                ParametriEvtUser parametro = dbHelper.findFirst(ParametriEvtUser.class, findParams);
                if(parametro != null) {
                    // The copy happens before the isCanEdit and isRequired checks below, so those
                    // checks see the parameter after the profile field's settings have been
                    // applied.
                    parametro.copySettingsFromProfileField(pf);
                    // campi non obbligatori per gli utenti che non sono TESSERATO
                    if (getApplicationData().ID_EVENTO() == 617 && !evtUser.getTag().equalsIgnoreCase("TESSERATO") &&
                            (parametro.getKey().equalsIgnoreCase("RESIDENZA") ||
                                    parametro.getKey().equalsIgnoreCase("LUOGO") ||
                                    parametro.getKey().equalsIgnoreCase("DATA_DI_NASCITA"))) {
                        //no check
                    }
                    else {
                        findParams.clear();
                        findParams.put("IdParametro", pf.getIdParametro());
                        // The extra is found by parameter id alone; when there is none, a blank
                        // EvtUserExtra stands in so the value checks below run against an object
                        // instead of null.
                        EvtUserExtra evtUserExtra = dbHelper.findFirst(EvtUserExtra.class, findParams);
                        if (evtUserExtra == null)
                            evtUserExtra = new EvtUserExtra();

                        // Url parameters, read-only parameters and optional parameters never count
                        // as missing.
                        if (parametro.getTipo() != ParametriEvtUser.TipoParametro.Url &&
                                parametro.isCanEdit() &&
                                parametro.isRequired()) {
                            // Standard fields are checked against the EvtUser properties; for
                            // example, a username field with an empty user string returns true.
                            if (pf.isUsername() && evtUser.getUser().isEmpty())
                                return true;
                            else if (pf.isFirstName() && evtUser.getNome().isEmpty())
                                return true;
                            else if (pf.isLastName() && evtUser.getCognome().isEmpty())
                                return true;
                            else if (pf.isCompany() && evtUser.getAzienda().isEmpty())
                                return true;
                            else if (pf.isRole() && evtUser.getRuolo().isEmpty())
                                return true;
                            // This chain starts a new if, so email, password and non-standard
                            // checks run whenever the chain above did not return.
                            if (pf.isEmail() && evtUser.getEmail().isEmpty())
                                return true;
                            else if (pf.isPassword() && evtUser.getPass().isEmpty())
                                return true;
                            else if (!parametro.isStandard()) {
                                // For this event's Boolean parameters, "N" counts as empty, just
                                // like null or "", so the value "n" returns true and any other
                                // non-empty value passes.
                                if(parametro.getTipo() == ParametriEvtUser.TipoParametro.Boolean && getApplicationData().ID_EVENTO() == 617) {
                                    if (evtUserExtra.getValue() == null || evtUserExtra.getValue().isEmpty() || evtUserExtra.getValue().equalsIgnoreCase("N"))
                                        return true;
                                }
                                else {
                                    if (evtUserExtra.getValue() == null || evtUserExtra.getValue().isEmpty())
                                        return true;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no field in the profile produced a missing value.
            return false;

        } catch (Exception e) { return false; }
    }
}
