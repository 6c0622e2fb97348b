package com.raltalix.digivents.gateways;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.XmlParseUtil;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a type from Export.ashx (Tipo = simple name of the class) and parses it with
 * XmlParseUtil. The given headers (e.g. the session Cookie) are sent as they are; the params are
 * added to the query and may replace the standard ones.
 */
public class ExportGateway {

    public static <T> List<T> export(Digivents digivents, Class<T> type, Map<String, String> headers, Map<String, Object> params) throws Exception {
        if (!IoUtils.isNetworkConnected(digivents)) {
            throw new Exception(digivents.getString(R.string.download_error));
        }

        HttpUrl.Builder url = HttpUrl.parse(ApplicationData_V2.BASE_URL + "Export.ashx").newBuilder()
                .addQueryParameter("TypeDevice", "Android")
                .addQueryParameter("ReleaseParserEngine", String.valueOf(digivents.getConfigConstants().RELEASE_PARSER_ENGINE))
                .addQueryParameter("IdEvento", String.valueOf(digivents.getApplicationData().ID_EVENTO()))
                .addQueryParameter("Lingua", digivents.getApplicationData().LINGUA)
                .addQueryParameter("Tipo", type.getSimpleName());
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                url.setQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }

        Request.Builder request = new Request.Builder().url(url.build());
        request.header("Accept-Language", digivents.getApplicationData().LINGUA);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // a missing value (e.g. no session cookie yet) is not sent
                if (header.getValue() != null)
                    request.header(header.getKey(), header.getValue());
            }
        }

        Response response = ServiceFactory.getHttpClient().newCall(request.build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new Exception(digivents.getString(R.string.download_error));
            }
            return XmlParseUtil.parseList(type, response.body().byteStream());
        } finally {
            response.close();
        }
    }
}
