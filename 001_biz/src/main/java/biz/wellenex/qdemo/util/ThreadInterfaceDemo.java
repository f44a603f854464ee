/*
 * A producer thread reads lines from standard input and hands each one to a shared
 * ThreadInterface. A consumer thread takes them out one at a time and spends half a second on
 * each, so lines typed quickly wait in the ThreadInterface. At end of input the producer closes
 * the ThreadInterface. The consumer leaves its loop when consume throws IOException.
 */
package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.util.ThreadInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Demonstrates ThreadInterface. Lets the user produce objects at any time and
  * lets a consumer deal with them, possibly not in time. */

public class ThreadInterfaceDemo
{
public static void main (String [] args)
{
    final ThreadInterface ti = new ThreadInterface () ;
    Thread producer = new Thread (new Runnable ()
    {
    public void run ()
    {
        BufferedReader linereader
            = new BufferedReader (
                        new InputStreamReader (System.in)) ;

        // The loop ends only when readLine returns null at end of input; an IOException is printed
        // and reading goes on.
        for (;;)
        {
            System.out.print ("> ") ;
            try
            {
                String line = linereader.readLine () ;
                if (line != null)
                    ti.produce (line) ;
                else
                {
                    System.out.println () ;
                    ti.close () ;
                    System.out.println ("Producer thread stopped") ;
                    break ;
                }
            }
            catch (IOException ioe)
            {
                System.out.println (ioe) ;
            }

        }
    }
    }) ;

    Thread consumer = new Thread ()
    {
    public void run ()
    {
        String l;

        do
        {
            Object obj = null ;

            try
            {
                // An IOException from consume is the only way out of the consumer's loop.
                obj = ti.consume () ;
            }
            catch (IOException ioe)
            {
                System.out.println ("Consumer thread stopped") ;
                break ;
            }
            l = (String) obj ;

            System.out.println ("now working on \"" + l + "\"") ;

            // complicated transformations (here:
            // waiting for sleeping for half a second)
            try
            {
                sleep (500) ; // sleeping for 0.5 seconds
            }
            catch (InterruptedException ie)
            {
            }
        } while (true) ;
    }
    } ;

    // The consumer gets the higher priority of the two.
    producer.setPriority (3) ;
    consumer.setPriority (4) ;

    // The consumer is started first, so it is already waiting to consume before input arrives.
    consumer.start () ;
    producer.start () ;
}
}
