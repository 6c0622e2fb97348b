/*
 * Supplies the download address for Oggetto records. The base Gateway is given the model class,
 * and getUrl adds a Gruppo query value, taken from the application data's groups, before asking
 * buildExportUrl for the address.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.raltalix.digivents.domain.models.Oggetto;

import java.util.HashMap;
import java.util.Map;

public class OggettoGateway extends Gateway<Oggetto> {
    public OggettoGateway(Context appContext) {
        super(appContext, Oggetto.class);
    }

    @Override
    protected String getUrl() {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("Gruppo", getDigiventsContext().getApplicationData().GROUPS());        return buildExportUrl(getDigiventsContext(), 3, "Oggetto", extraParams);
    }

    /**
     * Builds a new gateway on every call; nothing is cached.
     */
    public static OggettoGateway instance(Context appContext) {
        return new OggettoGateway(appContext);
    }
}
