package com.raltalix.digivents.ui.components;

import com.raltalix.digivents.domain.models.DigiventsQueryResult;

/**
 * Esito di DigiventsQuery.executeInBackground, consegnato sul thread della UI.
 */
public interface DigiventsQueryCallback {

    void onComplete(DigiventsQueryResult result);

    void onError(Exception e);
}
