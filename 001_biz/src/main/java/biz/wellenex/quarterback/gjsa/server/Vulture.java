/*
 * Housekeeping thread that starts itself from its constructor. Every 15 seconds, or earlier when
 * notified, it gathers the server's timed-out ServerThreadBase objects, closes them, and then runs
 * each registered external Runnable.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class Vulture
 extends Thread
{
	private GJSAServer server;
	private Logger mess;

	private List extvuls;

	public Vulture(final GJSAServer s)
	{
		super("Server Vulture");

		server = s;

		mess = server.getLogger("MESS");
		extvuls = new ArrayList();
		setPriority(7);

		start();
	}

	public void addExternalVulture(final Runnable r)
	{
		synchronized(extvuls)
		{
			extvuls.add(r);
		}
	}

	public void removeExternalVulture(final Runnable r)
	{
		synchronized(extvuls)
		{
			extvuls.remove(r);
		}
	}

	public void run()
	{
		ServerThreadBase stb;

		while(true)
		{
			synchronized(this)
			{
				try
				{
					wait(15000);
				}
				catch(final InterruptedException e)
				{
				}
			}

			// Timed-out entries are only gathered while the map is locked and are closed after the
			// lock is released, so no close runs during the iteration.
			final List tobeclosed = new LinkedList();
			final Map m = server.getServerThreadBaseMap();

			final long now = System.currentTimeMillis();

			synchronized(m)
			{
				for(final Iterator it = m.values().iterator(); it.hasNext();)
				{
					stb = (ServerThreadBase) it.next();

					if(stb.isTimedOut(now))
						tobeclosed.add(stb);
				}
			}

			for(final Iterator it = tobeclosed.iterator(); it.hasNext();)
			{
				stb = (ServerThreadBase) it.next();

				mess.logObject("VUL - removing " + stb.getConnectionID() + " ("
				 + stb.getClientHostDescription() + ")");
				stb.close();
			}

			// External tasks run on this thread under the list lock, so addExternalVulture and
			// removeExternalVulture wait until they finish.
			synchronized(extvuls)
			{
				for(final Iterator it = extvuls.iterator(); it.hasNext();)
				{
					final Runnable r = (Runnable) it.next();
					r.run();
				}
			}
		}
	}
}
