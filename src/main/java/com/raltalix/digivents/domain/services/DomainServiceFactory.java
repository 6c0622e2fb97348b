package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.Digivents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One instance per service class, built on first request with its (Context) constructor and then
 * reused.
 */
public class DomainServiceFactory {
    private final Digivents digivents;
    private final Map<Class<?>, IDomainService> services = new LinkedHashMap<>();

    public DomainServiceFactory(Digivents digivents) {
        this.digivents = digivents;
    }

    public synchronized <T> T getDomainService(Class<T> serviceType) {
        IDomainService service = services.get(serviceType);
        if (service == null) {
            try {
                service = (IDomainService) serviceType.getConstructor(Context.class).newInstance(digivents);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            services.put(serviceType, service);
        }
        return serviceType.cast(service);
    }

    /**
     * The services built so far; a copy, so callers can iterate while others are created.
     */
    public synchronized Collection<IDomainService> getDomainServiceList() {
        return new ArrayList<>(services.values());
    }
}
