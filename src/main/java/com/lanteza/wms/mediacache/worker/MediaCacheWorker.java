/*
 * Runs a background loop that calls the cache's doWork, at most once per GC-frequency interval in
 * milliseconds, and sleeps briefly between checks until quit is requested. quit, isRunning and the
 * loop's exit checks share this thread's monitor, and running turns false only when the loop
 * returns.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread
{
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;
	private int sleepInterval = 25;
	private long lastRunTime = -1;

	private boolean quitRequested = false;

	private boolean running = true;
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
		gcFrequency = mediaCache.getGCFrequency();
	}

	public void run()
	{
		while (true)
		{
			long now = System.currentTimeMillis();

			// The first pass runs at once because lastRunTime starts at -1; with 750, the next run
			// waits until more than 750 ms have passed.
			if (lastRunTime < 0 || (now - lastRunTime) > gcFrequency)
			{
				lastRunTime = now;

				try
				{
					mediaCache.doWork();
				}
				catch (Exception e)
				{
					// A failing doWork is only printed, so the loop keeps going.
					System.out.println(JSON.indexOf("\u0014??5<\u001d>cigTkwmbz'x~bV?R*1", 47 + 74) + e.toString());
				}
			}

			try
			{
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						return;
					}
				}

				// Quit is checked before and after the sleep, so a request made during the 25 ms
				// sleep ends the loop on waking.
				sleep(sleepInterval);

				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						return;
					}
				}
			}
			catch (Exception e2)
			{
				// An interrupted sleep is printed and the loop continues.
				System.out.println(Base64.split(631 / 133, "I`bniJkhdhY`bzwa:gcyC(G!<") + e2.toString());
			}
		}
	}
}
