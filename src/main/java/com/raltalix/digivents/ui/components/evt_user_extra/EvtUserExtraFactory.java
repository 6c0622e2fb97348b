/*
 * Picks and builds the view for one extra user field from its parameter type, or returns null when
 * the field should not be shown.
 */
package com.raltalix.digivents.ui.components.evt_user_extra;

import android.content.Context;
import android.view.View;

import com.raltalix.digivents.domain.models.EvtUserExtra;
import com.raltalix.digivents.domain.models.ParametriEvtUser;

/**
 * campi aggiuntivi
 */

public final class EvtUserExtraFactory {

    public static View createView(Context ctx, ParametriEvtUser parametriEvtUser, EvtUserExtra evtUserExtra) throws Exception {
        View view = null;
        // The field is shown only when canShow holds and at least one of these is true: there is
        // no stored extra, the type is Url, the value is non-empty, or the field is editable. A
        // read-only field with an empty value therefore yields null. A type with no case throws.
        if (parametriEvtUser.isCanShow() && (evtUserExtra == null || parametriEvtUser.getTipo() == ParametriEvtUser.TipoParametro.Url || !evtUserExtra.getValue().isEmpty() || parametriEvtUser.isCanEdit()))
        {
            switch (parametriEvtUser.getTipo())
            {
                case String:    view = new UserExtraStringView(ctx, evtUserExtra, parametriEvtUser);    break;
                case TextArea:  view = new UserExtraTextView(ctx, evtUserExtra, parametriEvtUser);      break;
                case Url:       view = new UserExtraUrlView(ctx, evtUserExtra, parametriEvtUser);       break;
                case Boolean:   view = new UserExtraBooleanView(ctx, evtUserExtra, parametriEvtUser);   break;
                case List:      view = new UserExtraListView(ctx, evtUserExtra, parametriEvtUser);      break;
                case DateTime:  view = new UserExtraDateTimeView(ctx, evtUserExtra, parametriEvtUser);  break;
                default:
                    throw new Exception("Unknown type");
            }
        }
        return view;
    }
}
