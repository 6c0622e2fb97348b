package com.raltalix.digivents.fabi.services;

/**
 * Envelope of the FABI API answers: {"status": "ok"|..., "result": T, "error": null|"..."}.
 */
public class ServiceResponse<T> {
    public String status;
    public T result;
    public String error;
}
