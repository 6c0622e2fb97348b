/*
 * A gateway for event users. get records the requested user id, and getUrl later puts that id into
 * the export URL together with the user's group. login and saveExtraDati skip the export path and
 * call the Retrofit service directly. Instances come from instance() because the constructor is
 * private. get has to run before anything relies on getUrl, since idUser is set only there.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserExtra;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class EvtUserGateway extends Gateway<EvtUser> {

    private String idUser;

    private EvtUserGateway(Context ctx) {
        super(ctx, EvtUser.class);
    }

    @Override
    public List<EvtUser> get(String... params) throws Exception {
        // params[0] is required: calling with no arguments throws ArrayIndexOutOfBoundsException
        // before any network access.
        idUser = params[0];
        return super.get(params);
    }

    // Sulla get di un singolo personale non facciamo l'export da cache
    @Override
    protected CacheControl getCacheResult() throws Exception {
        // The base class returns null here, so export always downloads through getFileNoCache for
        // this gateway.
        return super.getCacheResult();
    }

    public EvtUser login(String usr, String pwd, String udid) throws Exception {
        DigiventsService svc = ServiceFactory.getService();
        // Sends the cookie stored under AUTH_COOKIE, the event id, the credentials and the device
        // udid in one synchronous call.
        Call<ServiceResponse<EvtUser>> call = svc.authenticateUser(getCookie(), getDigiventsContext().getApplicationData().ID_EVENTO(), usr, pwd, udid);
        Response<ServiceResponse<EvtUser>> response = call.execute();
        ServiceResponse<EvtUser> svcResponse = response.body();
        // Retrofit returns a null body for non-2xx responses, which becomes an exception with the
        // HTTP code and message. An error string inside a successful body is thrown as the
        // exception's message.
        if (svcResponse == null)
            throw new Exception("HTTP " + response.code() + " " + response.message());
        if (svcResponse.error != null)
            throw new Exception(svcResponse.error);
        // The result may be null when the server sends neither an error nor a user.
        return svcResponse.result;

    }

    public boolean saveExtraDati(EvtUser evtUser, List<EvtUserExtra> editedCustomFields) throws Exception {
        LinkedTreeMap<String, Object> fields = new LinkedTreeMap<String, Object>();

        fields.put("IdEvento", getDigiventsContext().getApplicationData().ID_EVENTO());
        fields.put("User", evtUser.getUser());
        fields.put("Pass", evtUser.getPass());
        fields.put("Id", evtUser.getId());
        fields.put("ExtraDati", editedCustomFields);

        // Uses the same AUTH_COOKIE preference that getCookie reads.
        String cookie = Utility.loadUserPreference(getApplicationContext(), "AUTH_COOKIE");
        Call<ServiceResponse<EvtUser>> call = ServiceFactory.getService().saveUserExtra(cookie, fields);
        Response<ServiceResponse<EvtUser>> resp = call.execute();
        ServiceResponse<EvtUser> res = resp.body();
        if (res == null)
            return false;
        // Matched without regard to case. The result of the retry replaces res, so the final
        // status check applies to the saveUser response.
        if (res.error != null && res.error.toLowerCase().contains("object reference not set to an instance of an object")) {
            // il campo non esiste ancora e quindi ricorro al salvataggio dell'evtuser
            evtUser.extraDati().clear();
            for (EvtUserExtra field : editedCustomFields) {
                evtUser.extraDati().add(field);
            }
            res = ServiceFactory.getService().saveUser(cookie, evtUser).execute().body();
        }
        // True only when the body's status equals "ok", ignoring case. A null body or any other
        // status, including an unmatched error, gives false.
        return res != null && "ok".equalsIgnoreCase(res.status);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("Gruppo", getDigiventsContext().getApplicationData().GROUPS());
        extraParams.put("Id", idUser);
        // Uses a fixed parser engine value of 3 instead of the configured RELEASE_PARSER_ENGINE.
        return buildExportUrl(getDigiventsContext(), 3, "EvtUser", extraParams);
    }

    public static EvtUserGateway instance(Context ctx) {
        return new EvtUserGateway(ctx);
    }

}
