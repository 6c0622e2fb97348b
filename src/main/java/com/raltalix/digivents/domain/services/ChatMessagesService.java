/*
 * Loads and sends chat messages with one recipient on background threads, keeping a per-recipient
 * ChatMessageRepository as an offline copy. Online, load replaces the stored list with the
 * server's, and send appends the sent message to it. Both keep the list ordered by creation time
 * through sortMessages. Results and errors reach the AsyncCallback on the worker thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.garvezo.pushnotifications.dto.ChatMessage;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.repositories.ChatMessageRepository;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatMessagesService extends DomainService
{
	public ChatMessagesService(Context appCtx) 
	{
		super(ChatMessage.class, appCtx);
	}

	public static void load(final Digivents digivents, final long idRecipient,  final AsyncCallback<List<ChatMessage>> callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					ChatMessageRepository cmRep = ChatMessageRepository.instance(digivents, idRecipient);
					
					List<ChatMessage> result;
					
					// Online, the server list replaces the stored one and is sorted before saving,
					// so the offline copy is already in order. Offline, the saved copy is returned
					// as is.
					if(IoUtils.isNetworkConnected(digivents)) 
					{
						result = digivents.getPushProvider().getChatMessages(idRecipient, digivents.getApplicationData().ID_USER());
						
						sortMessages(result);
						
						cmRep.setData(result);
						
						cmRep.save();
					}
					else
					{
						cmRep.load();
						
						result = cmRep.getData();
					}
					
					callback.notifyComplete(result);
				}
				catch (Exception e) 
				{
					callback.notifyError(e);
				}
			}
		}).start();
	}
	
	public static void send(final Digivents digivents, final long idRecipient, final String message, final AsyncCallback<ChatMessage> callback)
	{
		new Thread(new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					// Sending has no offline queue: without network it fails at once through
					// notifyError with the download_error text.
					if(!IoUtils.isNetworkConnected(digivents)) 
					{
						String error = digivents.getString(R.string.download_error);
						throw new Exception(error);
					}
					
					String appName = digivents.getString(R.string.app_name);
					ChatMessage cm = digivents.getPushProvider().sendChatMessage(appName, digivents.getApplicationData().USER_FULL().getFullName(), idRecipient, message);
					ChatMessageRepository cmRep = ChatMessageRepository.instance(digivents, idRecipient);
					// Loading first keeps earlier messages, so the sent one is added to the
					// existing history before sorting and saving.
					cmRep.load();
					cmRep.addItem(cm);
					sortMessages(cmRep.getData());
					cmRep.save();
					
					callback.notifyComplete(cm);
				}
				catch (Exception e) 
				{
					callback.notifyError(e);
				}
			}
		}).start();
	}

	private static void sortMessages(List<ChatMessage> chats)
	{
		Collections.sort(chats, new Comparator<ChatMessage>() 
		{
	        @Override
	        public int compare(ChatMessage lhs, ChatMessage rhs)
	        {
	            int result = 0;

	            // Any exception while comparing, such as a missing creation date, makes the two
	            // messages compare equal instead of aborting the sort.
	            try 
	            {
	                result = lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
	            }
	            catch (Exception e) { }

	            return result;
	        }
	    });

	}
}
