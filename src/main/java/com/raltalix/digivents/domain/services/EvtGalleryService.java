/*
 * Gallery items use the generic DomainService behaviour; the only override decides whether the
 * cached data is still current by asking CacheControlService about the gallery section.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.EvtGallery;

public class EvtGalleryService extends DomainService<EvtGallery> {
    public EvtGalleryService(Context appCtx) {
        super(EvtGallery.class, appCtx);
    }

    @Override
    protected CacheControl getCacheResultObject() throws Exception {
        return getDigiventsContext().getDomainService(CacheControlService.class).isCacheGalleryOk();
    }
}
