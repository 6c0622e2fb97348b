package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvtUserExtraService extends DomainService<EvtUserExtra>{
    public EvtUserExtraService(Context appCtx) {
        super(EvtUserExtra.class, appCtx);
    }

    @Override
    protected Map<String, Object> getQueryParams() throws Exception {
        // A user id of zero or less cannot scope the query, so the load fails with an exception.
        if(getDigiventsContext().getApplicationData().ID_USER() <= 0)
            throw new Exception();

        Map<String, Object> extraParams = new HashMap<>();
        extraParams.put("IdEvtUser", getDigiventsContext().getApplicationData().ID_USER());
        return extraParams;
    }

    @Override
    public List<EvtUserExtra> find(Map<String, Object> findParams) throws Exception {
        List<EvtUserExtra> list;
        // When online, the stored extras matching findParams are read first and deleted only when
        // the online lookup returned rows (already saved); on an error or an empty answer findOnLine
        // returns null and the stored rows stay. When offline, only the stored rows are read.
        if (IoUtils.isNetworkConnected(getApplicationContext())) {
            Class c = EvtUserExtra.class;
            DatabaseHelper db = getDigiventsContext().getDbHelper();
            List<EvtUserExtra> evtUserExtras = db.find(EvtUserExtra.class, findParams);
            list = findOnLine(findParams);
            if (list != null)
                db.deleteAllItems(c, evtUserExtras);
        } else {
            list = findInDb(findParams);
        }

        return list;
    }

    public String findValueByKey(String key) {
        // The key is bound as a query parameter. It matches the parameter key, not the extra field
        // id.
        String query = "select value from evt_user_extra_fields a inner join parametri_evt_user b on a.id_parametro = b.id where b.key = ?";

        DatabaseHelper db = getDigiventsContext().getDbHelper();
        return (String) db.executeScalar(query,key);
    }
}
