/*
 * Retrofit endpoints whose responses map directly onto the declared types.
 */
package com.raltalix.digivents.application.services;

import com.raltalix.digivents.domain.models.BeaconPushMessage;
import com.raltalix.digivents.domain.models.BeaconPushMessageResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Services on ApplicationData_V2.WEB_API_URL that answer without the Web API's {Data, Exception}
 * envelope.
 */
public interface DigiventsApiService {

    /**
     * The session cookie goes in the Cookie header; the user key, address and language travel as
     * query parameters.
     */
    @POST("Contacts/exportContacts")
    Call<ServiceResponse<Boolean>> exportContacts(@Header("Cookie") String authCookie, @Query("UserKey") String userKey, @Query("Email") String email, @Query("Lingua") String lang);

    /**
     * The event, user, language and delay go in the query and the message in the request body.
     */
    @POST("Push/sendPush")
    Call<BeaconPushMessageResponse> sendPush(@Query("IdEvento") long idEvento, @Query("IdEvtUser") long idUser, @Query("Lingua") String lingua, @Query("Delay") int delay, @Body BeaconPushMessage message);
}
