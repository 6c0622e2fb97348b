package com.raltalix.digivents.application.services;

import com.google.gson.annotations.Expose;

/**
 * Envelope of the platform's JSON answers: {"status": "ok"|..., "result": T, "error": null|"..."}.
 * The fields are @Expose so that the user-save Gson, which reads only exposed fields, sees them.
 */
public class ServiceResponse<T> {
    @Expose
    public String status;
    @Expose
    public T result;
    @Expose
    public String error;
}
