package com.raltalix.digivents.ui.adapters.navigation;

import android.app.Activity;

import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.garvezo.pushnotifications.dto.MessagesCount;

/**
 * The "messages" entry: the counter shows the unread push messages. It starts from the last known
 * value and is updated when the count arrives from the push provider.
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
