/*
 * Runs a background thread that closes timed-out server connections and then runs registered extra
 * cleanup tasks. Each pass first waits up to 15 seconds on the Vulture's own monitor. It then
 * copies the timed-out ServerThreadBase entries out of the server's map while holding the map's
 * lock, and closes them after releasing it. Last, it runs every registered Runnable on this thread
 * while holding the lock on extvuls.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.util.Logger;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

final public class Vulture extends Thread {

    private GJSAServer server;

    private biz.wellenex.quarterback.util.Logger mess;

    private Vector extvuls;

    /**
	 * Starts a vulture-thread servicing the given server. Every 15 seconds it
	 * runs a loop on the server thread base map and closes the timed out
	 * connections. Afterwards it runs all registered external vultures.
	 */
    public Vulture(GJSAServer s) {
        super("Server Vulture");
        server = s;
        mess = server.getLogger("MESS");
        extvuls = new Vector();
        // With the standard Thread.MAX_PRIORITY of 10 this gives priority 7.
        setPriority(Thread.MAX_PRIORITY - 3);
        // The thread starts inside the constructor, after every field it reads in run() has been
        // assigned.
        start();
    }

    public void addExternalVulture(Runnable r) {
        synchronized (extvuls) {
            extvuls.add(r);
        }
    }

    public void removeExternalVulture(Runnable r) {
        synchronized (extvuls) {
            extvuls.removeElement(r);
        }
    }

    public void run() {
        while (true) {
            synchronized (this) {
                try {
                    // A notify on this Vulture ends the wait early; an interrupt is swallowed, so
                    // the loop never ends on its own.
                    wait(15000);
                } catch (InterruptedException e) {
                    ;
                }
            }
            List tobeclosed = new LinkedList();
            final Map m = server.getServerThreadBaseMap();
            final long now = System.currentTimeMillis();
            synchronized (m) {
                final Iterator it = m.values().iterator();
                while (it.hasNext()) {
                    ServerThreadBase stb = (ServerThreadBase) it.next();
                    // Only collected here, so stb.close() below never runs while this thread holds
                    // the map's lock.
                    if (stb.isTimedOut(now)) tobeclosed.add(stb);
                }
            }
            final Iterator it = tobeclosed.iterator();
            while (it.hasNext()) {
                ServerThreadBase stb = (ServerThreadBase) it.next();
                mess.logObject(new StringBuffer("VUL - removing ").append(stb.getConnectionID()).append(" (").append(stb.getClientHostDescription()).append(")").toString());
                stb.close();
            }
            // addExternalVulture and removeExternalVulture block until every Runnable has run, and
            // an exception thrown by one is not caught in this loop.
            synchronized (extvuls) {
                final Enumeration enu = extvuls.elements();
                while (enu.hasMoreElements()) {
                    Runnable r = (Runnable) enu.nextElement();
                    r.run();
                }
            }
        }
    }
}
