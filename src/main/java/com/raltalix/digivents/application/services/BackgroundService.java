package com.raltalix.digivents.application.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.services.IDomainService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bound service running a daemon loop that polls every domain service implementing
 * IBackgroundServiceTask.
 */
public class BackgroundService extends Service {
	
	/**
	 * A task returns its started thread, or null when it has nothing to do; a thread not yet
	 * started is not waited for.
	 */
	public static interface IBackgroundServiceTask {
		/**
		 * return the inner thread of the task
		 */
		Thread executeInBackground();
	}
	
	public static class Watcher {
		private BackgroundService backgroundService;
		private boolean bound = false;

		/**
		 * start the watching of background threads in services
		 */
		public void startWatch(Context context){
			Context appContext = context.getApplicationContext();
			Intent intent = new Intent(appContext, BackgroundService.class);
			// BIND_AUTO_CREATE creates the service if needed; the loop starts once
			// onServiceConnected runs.
			appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
		
		/**
		 * stop the watching of background threads in services
		 */
		public void stopWatch(Context context){
			// Before the connection arrives, backgroundService is null and only the binding is released.
			// The service is unbound whenever it was bound.
			if (backgroundService!=null){
				backgroundService.stopWatch();
			}
			if (bound){
				bound = false;
				Context appContext = context.getApplicationContext();
				appContext.unbindService(serviceConnection);
			}
		}
		
		private ServiceConnection serviceConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder) service;
                backgroundService = binder.getService();
                backgroundService.startWhatch();
			}
		};
	}
	
	private final IBinder binder = new  LocalBinder(); 
	
	private boolean serviceRunning = false;
	private final Object locker = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * start a thread calling watch() method
	 */
	public void startWhatch(){
		// The flag is set before the thread starts, so stopWatch called right after
		// startWhatch sees true.
		setServiceRunning(true);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				watch();
			}
		});
		t.setDaemon(true);
		t.start();
	}

	
	
	/**
	 * loop calling each executeInBackground() every 30 seconds;
	 * if tasks need more time to execute, the next round starts after the previous one is finished
	 */
	private void watch(){
		// Period of 30 s, counted from the start of a round. If tasks take 12 s, the loop sleeps
		// 18 s; if they take 40 s, the next round starts at once.
		long threshould = 30 * 1000;
		while (isServiceRunning()){
			// select IBackgroundServiceTask instances
			long tick = System.currentTimeMillis();
			Collection<IDomainService> domainServiceList = ((Digivents) getApplicationContext()).getDomainServiceList();
			List<Thread> taskList = new ArrayList<>();
			for (IDomainService ds : domainServiceList) {
				if (ds instanceof IBackgroundServiceTask){
					Thread t = ((IBackgroundServiceTask)ds).executeInBackground();
					if (t!=null){
						taskList.add(t);
					}
				}
			}
			// wait until every task has completed
			Thread[] availableTasks = new Thread[taskList.size()];
			Thread[] tasks = taskList.toArray(availableTasks);
			boolean wait = true;
			// Polls every 100 ms until all task threads have ended; interrupts are ignored.
			while (wait){
				wait = false;
				for (Thread t : tasks) {
					if (t.isAlive()){
						wait = true;
						break;
					}
				}
				if (wait){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			// wait until threshold
			tick = System.currentTimeMillis() - tick;
			if (tick<threshould){
				try {
					Thread.sleep(threshould-tick);
				} catch (InterruptedException e) {
				}
			}
			// stop service loop
			if (!isServiceRunning()){
				return;
			}
		}
	}

	/**
	 * stop service loop; returns true if it was running
	 */
	public boolean stopWatch(){
		boolean stopped = false;
		if (isServiceRunning()){
			setServiceRunning(false);
			stopped = true;
		}
		return stopped;
	}
	
	private void setServiceRunning(boolean value){
		// The flag is shared between the watch thread and the callers of stopWatch, so every
		// access goes through the lock.
		synchronized(locker){
			serviceRunning = value;
		}
	}
	
	private boolean isServiceRunning(){
		synchronized (locker) {
			return serviceRunning;
		}
	}
		
    private class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }
}
