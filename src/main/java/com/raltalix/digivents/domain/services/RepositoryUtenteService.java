/*
 * Downloads the signed-in user's repository files for the current event by posting the user and
 * event ids to a web API. It authenticates with a basic auth key built from the event's app and
 * client keys.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.domain.models.RepositoryUtente;
import com.raltalix.digivents.gateways.WebApiGateway;

import java.util.List;

public class RepositoryUtenteService extends DomainService<RepositoryUtente> {

    public RepositoryUtenteService(Context appCtx) {
        // Stores the application context rather than whatever context was passed in, such as an
        // activity.
        super(RepositoryUtente.class, appCtx.getApplicationContext());
    }

    @Override
    protected List<RepositoryUtente> downloadData() throws Exception {

        String authKey = WebApiGateway.getBasicAuthKey(getApplicationData().evento().getDigiventsAppKey(), getApplicationData().evento().getDigiventsClientKey());

        LinkedTreeMap data = new LinkedTreeMap();
        data.put("IdEvtUser", getApplicationData().ID_USER());
        data.put("IdEvent", getApplicationData().ID_EVENTO());

        // The TypeToken carries the generic list type so the response can be read as a list of
        // these entries.
        List<RepositoryUtente> result = WebApiGateway.post(getDigiventsContext(), authKey, "FileRepository/getFiles", data, new TypeToken<List<RepositoryUtente>>() {});
        return result;
    }
}
