package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;

/**
 * Voce "networking": il contatore mostra i messaggi di chat non letti. Parte dall'ultimo valore
 * noto e si aggiorna quando il conteggio arriva dal provider push.
 */
public class NetworkingButtonData extends NavigationButtonData {

	private static int lastCount = 0;

	public NetworkingButtonData(Activity activity) {
		super(activity);
		setBadgeNumber(lastCount);

		getDigiventsContext().getPushProvider().getMessagesPendingCountAsync(new AsyncCallback<MessagesCount>() {
			@Override
			public void done(MessagesCount result) {
				lastCount = (int) result.chats;
				showBadgeNumber(lastCount);
			}
		});
	}
}
