/*
 * Thread subclass whose constructor takes the server, a client socket, a priority, a Vulture and
 * two flags.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.net.Socket;

public class NewConnectionHandler
    extends Thread
{
    public NewConnectionHandler
        (GJSAServer mserv,
         Socket clientsocket,
         int priority,
         Vulture v,
         boolean objx,
         boolean encx)
    {
    }
}
