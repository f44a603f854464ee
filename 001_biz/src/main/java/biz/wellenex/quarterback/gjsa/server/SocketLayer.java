/*
 * Each accepted client connection is served by one thread. On start it records the client's host
 * name and dotted IP and wraps the socket streams for the connection encoding: 10 uses Java object
 * streams, 20 uses ISO-8859-15 text lines and 30 uses UTF-8 text lines. It then reads a first
 * envelope under a short timeout. That envelope is either answered once by the server, or handed
 * to a new ServerThreadBase, which then uses readFromSocket and writeToSocket for later traffic.
 * The internalsocketclosing flag decides whether run's finally block or closeSocket closes the
 * socket.
 */
package biz.wellenex.quarterback.gjsa.server;

import biz.wellenex.quarterback.gjsa.ConnectionEncoding;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.ServerEnvelope;
import biz.wellenex.quarterback.gjsa.ServerEnvelopeInputStream;
import biz.wellenex.quarterback.gjsa.ServerReply;
import biz.wellenex.quarterback.gjsa.ServerRequest;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

public class SocketLayer
 extends Thread
{
	/**
	 * Milliseconds the first read may block before a SocketTimeoutException ends the connection.
	 */
	public static final int INITIALTIMEOUT = 10000;

	public GJSAServer myserv;
	private Socket socket;
	private boolean encrypted;
	private int connectionencoding;
	private BufferedReader socketreader;
	private BufferedWriter socketwriter;
	private ObjectInputStream socketinputstream;
	private ObjectOutputStream socketoutputstream;
	private Logger mess;
	private String clienthostname;
	private String clienthostip;
	private InetAddress remoteaddress;
	/**
	 * Starts true, so run's finally closes the socket unless setInternalSocketClosing(false) was
	 * called; closeSocket acts only while it is false.
	 */
	private boolean internalsocketclosing = true;

	public SocketLayer(final GJSAServer gx, final Socket sx, final boolean ex,
	 final int codex)
	{
		super();
		myserv = gx;
		socket = sx;
		encrypted = ex;
		connectionencoding = codex;
		mess = myserv.getLogger("MESS");
	}

	/**
	 * Requires run to have created the streams for the current encoding. Reads until a non-null
	 * object or non-empty line arrives, touching stb's timestamp on every read, empty ones
	 * included.
	 */
	public ServerEnvelope readFromSocket(final ServerThreadBase stb)
	 throws IOException, ClassNotFoundException
	{
		ServerEnvelope retval = null;

		if(connectionencoding == 10)
		{
			Object o = null;

			while(o == null)
			{
				o = socketinputstream.readObject();
				if(stb != null)
					stb.updateInteractionTimestamp();
			}

			retval = (ServerEnvelope) o;
		}
		else
		{
			String line = "";

			// Das kann auch heißen: "solange bis es dicke kracht":
			while(line.length() == 0)
			{
				line = socketreader.readLine();
				if(stb != null)
					stb.updateInteractionTimestamp();
				// readLine returns null at end of stream, which would otherwise loop forever on an
				// empty line.
				if(line == null)
					throw new IOException("null line read");
			}

			retval = Str2ObjParser.createRequestEnvelope(line);
		}

		// remoteaddress is set at the start of run, so every envelope read here carries the
		// client's address.
		retval.setSource(remoteaddress);

		return retval;
	}

	public ServerEnvelope readFromSocket() throws IOException,
	 ClassNotFoundException
	{
		return readFromSocket(null);
	}

	public void writeToSocket(final ServerEnvelope se) throws IOException
	{
		if(connectionencoding == 10)
		{
			socketoutputstream.writeObject(se);
			// Clears the stream's table of already written objects, so an envelope sent again
			// after changes is serialized anew rather than as a back-reference.
			socketoutputstream.reset();
		}
		else
		{
			// One envelope per line; the newline lets the peer's readLine finish, and flush pushes
			// it out immediately.
			socketwriter.write(Obj2StrParser.parseReply(se, true));
			socketwriter.newLine();
			socketwriter.flush();
		}

		// Absender der Envelope über den Versand informieren
		se.informSender();
	}

	public void setSoTimeout(final int millis) throws SocketException
	{
		socket.setSoTimeout(millis);
	}

	public boolean clientMatchesPattern(final String pattern)
	{
		return clienthostname.endsWith(pattern)
		 || clienthostip.startsWith(pattern);
	}

	public InetAddress getClientInetAddr()
	{
		return remoteaddress;
	}

	public String getClientHostName()
	{
		return clienthostname;
	}

	public String getClientHostIP()
	{
		return clienthostip;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setInternalSocketClosing(final boolean b)
	{
		internalsocketclosing = b;
	}

	public boolean isInternalSocketClosing()
	{
		return internalsocketclosing;
	}

	/**
	 * Closes only when run will not close the socket itself; close errors are ignored.
	 */
	public void closeSocket()
	{
		if(!internalsocketclosing)
			try
			{
				socket.close();
			}
			catch(final IOException ioe)
			{
			}
	}

	public void run()
	{
		remoteaddress = socket.getInetAddress();
		clienthostname = remoteaddress.getHostName();
		final byte[] rawip = remoteaddress.getAddress();
		final StringBuffer sb = new StringBuffer();

		// Masking with 0xff turns signed bytes into 0..255, e.g. -64 becomes 192; a dot follows
		// every byte but the last.
		for(int i = 0; i < rawip.length; i++)
			sb.append((rawip[i] & 0xff)
			 + ((i < (rawip.length - 1)) ? "." : ""));

		clienthostip = sb.toString();

		final String clientdesc = clienthostname + " (" + clienthostip + ")";

		try
		{
			try
			{
				switch(connectionencoding)
				{
				case 10:
					{
						socketinputstream =
						 new ServerEnvelopeInputStream(socket.getInputStream());
						socketoutputstream =
						 new ObjectOutputStream(socket.getOutputStream());
						break;
					}

				case 20:
					{
						socketreader =
						 new BufferedReader(new InputStreamReader(socket
						  .getInputStream(), "ISO-8859-15"));
						socketwriter =
						 new BufferedWriter(new OutputStreamWriter(socket
						  .getOutputStream(), "ISO-8859-15"));
						break;
					}

				case 30:
					{
						socketreader =
						 new BufferedReader(new InputStreamReader(socket
						  .getInputStream(), "UTF-8"));
						socketwriter =
						 new BufferedWriter(new OutputStreamWriter(socket
						  .getOutputStream(), "UTF-8"));
						break;
					}
				}

			}
			catch(final IOException ioe)
			{
				// Failing to build the wrappers skips all request handling; finally still closes
				// the socket since the flag is still true.
				mess
				 .logObject("SLY - Creating socket wrapper in "
				  + ConnectionEncoding.instance
				   .numericToSymbol(connectionencoding) + " mode for "
				  + clientdesc + " gave " + ioe.toString());
				throw new InternalHandlingException();
			}

			try
			{
				// Beim allerersten Senden darf es nicht so lange dauern:
				setSoTimeout(INITIALTIMEOUT);

				ServerEnvelope se = readFromSocket();

				// A positive target is answered in a single exchange by the server, without
				// creating a ServerThreadBase.
				if(se.getTarget() > 0)
				{
					se = myserv.handleCLEnvelope(se, encrypted,
					 connectionencoding);
					writeToSocket(se);
				}
				else
				{
					final List queries = se.getRequests();

					// An empty request list fails this test and falls through to the
					// connection-bound path.
					if((queries.size() > 0)
					 && (((ServerRequest) queries.get(0)).getCommand() == 72))
					{
						if(myserv.isCLSupported())
						{
							final ServerThreadBase stb =
							 new ServerThreadBase(myserv, connectionencoding,
							  encrypted, remoteaddress, true, myserv.getInteger("CONNECTIONLESSNONAUTHTIMEOUT") * 1000,
							  myserv.getInteger("CONNECTIONLESSAUTHTIMEOUT") * 1000);
							myserv.registerThreadBase(stb);
							se = stb.reply(se);
							// The replies stay and the requests are dropped, so the envelope
							// written back carries only answers.
							se.removeRequests();
						}
						else
						{
							se.removeRequests();
							// Reply code 70 carries a message key rather than text.
							se.addReply(new ServerReply(70,
							 "error.connectionlessdisabled"));
						}

						writeToSocket(se);
					}
					else
					{
						final ServerThreadBase stb =
						 new ServerThreadBase(myserv, connectionencoding,
						  encrypted, remoteaddress, false, myserv.getInteger("CONNECTIONBOUNDNONAUTHTIMEOUT") * 1000,
						  myserv.getInteger("CONNECTIONBOUNDAUTHTIMEOUT") * 1000);
						myserv.registerThreadBase(stb);
						setName("ServerThreadBase-" + stb.getConnectionNr());
						// From here the thread base drives the connection through this layer; when
						// it returns, finally closes the socket if the flag is still true.
						stb.loopSynchronous(this, se);
					}
				}
			}
			catch(final SocketException sex)
			{
				mess.logObject("SLY - " + clientdesc + " gave " + sex);
				internalsocketclosing = true;
			}
			catch(final SocketTimeoutException stex)
			{
				mess
				 .logObject("SLY - "
				  + clientdesc
				  + " did not give a first query in time. Closing connection");
				internalsocketclosing = true;
			}
			catch(final IOException ioex)
			{
				mess.logObject("SLY - " + clientdesc + " gave " + ioex);
				internalsocketclosing = true;
			}
			catch(final ClassNotFoundException cnfe)
			{
				mess.logObject("SLY - " + clientdesc + " gave " + cnfe);
				internalsocketclosing = true;
			}
		}
		catch(final InternalHandlingException ihe)
		{
			// Socket wird im finally geschlossen
		}
		finally
		{
			if(internalsocketclosing)
				try
				{
					socket.close();
				}
				catch(final IOException ioe)
				{
				}
		}
	}

	/**
	 * Used only to jump from the stream setup to the outer catch.
	 */
	private class InternalHandlingException
	 extends Exception
	{
		public InternalHandlingException()
		{
		}
	}
}
