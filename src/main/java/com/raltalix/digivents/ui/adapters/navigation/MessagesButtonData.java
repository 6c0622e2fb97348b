package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;

/**
 * Voce "messaggi": il contatore mostra i messaggi push non letti. Parte dall'ultimo valore noto e
 * si aggiorna quando il conteggio arriva dal provider push.
 */
public class MessagesButtonData extends NavigationButtonData {

	private static int lastCount = 0;

	public MessagesButtonData(Activity activity) {
		super(activity);
		setBadgeNumber(lastCount);

		getDigiventsContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
			@Override
			public void done(MessagesCount result) {
				lastCount = (int) result.messages;
				showBadgeNumber(lastCount);
			}
		});
	}
}
