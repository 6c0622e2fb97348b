/*
 * Loads the items of a single gallery. The idGallery field is the one filter shared by the remote
 * query, the database read and the database replace. loadFromIdGallery stores the id before
 * running the inherited load, so all three overrides work on that gallery. Each call overwrites
 * the field, so an instance works on one gallery at a time.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.EvtGalleryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtGalleryItemService extends DomainService<EvtGalleryItem> {
    /**
     * Stays 0 until loadFromIdGallery sets it.
     */
    private long idGallery;

    public EvtGalleryItemService(Context appCtx) {
        super(EvtGalleryItem.class, appCtx);
    }

    @Override
    protected Map<String, Object> getQueryParams() {
        Map<String, Object> extraParams = new HashMap<>();
        // The remote query gets the id as a string, while the database filters below use the long
        // value.
        extraParams.put("IdGallery", String.valueOf(idGallery));
        return extraParams;
    }

    public void loadFromIdGallery(long idGallery, TaskCompleteHandler<List<EvtGalleryItem>> handler) {
        this.idGallery = idGallery;
        load(handler);
    }

    @Override
    protected CacheControl getCacheResultObject() throws Exception {
        return null;
    }

    @Override
    protected List<EvtGalleryItem> loadFromDb(Class<EvtGalleryItem> type) throws Exception {
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdGallery", idGallery);

        List<EvtGalleryItem> res = getDigiventsContext().getDbHelper().find(type, findParams);
        // Results are ordered by the inherited sort before being returned.
        sort(res);
        return res;
    }

    @Override
    protected void saveToDb(List<EvtGalleryItem> data, boolean emptyBeforeSave) throws Exception {
        Map<String, Object> findParams = new HashMap<>();
        findParams.put("IdGallery", idGallery);

        DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
        // Only rows of this gallery are deleted first, so items of other galleries stay stored.
        if(emptyBeforeSave) {
            Class c = EvtGalleryItem.class;
            List<EvtGalleryItem> res = dbHelper.find(EvtGalleryItem.class, findParams);
            dbHelper.deleteAllItems(c, res);
        }

        dbHelper.addAll(EvtGalleryItem.class, data);
    }
}
