package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.util.ConsoleWrapper;
import biz.wellenex.quarterback.util.Logger;
import biz.wellenex.quarterback.util.LoggingReceiver;
import biz.wellenex.quarterback.util.LoggingReceiverUpdater;
import biz.wellenex.quarterback.util.LoggingReceiverUpdaterFactory;
import biz.wellenex.quarterback.util.ThreadInterface;
import biz.wellenex.quarterback.util.UpdateableLogger;

import java.io.IOException;
import java.util.Random;

/** Demonstration of the class UpdateableLogger. */

public class UpdateableLoggerDemo
{
public UpdateableLoggerDemo ()
{
}

public static final int RECEIVERCOUNT = 10 ;
/**
 * Returns a value from min to max inclusive. max must exceed min; equal bounds divide by zero.
 * Example (500, 1000): the divisor is 2147483647 / 500 = 4294967, and nextInt() / 4294967 lies in
 * -500..500. Its absolute value is 0..500, giving 500..1000.
 */
public static final int getRandomNumber (int min, int max)
{
    return (min + Math.abs (rndgen.nextInt () / (Integer.MAX_VALUE / (max - min))))  ;
}

public void runDemonstration ()
{
try
{
    cw = new ConsoleWrapper () ;
    ul = new UpdateableLogger (new ExampleUpdaterFactory ()) ;

    // create some receivers and add them to the set of receivers

    SimpleReceiver [] sr = new SimpleReceiver [RECEIVERCOUNT] ;
    for (int i = 0 ; i < RECEIVERCOUNT ; i++)
    {
        sr [i] = new SimpleReceiver (i + "") ;
        sr [i].start () ;

        ul.addReceiver (sr [i]) ;
    }

    // make it continuously write log-data into the UpdateableLogger

    new BackgroundLogDataCreator ().start () ;

    // output thread

    new OutputThread (sr).start () ;

    // loop for receiving input:
    //     (q)uit
    //     (u)pdate receiver 'num'

    String s ;
    int nr ;
    for (;;)
    {
        s = cw.readInput ("") ;
        // Lower-casing makes "U3" work like "u3".
        s = s.toLowerCase () ;

        // "u3" gives nr 3 and command "u". A bare "u" gives nr 0. "ux" fails to parse, so nr is -1
        // and s stays "ux", which matches no command.
        if (s.length () > 1)
        {
            try
            {
            nr = Integer.parseInt (s.substring (1)) ;
            s = s.substring (0, 1) ;
            }
            catch (NumberFormatException nfe)
            {
                nr = -1 ;
            }
        }
        else
        { nr = 0 ; }

        if (s.equals ("q"))
        {
            // An exit is needed because the logger, receiver and output threads loop forever.
            System.exit (0) ;
        }
        else

        if (s.equals ("u"))
        {
            // The range check keeps nr a valid index into sr.
            if (nr >= 0 && nr < RECEIVERCOUNT)
            {
                ul.updateReceiver (sr [nr]) ;
            }
        }
    }
}
catch (Throwable t)
{
    t.printStackTrace () ;
}

}

public static void main (String [] args)
{
    UpdateableLoggerDemo uld = new UpdateableLoggerDemo () ;
    uld.runDemonstration () ;
}

// ----------------------------------------------------------------------------
// member variables
// ----------------------------------------------------------------------------

// keyboard input and output for fast display
public ConsoleWrapper cw ;

// UpdateableLogger being furnished by a background thread and updated

public UpdateableLogger ul ;

// pseudo random number generator

public static final Random rndgen = new Random () ;


// ============================================================================
// support classes
// ============================================================================

// This Thread is used for furnishing the UpdateableLogger which keeps data
// intended for updating a LoggingReceiver.

private class BackgroundLogDataCreator
extends Thread
{
	/**
	 * Logs "B0", "B1", … with a random pause of 500 to 1000 ms between entries.
	 */
	private int count = 0 ;

	public BackgroundLogDataCreator ()
	{
		setPriority (2) ;
	}


	public void run ()
	{
		for (;;)
		{
			String s = "B" + count ++ ;
			ul.logObject (s) ;

			synchronized (this)
			{
				try
				{
					// The timed wait on its own monitor serves as a pause.
					wait (getRandomNumber (500, 1000)) ;
				}
				catch (InterruptedException ire)
				{ }
			}
		}
	}
}

// mock ups of a LoggingReceiverUpdaterFactory and LoggingReceiverUpdater

private class ExampleUpdaterFactory
implements LoggingReceiverUpdaterFactory
{
	public LoggingReceiverUpdater getLoggingReceiverUpdater (UpdateableLogger ul,
																	LoggingReceiver lr)
	{
		return new ExampleUpdater (ul, lr) ;
	}

	// this Thread gets and sends the data it retrieves from a
	// UpdateableLogger to a specified LoggingReceiver
	// It sends a small set of data including the String "U" in each call of the
	// LoggingReceiver's handleLogObject(source, Object) method.

	private class ExampleUpdater
	extends LoggingReceiverUpdater
	{
		public ExampleUpdater (UpdateableLogger ul, LoggingReceiver lr)
		{
			super (ul, lr) ;
		}

		/**
		 * Sends between 20 and 99 items such as "U5/37", each after 50 to 300 ms. Both stop flags
		 * are checked before every item, so a stop takes effect before the next send.
		 */
		public void runUpdate ()
		{
			// set the number of items to be sent
			int updateitemcount = getRandomNumber (20, 99) ;
			for (int i = 0 ; i < updateitemcount ; i ++)
			{
				if (shouldbestopped)
				{
					break ;
				}
				if (stopupdate)
				{
					break ;
				}

				synchronized (this)
				{
					try
					{
						wait (getRandomNumber (50, 300)) ;
					}
					catch (InterruptedException ire)
					{ }
				}

				String s = "U" + (i + 1) + "/" + updateitemcount ;
				sendToReceiver (s) ;
			}
		}
	}
}

// Simple implementation of a LoggingReceiver.
// It keeps it's internal data in a local formatted String.

private class SimpleReceiver
extends Thread
implements LoggingReceiver
{

	private ThreadInterface ti ;
	private String lastfinishedmessage ;

	/**
	 * The name argument is not used. Priority 9 lets receivers keep up with the incoming data.
	 */
	public SimpleReceiver (String name)
	{
		super () ;
		setPriority (9) ;
		ti = new ThreadInterface () ;
		lastfinishedmessage = "" ;
	}


	public String getLastFinishedMessage ()
	{
		return lastfinishedmessage ;
	}



	/**
	 * Only queues the object, so the caller is not held up by the 200 ms processing. If the queue
	 * throws IOException, the object is dropped.
	 */
	public void handleLogObject (Logger src, Object o)
	{
		try
		{
			ti.produce (o) ;
		}
		catch (IOException ioe)
		{ }
	}

	public void run ()
	{
		for (;;)
		{
			Object o ;
			try
			{
				// IOException from consume() ends this receiver's thread.
				o = ti.consume () ;
			}
			catch (IOException ioe)
			{
				// escape from loop and stop
				break ;
			}

			// up to 200 millisecs for processing a Message
			synchronized (this)
			{
				try
				{
					wait (200) ;
				}
				catch (InterruptedException ire)
				{ }
			}

			// Set only after the processing pause, so the display shows finished messages only.
			lastfinishedmessage = o.toString () ;
		}
	}
}

// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------
// ----------------------------------------------------------------------------

// This thread outputs the last messages retrieved and processed by the
// SimpleReceivers which got updated with information stored in the
// UpdateableLogger.

private class OutputThread
extends Thread
{
	private SimpleReceiver [] sr ;

	public OutputThread (SimpleReceiver [] srx)
	{
		super () ;
		sr = srx ;
	}

	public void run ()
	{
		for (;;)
		{

			for (int i = 0 ; i < sr.length ; i ++)
			{
				final String s = sr [i].getLastFinishedMessage () ;
				// Right-aligns each message in 8 columns; "B12" gets five leading spaces. Longer
				// messages are printed unpadded.
				for (int j = s.length () ; j < 8 ; j ++)
				{
					System.out.print (" ") ;
				}

				System.out.print (s) ;

				// separator between receivers, prompt after the last one
				System.out.print (i < sr.length - 1 ?
																"/" : "  >") ;
			}
			System.out.flush () ;

			synchronized (this)
			{
				try
				{
					wait (100) ;
				}
				catch (InterruptedException ire)
				{ }
			}

			// The carriage return moves to the start of the line, so the next pass every 100 ms
			// overwrites this one.
			System.out.print ("\r") ;
		}
	}
}
}
