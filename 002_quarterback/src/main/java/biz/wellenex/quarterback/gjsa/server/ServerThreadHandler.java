/*
 * Declares what a per-client connection handler offers the server: its thread, socket and
 * connection number, its encryption and object-transfer mode, its state data map, and whether and
 * how it closes.
 */
package biz.wellenex.quarterback.gjsa.server;

import java.net.Socket;
import java.util.Map;

public interface ServerThreadHandler {

	public abstract boolean getRemovementLogging();

	public abstract Thread getBaseThread();

	public abstract Socket getSocket();

	public abstract int getConnNr();

	public abstract void close();

	public abstract boolean mayBeClosed();

	public abstract boolean isEncrypted();

	public abstract boolean isObjectTransferring();

	public abstract Map getData();

}
