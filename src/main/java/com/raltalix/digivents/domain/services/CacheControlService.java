/*
 * Decides, per content section, whether locally cached data can be reused by comparing the
 * last-update date kept in the application data with the date the server reports. The public
 * isCache…Ok methods each delegate to isCacheOk with one or more sections. Callers that then
 * download fresh data pass the resulting CacheControl objects to aggiornaCache, which records the
 * server date so the next check matches. Offline, every section is reported as reusable.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.CacheControl;
import com.raltalix.digivents.domain.models.CacheControl.Sezione;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CacheControlService extends DomainService<CacheControl> 
{
	private Map<Sezione, Date> cache;
	
	public CacheControlService(Context appContext) 
	{
		super(CacheControl.class, appContext);
	}

	public CacheControl isCacheSplashScreenOk() throws Exception
	{
		return isCacheOk(Sezione.SplashScreen)[0];
	}
	
	public CacheControl isCacheSfondoOk() throws Exception
	{
		return isCacheOk(Sezione.Sfondo)[0];
	}
	
	public CacheControl isCacheHeaderOk() throws Exception
	{
		return isCacheOk(Sezione.Header)[0];
	}
	
	public CacheControl isCacheTastiOk() throws Exception
	{
		return isCacheOk(Sezione.Tasti)[0];
	}
	
	public CacheControl isCacheParametriOk() throws Exception
	{
		return isCacheOk(Sezione.Parametri)[0];
	}
	
	public CacheControl isCacheContenutiOk() throws Exception
	{
		return isCacheOk(Sezione.Contenuti)[0];
	}
	
	public CacheControl[] isCacheEventoOk() throws Exception
	{
		return isCacheOk(Sezione.SplashScreen, Sezione.Sfondo, Sezione.Header, Sezione.Font, Sezione.Font);
	}
	
	public CacheControl isCacheRepositoryOk() throws Exception
	{
		return isCacheOk(Sezione.Repository)[0];
	}
	
	public CacheControl isCacheAgendaOk() throws Exception
	{
		return isCacheOk(Sezione.Agenda)[0];
	}
	
	public CacheControl isCacheSessioniCheckinOk() throws Exception
	{
		return isCacheOk(Sezione.SessioniCheckin)[0];
	}
	
	public CacheControl isCacheBeaconOk() throws Exception
	{
		return isCacheOk(Sezione.Beacon)[0];
	}
	
	public CacheControl isCacheEvtUserChatOk() throws Exception
	{
		return isCacheOk(Sezione.EvtUserChat)[0];
	}
	
	public CacheControl isCacheGalleryOk() throws Exception
	{
		return isCacheOk(Sezione.Gallery)[0];
	}
	
	public CacheControl isCacheEvtUserProfileOk() throws Exception
	{
		return isCacheOk(Sezione.EvtUserProfile)[0];
	}
	
	/**
	 * Returns one CacheControl per requested section, in the same order, so single-section callers
	 * can take index 0.
	 */
	private CacheControl[] isCacheOk(Sezione... sezioni) throws Exception
	{
		ArrayList<CacheControl> result = new ArrayList<CacheControl>();
		
		// Without network no comparison is possible, so every section is marked reusable with a
		// null date. A null date means aggiornaCache will never store it.
		if(!IoUtils.isNetworkConnected(getApplicationContext())) 
		{
			for (Sezione sezione : sezioni) 
			{
				result.add(new CacheControl(true, null, sezione));
			}
			
			return result.toArray(new CacheControl[result.size()]);
		}
		
		// Reads the server's per-section dates for the current event once, then compares each
		// section against that map.
		Map<Sezione, Date> cacheNow = ContentDownloader.readCache(getApplicationContext(), false, getDigiventsContext().getApplicationData().ID_EVENTO());
		
		for (Sezione sezione : sezioni) 
		{
			try
			{
			Date local = getDigiventsContext().getApplicationData().getCacheControl().get(sezione);
			Date remote = cacheNow.get(sezione);
			// Dates within one second count as equal. Local 10:00:00.200 and remote 10:00:00.900
			// differ by 700 ms, so the cache is used; dates 1500 ms apart are not.
			boolean z = Math.abs(local.getTime() - remote.getTime()) < 1000;
			result.add(new CacheControl(z, cacheNow.get(sezione), sezione));
			}
			catch (Throwable e) {
				result.add(new CacheControl(false, new Date(0), sezione));
			}
		}
		return result.toArray(new CacheControl[result.size()]);
	}

	/**
	 * True only if every section in Sezione reports its cache usable. Offline this is always true,
	 * because isCacheOk marks all sections reusable.
	 */
	public boolean isUpToDate() throws Exception
	{
		CacheControl[] caches = isCacheOk(Sezione.values());
		
		boolean res = true;
		
		for (CacheControl cr : caches) 
		{
			if (res && cr.isUseCache())
				res = true;
			else
				res = false;
		}
		
		return res;
	}

	
	/**
	 * Stores the server date only for sections that were stale and carry a date. Offline results
	 * and sections already in sync leave the stored map unchanged.
	 */
	public void aggiornaCache(CacheControl[] cacheControls)
	{
		for (CacheControl cacheControl : cacheControls) 
		{
			if (cacheControl.isUseCache() == false && cacheControl.getUltimoAggiornamento() != null)
			{
				getDigiventsContext().getApplicationData().getCacheControl().put(cacheControl.getSezione(), cacheControl.getUltimoAggiornamento());
			}
		}
	}
	
	public void aggiornaCache(CacheControl cacheControl)
	{
		if (cacheControl.isUseCache() == false && cacheControl.getUltimoAggiornamento() != null)
		{
			getDigiventsContext().getApplicationData().getCacheControl().put(cacheControl.getSezione(), cacheControl.getUltimoAggiornamento());
		}
	}
}
