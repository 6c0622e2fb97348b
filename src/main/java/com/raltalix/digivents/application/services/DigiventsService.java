/*
 * Retrofit endpoints for login, user data, statistics, ratings, agenda and contact exchange, all
 * sent as POST. Most answers are wrapped in ServiceResponse, while a few map to a bare model or to
 * Object.
 */
package com.raltalix.digivents.application.services;

import com.google.gson.internal.LinkedTreeMap;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserAgenda;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.Valutazione;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Platform services on ApplicationData_V2.DIGIVENTS_API_URL. Every call but login sends the
 * session cookie that login returned in Set-Cookie.
 */
public interface DigiventsService {

    /**
     * The session cookie for the other calls comes from this response's Set-Cookie header, so
     * login must come first.
     */
    @POST("api/login")
    Call<ServiceResponse<String>> login(@Query("User") String user, @Query("Pass") String pwd);

    @POST("api/authenticateUser")
    Call<ServiceResponse<EvtUser>> authenticateUser(@Header("Cookie") String cookie, @Query("IdEvento") long idEvento, @Query("User") String user, @Query("Pass") String pwd, @Query("UDID") String udid);

    @POST("api/saveUser")
    Call<ServiceResponse<EvtUser>> saveUser(@Header("Cookie") String cookie, @Body EvtUser user);

    /**
     * Takes a loose map of field names to values instead of a typed model, so any extra field can
     * be sent.
     */
    @POST("api/saveUserExtra")
    Call<ServiceResponse<EvtUser>> saveUserExtra(@Header("Cookie") String cookie, @Body LinkedTreeMap<String, Object> fields);

    /**
     * Object as the response type leaves the answer untyped, so callers can only see whether the
     * call went through.
     */
    @POST("api/sendStats")
    Call<Object> sendStats(@Header("Cookie") String cookie, @Body List<Statistica> stats);

    @POST("api/sendRates")
    Call<Object> sendRates(@Header("Cookie") String cookie, @Body List<Valutazione> rates);

    /**
     * Unlike removeSessionFromMyAgenda, the saved entry comes back without the ServiceResponse
     * wrapper.
     */
    @POST("api/saveSessionToMyAgenda")
    Call<EvtUserAgenda> saveSessionToMyAgenda(@Header("Cookie") String cookie, @Body EvtUserAgenda evtUserAgenda);

    @POST("api/removeSessionFromMyAgenda")
    Call<ServiceResponse<Object>> removeSessionFromMyAgenda(@Header("Cookie") String cookie, @Query("IdAgenda") long idAgenda, @Query("IdEvtUser") long idEvtUser);

    /**
     * The body is a raw map, so the fields sent are chosen by the caller.
     */
    @POST("api/sendContact")
    Call<ServiceResponse<MyContactSendResponse>> sendContact(@Header("Cookie") String cookie, @Body LinkedTreeMap body);

    @POST("api/deleteContact")
    Call<ServiceResponse<Boolean>> deleteContact(@Header("Cookie") String cookie, @Body LinkedTreeMap body);

    /**
     * The stored contact and, for a new exchange, the other user.
     */
    class MyContactSendResponse {
        /**
         * Filled from the response body by field name, so these names must match the keys in the
         * answer.
         */
        public ScambioBiglietti contact;
        public EvtUserMinimal evtUser;
    }
}
