/*
 * Retrofit declaration: a GET of api/sedi returns the Sede list wrapped in ServiceResponse.
 */
package com.raltalix.digivents.fabi.services;

import com.raltalix.digivents.fabi.dto.Sede;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface FabiService {

    @GET("api/sedi")
    Call<ServiceResponse<List<Sede>>> getListaSedi();
}
