package com.raltalix.digivents.ui.components;

import com.raltalix.digivents.domain.models.DigiventsQueryResult;

/**
 * Outcome of DigiventsQuery.executeInBackground, delivered on the UI thread.
 */
public interface DigiventsQueryCallback {

    void onComplete(DigiventsQueryResult result);

    void onError(Exception e);
}
