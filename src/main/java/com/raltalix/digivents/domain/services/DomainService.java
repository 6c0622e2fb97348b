/*
 * Base for services that keep one model type both on a web export endpoint and in a local database
 * table. load and find choose between network and database and store the rows they download.
 * Subclasses adjust this by overriding getQueryParams, getCacheResultObject and sort. Every
 * instance registers with the DatabaseHelper on construction so it receives the create and upgrade
 * callbacks. The handler-based overloads run the blocking calls on a new thread.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.DatabaseHelper;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.gateways.ExportGateway;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DomainService<T> implements IDomainService, DatabaseHelper.EventHandler 
{
	private Context appContext;
	private Class<T> type;
	
	public DomainService(Class<T> type, Context appCtx)
	{
		// Only the application context is kept, and getDigiventsContext casts it to Digivents, so
		// any other application class fails that cast.
		appContext = appCtx.getApplicationContext();
		this.type = type;
		
		getDigiventsContext().getDbHelper().registerHandler(this);
	}
	
	protected final Context getApplicationContext()
	{
		return appContext;
	}
	
	protected final Digivents getDigiventsContext()
	{
		return (Digivents) getApplicationContext();
	}
	
	protected final ApplicationData_V2 getApplicationData()
	{
		return getDigiventsContext().getApplicationData();
	}
	
	/**
	 * Extra parameters sent with downloads; null by default.
	 */
	protected Map<String, Object> getQueryParams() throws Exception
	{
		return null;
	}
	
	/**
	 * Null by default, which makes load download on every online call instead of reusing the
	 * table.
	 */
	protected CacheControl getCacheResultObject() throws Exception 
	{
		return null;
	}
	
	public final List<T> load() throws Exception
	{				
		List<T> res;
		
		if(IoUtils.isNetworkConnected(getApplicationContext())) 
		{			
			DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
			CacheControl cacheControl = getCacheResultObject();
			
			// The table is reused only if it exists and the subclass's cache check says the server
			// has nothing newer. Otherwise the data is downloaded.
			if (dbHelper.tableExists(type, null) && cacheControl != null && cacheControl.isUseCache())
				res = loadFromDb(type);
			else 
			{
				res = downloadData();

				// svuota la tabella e salva i dati scaricati
				if (res != null && !res.isEmpty()) 
				{
					saveToDb(res, true);
					
					// After the new rows are stored, the server date held in cacheControl is
					// recorded, so the next check can reuse the table.
					if (cacheControl != null)
						getDigiventsContext().getDomainService(CacheControlService.class).aggiornaCache(cacheControl);
					
					sort(res);
				}
			}
		}
		else 
		{
			res = loadFromDb(type);
		}
		
		return res;
	}

	protected List<T> downloadData() throws Exception
	{
		String cookie = getDigiventsContext().getPrefHelper().authCookie();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Cookie", cookie);
		
		Map<String, Object> extraParams = getQueryParams();
		List<T> res = ExportGateway.export(getDigiventsContext(), type, headers, extraParams);
		return res;
	}
	
	protected void saveToDb(List<T> data, boolean emptyBeforeSave) throws Exception
	{
		DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
		if (emptyBeforeSave) 
		{
			dbHelper.deleteAll(type);
		}
		dbHelper.addAll(type, data);
	}
	
	protected List<T> loadFromDb(Class<T> type) throws Exception
	{
		List<T> res = getDigiventsContext().getDbHelper().getAll(type);
		sort(res);
		return res;
	}
	
	protected List<T> findInDb(Map<String, Object> findParams) throws Exception
	{
		DatabaseHelper dbHelper = getDigiventsContext().getDbHelper();
		List<T> res = dbHelper.find(type, findParams);
		sort(res);
		return res;
	}
	
	/**
	 * No ordering by default. Subclasses override this to order the results of load, loadFromDb
	 * and findInDb.
	 */
	protected void sort(List<T> data) { }
	
	/**
	 * Runs load on a new thread. The handler gets either notifySuccess or notifyError, then
	 * notifyComplete in every case.
	 */
	public final void load(final TaskCompleteHandler<List<T>> handler)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					List<T> res = load();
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
	 * Searches the database first and asks the server only when nothing matched and the network is
	 * up. Because findOnLine returns null on an empty answer or any error, the result can be null.
	 */
	public List<T> find(Map<String, Object> findParams) throws Exception
	{
		List<T> result = findInDb(findParams);
		
		if (IoUtils.isNetworkConnected(getApplicationContext()) && result.isEmpty())
			result = findOnLine(findParams);
		
		return result;
	}
	
	protected List<T> findOnLine(Map<String, Object> findParams)
	{
		try
		{
			String cookie = getDigiventsContext().getPrefHelper().authCookie();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Cookie", cookie);

			List<T> list = ExportGateway.export(getDigiventsContext(), type, headers, findParams);
			
			if (!list.isEmpty())
			{
				// Found rows are appended without emptying the table, so the other cached rows
				// stay.
				saveToDb(list, false);
				return list;
			}
			else
				return null;
		}
		catch (Exception e) { return null; }
	}

	public final void find(final Map<String, Object> findParams, final TaskCompleteHandler<List<T>> handler)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					List<T> res = find(findParams);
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
	
	public final void findById(final long id, final TaskCompleteHandler<T> handler)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					Map<String, Object> findParams = new HashMap<String, Object>();
					findParams.put("Id", id);
					
					List<T> res = find(findParams);
					
					// Only the first match is passed on. No match, or null from find, gives
					// notifySuccess with null.
					if (res != null && !res.isEmpty())
						handler.notifySuccess(res.get(0));
					else
						handler.notifySuccess(null);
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

	@Override
	public void onDbCreate() { }

	@Override
	public void onDbUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
}
