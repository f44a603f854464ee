package biz.wellenex.quarterback.util;

import java.io.IOException;

/**
 * This class is kind of a lighter version of the ThreadInterface, since it does not convey a major content. Therefore, it implements an aspect of functionality covering synchronization for an event or an occurrence de facto instead of the transmission of some data. A client of ThreadKicker is someone who is interested to synchronize with the generation of such an event. A consumer for the event could be, for example, a thread that will stop working unless it learns that the occurrence of the event requires some action.
 * As long as producers and consumers stick to the synchronization mechanisms implemented here, hard to find (race) bugs may be avoided. A ThreadKicker is a ThreadInterface without any content.
 **/
public class ThreadKicker extends ThreadInterface
{
    /**
     * Every produce path pushes this same object, so consumers only count events and each produce
     * lets exactly one grabGem return.
     */
    private static final Integer GEM=new Integer(1);

/**
 * Holds this instance's lock, the same one ThreadInterface uses, so calling the synchronized super
 * method re-enters the held lock without blocking.
 */
public synchronized void produce() throws IOException
{
super.produce(GEM);
}

/**
 * Keeps ThreadInterface compatible; the argument is ignored.
 * @see #produce()
 */
public synchronized void produce(Object o) throws IOException
{
produce();
}

/**
 * Same as produce().
 * @see #produce()
 */
public synchronized void putGem() throws IOException
{
produce();
}

public synchronized Object grabGem() throws IOException
{
// Blocks until a gem has been produced, and throws IOException once the kicker is closed with none
// pending.
return consume();
}
}
