/*
 * Records session check-ins and check-outs and reads a user's last movement, using the web API
 * when online and the local database when offline. When connected, setMovement posts a movement.
 * Otherwise it queues the movement as a PendingCheckIn and updates the local CarriedOutCheckIn
 * record itself; executeInBackground later replays the queue in insertion order. Both public
 * operations run on their own thread and report to a TaskCompleteHandler, always ending with
 * notifyComplete. An upgrade to database version 3 or 4 drops the stored CarriedOutCheckIn table.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.BackgroundService;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn.Source;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.PendingCheckIn;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.gateways.WebApiGateway.WebApiError;
import com.raltalix.digivents.synchro.IoUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CheckInService extends DomainService<CarriedOutCheckIn> implements BackgroundService.IBackgroundServiceTask
{
	public CheckInService(Context appCtx) 
	{
		super(CarriedOutCheckIn.class, appCtx);
	}
	
	/**
	 * Adds the current user's id to every download the base class performs, so the check-ins it
	 * loads belong to that user.
	 */
	@Override
	protected Map<String, Object> getQueryParams()
	{
		Map<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("IdEvtUser", getApplicationData().ID_USER());

		return extraParams;
	}
	
	public void setMovement(final long idSession, final long idEvtUser, final String qrCode, final Source movementSource, final boolean isCheckIn, final TaskCompleteHandler<JsonElement> handler)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The movement is timestamped on the device when the task starts. The same object
				// is posted online or queued offline.
				PendingCheckIn data = new PendingCheckIn();
				data.setbCheckIn(isCheckIn);
				data.setMovementType(movementSource.getValue());
				data.setQrCode(qrCode);
				data.setIdSessione(idSession);
				data.setIdEvtUser(idEvtUser);
				data.setData(new Date());

				try
				{
					DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
					Map<String, Object> findParams = new HashMap<String, Object>();

					JsonElement res;
					if (IoUtils.isNetworkConnected(getApplicationContext())) 
					{
						Evento evt = getApplicationData().evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getDigiventsAppKey(), evt.getDigiventsClientKey());
						res = WebApiGateway.post(getDigiventsContext(), authKey, "CheckIn/setMovement", data, new TypeToken<JsonElement>(){});
						
						// The server's Movement wins: all local records for its session and user
						// are removed and it is stored alone, so at most one record per pair
						// remains after this path.
						CarriedOutCheckIn mov = WebApiGateway.gson().fromJson(res.getAsJsonObject().get("Movement"), CarriedOutCheckIn.class);
						findParams.put("IdSessione", mov.getIdSessione());
						findParams.put("IdEvtUser", mov.getIdEvtUser());
						
						List<CarriedOutCheckIn> carriedOutCheckInList = dbHelper.find(CarriedOutCheckIn.class, findParams);
						if (!carriedOutCheckInList.isEmpty())
							dbHelper.deleteAllItems(CarriedOutCheckIn.class, carriedOutCheckInList);

						dbHelper.add(mov);
					}
					else
					{
						// The queued movement is replayed by executeInBackground once the network
						// returns. The rest of this branch builds locally the same response shape
						// the server returns, with EvtUser, Sessione and Movement entries.
						dbHelper.add(data);
						
						res = new JsonObject();
						
						long idUser;
						// Beacon movements belong to the logged-in user, whose profile is also
						// added to the response. For other sources the user id is the part after
						// the last underscore of the QR code.
						if (movementSource == Source.BEACON)
						{
							EvtUser evtUser = getApplicationData().USER_FULL();
							((JsonObject) res).add("EvtUser", WebApiGateway.gson().toJsonTree(evtUser));

							idUser = evtUser.getId();
						}
						else
						{
							String[] qrCodeComp = qrCode.split("_");
							// For "X_42" this yields 42. A code without an underscore is parsed
							// whole, and a non-numeric value throws NumberFormatException, which
							// reaches notifyError.
							idUser = Long.parseLong(qrCodeComp[qrCodeComp.length - 1]);
						}
						SessioneCheckin sessioneCheckin = getApplicationData().findSessioneCheckin(idSession);
						((JsonObject) res).add("Sessione", WebApiGateway.gson().toJsonTree(sessioneCheckin));

						findParams.put("IdSessione", sessioneCheckin.getId());
						findParams.put("IdEvtUser", idUser);

						CarriedOutCheckIn carriedOutCheckIn = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
					
						// With no record yet for this session and user, a new one is created
						// holding only the in time or the out time, with its source.
						if (carriedOutCheckIn == null)
						{
							carriedOutCheckIn = new CarriedOutCheckIn();
							carriedOutCheckIn.setIdSessione(idSession);
							carriedOutCheckIn.setIdEvtUser(idUser);

							if (isCheckIn)
							{
								carriedOutCheckIn.setDataIn(data.getData());
								carriedOutCheckIn.setIdTipoSessioneIn(movementSource.getValue());
							}
							else
							{
								carriedOutCheckIn.setDataOut(data.getData());
								carriedOutCheckIn.setIdTipoSessioneOut(movementSource.getValue());
							}

							dbHelper.add(carriedOutCheckIn);
						}
						else
						{
							// A new check-in on an existing record restarts it: DataOut is set to
							// the year-one date parsed here, so the earlier check-out no longer
							// applies. A check-out just fills DataOut.
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							Date dataCmp = dateFormat.parse("0001-01-01T00:00:00");
							
							if (isCheckIn)
							{
								carriedOutCheckIn.setDataIn(data.getData());
								carriedOutCheckIn.setDataOut(dataCmp);
								carriedOutCheckIn.setIdTipoSessioneIn(movementSource.getValue());
							}
							else
							{
								carriedOutCheckIn.setDataOut(data.getData());
								carriedOutCheckIn.setIdTipoSessioneOut(movementSource.getValue());
							}

							dbHelper.update(carriedOutCheckIn);
						}

						((JsonObject) res).add("Movement", WebApiGateway.gson().toJsonTree(carriedOutCheckIn));
					}
					
					handler.notifySuccess(res);
				}
				catch (Exception e) 
				{
					handler.notifyError(e);
				}
				finally
				{
					handler.notifyComplete();
				}
			}
		}).start();
	}

	public void getLastMovement(final long idSession, final long idEvtUser, final TaskCompleteHandler<CarriedOutCheckIn> handler)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
					Map<String, Object> findParams = new HashMap<String, Object>();

					CarriedOutCheckIn res;
					if (IoUtils.isNetworkConnected(getApplicationContext())) 
					{
						Evento evt = getApplicationData().evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getDigiventsAppKey(), evt.getDigiventsClientKey());

						// The server query uses the key IdSession, while the local lookups use the
						// column IdSessione.
						findParams.put("IdSession", idSession);
						findParams.put("IdEvtUser", idEvtUser);

						res = WebApiGateway.get(getDigiventsContext(), authKey, "CheckIn/getLastMovement", findParams, new TypeToken<CarriedOutCheckIn>(){});
						
						// The server result is copied into the database, inserted or updated by
						// its Id, so it is available offline. A null result is passed to the
						// handler unchanged.
						if (res != null)
						{
							findParams.clear();
							findParams.put("Id", res.getId());
							
							CarriedOutCheckIn result = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
							if (result == null)
							{
								dbHelper.add(res);
							}
							else
							{
								dbHelper.update(res);
							}
						}
					}
					else
					{
						findParams.clear();
						findParams.put("IdSessione", idSession);
						findParams.put("IdEvtUser", idEvtUser);
						
						// Offline, the answer is the local record for the session and user, or
						// null if none exists.
						res = dbHelper.findFirst(CarriedOutCheckIn.class, findParams);
					}
					
					handler.notifySuccess(res);
				}
				catch (Exception e) 
				{
					handler.notifyError(e);
				}
				finally
				{
					handler.notifyComplete();
				}
			}
		}).start();
	}
	
	/**
	 * Sends queued check-ins when connected and returns the started thread, so the caller can wait
	 * for it. Without network the thread does nothing.
	 */
	@Override
	public Thread executeInBackground()
	{
		Thread execThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// se è disponibile la connettività di rete prova ad effettuare
				// tutte le spedizioni in sospeso relative ai check-in
				if (IoUtils.isNetworkConnected(getApplicationContext())) 
				{
					try
					{
						Evento evt = getApplicationData().evento();
						String authKey = WebApiGateway.getBasicAuthKey(evt.getDigiventsAppKey(), evt.getDigiventsClientKey());

						DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
						
						List<PendingCheckIn> pendingCheckInList = dbHelper.getAll(PendingCheckIn.class);
						
						// ordina per id crescente
						Collections.sort(pendingCheckInList, new Comparator<PendingCheckIn>()
						{
							@Override
							public int compare(PendingCheckIn item1, PendingCheckIn item2)
							{
								return (item1.getId() > item2.getId()) ? 1 : ((item1.getId() < item2.getId()) ? -1 : 0);
							}
						});
						
						for (PendingCheckIn item_ : pendingCheckInList)
						{
							try
							{
								// send pending movement to the server
								WebApiGateway.post(getDigiventsContext(), authKey, "CheckIn/setMovement", item_, new TypeToken<JsonElement>(){});
								
								// delete pending check-in
								dbHelper.delete(item_);
							}
							catch (Exception e_)
							{
								// A movement the server already has is dropped as delivered. Any
								// other failure keeps it queued for the next run while the loop
								// moves on to the next item.
								if (e_ instanceof WebApiError)
								{
									String message = ((WebApiError)e_).getErrorMessage();
									if ("movement already registered".equalsIgnoreCase(message))
									{
										dbHelper.delete(item_);
									}
								}
							}
						}
					}
					catch (Exception e) { e.printStackTrace(); }
				}
			}
		});
		execThread.start();
		
		return execThread;
	}

	@Override
	public void onDbUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		super.onDbUpgrade(database, oldVersion, newVersion);
		
		// Only upgrades whose target is exactly version 3 or 4 drop the CarriedOutCheckIn table;
		// other version changes leave it in place.
		if ((oldVersion < DatabaseHelper.DB_VERSION_3 && newVersion == DatabaseHelper.DB_VERSION_3) || (oldVersion < DatabaseHelper.DB_VERSION_4 && newVersion == DatabaseHelper.DB_VERSION_4))
		{
			try
			{
				DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
				
				if (dbHelper.tableExists(CarriedOutCheckIn.class, database))
					dbHelper.dropTable(CarriedOutCheckIn.class);
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}
}
