/*
 * The base class that fetches lists from the server's Export endpoint and parses the XML into
 * objects of the element class. get calls export(params), which checks connectivity and asks
 * getCacheResult whether to use the cache. It then downloads getUrl() through IoUtils, cached or
 * not, and hands the bytes to XmlParseUtil.parseList. Subclasses override getUrl and may override
 * getCacheResult, and buildExportUrl builds the query string they share. The only state is the
 * application context and the element class.
 */
package com.raltalix.digivents.gateways;

import android.content.Context;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.XmlParseUtil;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.services.CacheControlService;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Gateway<T> {

    private Context applicationContext;
    private Class<T> type;

    Gateway(Context appContext, Class<T> type) {
        // Keeps the application context rather than the caller's context, so a gateway does not
        // hold on to an Activity. getDigiventsContext casts this context, so the Application must
        // be a Digivents.
        this.applicationContext = appContext.getApplicationContext();
        this.type = type;
    }

    protected String getCookie() {
        final String cookie = Utility.loadUserPreference(applicationContext, "AUTH_COOKIE");
        return cookie;
    }

    public List<T> get(String... params) throws Exception {
        return export(params);
    }

    /**
     * This method's own T hides the class's T, so it can parse any class. The URL uses the class's
     * simple name as Tipo and the configured RELEASE_PARSER_ENGINE. Unlike the varargs export, it
     * does not check connectivity.
     */
    public <T> List<T> export(Class<T> type, Map<String, String> extraParams, CacheControl cacheControl) throws Exception {

        String url =
              buildExportUrl(
                getDigiventsContext(),
                getDigiventsContext().getConfigConstants().RELEASE_PARSER_ENGINE,
                type.getSimpleName(),
                extraParams
            );

        byte remoteFile [];
        // The cache record is updated only after the cached read succeeds; an exception from
        // getFile leaves it untouched.
        if (cacheControl != null && cacheControl.isUseCache()) {
            // getting info from caches
            remoteFile = IoUtils.getFile(getDigiventsContext(), url);
            // aggiornamento cache
            getDigiventsContext().getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        }
        else {
            remoteFile = IoUtils.getFileNoCache(getDigiventsContext(), url);
        }

        InputStream is = new ByteArrayInputStream(remoteFile);

        return XmlParseUtil.parseList(type, is);

    }

    public List<T> export(String... params) throws Exception {

        // Connectivity is checked before getCacheResult, so being offline always throws
        // download_error, even when cached data exists.
        if (!IoUtils.isNetworkConnected(getDigiventsContext())) {
            throw new Exception(applicationContext.getString(R.string.download_error));
        }

        CacheControl cacheControl = getCacheResult();

        byte remoteFile [];
        if (cacheControl != null && cacheControl.isUseCache()) {
            // getting info from caches
            remoteFile = IoUtils.getFile(getDigiventsContext(), getUrl());
            // aggiornamento cache
            getDigiventsContext().getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
        }
        else {
            remoteFile = IoUtils.getFileNoCache(getDigiventsContext(), getUrl());
        }

        InputStream is = new ByteArrayInputStream(remoteFile);

        List<T> result = XmlParseUtil.parseList(type, is);
        return result;
    }

    public static String buildExportUrl(Digivents digivents, int releaseParserEngine, String tipo, Map<String, String> extraParams) {

        // Entries from extraParams are added after the defaults and replace any with the same key;
        // for example, an extra "Tipo" overrides the tipo argument.
        Map<String, String> params = new HashMap<>();

        params.put("TypeDevice", "Android");
        params.put("ReleaseParserEngine", String.valueOf(releaseParserEngine));
        params.put("IdEvento", String.valueOf(digivents.getApplicationData().ID_EVENTO()));
        params.put("Lingua", digivents.getApplicationData().LINGUA);
        params.put("Tipo", tipo);

        if (extraParams != null) {
            params.putAll(extraParams);
        }

        String strParams = "";
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for(Map.Entry<String, String> entry : entries) {
            String param = entry.getKey() + "=" + entry.getValue();
            strParams = strParams + param + "&";

        }
        // Removes the trailing "&". The five fixed keys mean the string is never empty, so e.g.
        // "TypeDevice=Android&Tipo=EvtUser&" becomes "TypeDevice=Android&Tipo=EvtUser".
        strParams = strParams.substring(0, strParams.length() - 1);

        return ApplicationData_V2.BASE_URL + "Export.ashx?" + strParams;
    }

    /**
     * The default null makes export use the uncached download.
     */
    protected CacheControl getCacheResult() throws Exception {
        return null;
    }

    /**
     * The default is an empty URL, so any subclass that relies on export(String...) has to
     * override this.
     */
    protected String getUrl() { return ""; }

    protected Context getApplicationContext() {
        return applicationContext;
    }

    protected Digivents getDigiventsContext() { return (Digivents)getApplicationContext();}

    protected ApplicationData_V2 getApplicationData() {
        return ((Digivents)getApplicationContext()).getApplicationData();
    }

}
