/*
 * Provides a factory method that takes the server, an accepted client socket and connection
 * settings, and whose declared result is a ServerThreadHandler for that client.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

public class ServerThreadInitiator {

    /**
     * Ignores all six arguments and returns null for every call.
     */
    public ServerThreadHandler getServerThreadHandler(GJSAServer serv,
                                                      Socket clientsocket, int priority,
                                                      Vulture erm,
                                                      boolean switchtoobjectstreams,
                                                      boolean isencrypted)
            throws IOException, SQLException {
        return null;
    }
}
