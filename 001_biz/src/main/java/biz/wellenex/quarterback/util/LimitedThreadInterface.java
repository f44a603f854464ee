package biz.wellenex.quarterback.util;

import java.io.IOException;

public class LimitedThreadInterface extends ThreadInterface {
    // tk holds the permits to produce; gc collects pending reductions of the
    // queue size.
    private ThreadKicker tk = new ThreadKicker();
    private ThreadKicker gc = new ThreadKicker();

    /**
     * Max number of items allowed.
     */
    private int maxGems;

    /**
     * Set an upper bound for objects that are allowed in the interface between
     * a consumer and a producer.
     * 
     * @param maxItems
     */
    public LimitedThreadInterface(int maxItems) {
        // One producer permit per allowed item. A maxItems of zero or less grants none, so
        // produce() waits for a larger size.
        maxGems = maxItems;
        for (int i = 0; i < maxItems; i++) {
            try {
                tk.produce();
            } catch (IOException io) {
                // Ignore for safety, should not occur here.
            }
        }
    }

    /**
     * Creates the interface with ten items allowed to be open.
     */
    public LimitedThreadInterface() {
        this(10);
    }

    /**
     * Gives back one permit to produce, unless a reduction of the queue size
     * is pending.
     * 
     * @see biz.wellenex.quarterback.util.ThreadInterface#consume()
     */
    @Override
    public Object consume() throws IOException {
        // When a size reduction is pending, a consumed item cancels one reduction instead of
        // returning its permit. Shrinking therefore takes effect only as items are consumed.
        if (gc.consumerWouldIdle()) {
            tk.produce();
        } else {
            gc.consume();
        }
        return super.consume();
    }

    /**
     * Takes one permit to produce, waiting while the queue is full.
     * 
     * @see biz.wellenex.quarterback.util.ThreadInterface#produce(java.lang.Object)
     */
    @Override
    public void produce(Object o) throws IOException {
        // The permit is taken before the item is queued, so at most maxGems items are produced
        // ahead of consume().
        tk.consume();
        super.produce(o);
    }

    /**
     * @see biz.wellenex.quarterback.util.ThreadInterface#close()
     */
    @Override
    public void close() {
        tk.close();
        gc.close();
        super.close();
    }

    /**
     * Change the number of items allowed in the interface. A larger size
     * allows more produce() calls at once; a smaller size withholds permits
     * given back by later consume() calls.
     * 
     * @throws IOException
     *             passed through from the ThreadKickers
     */
    public void setThreadQueueSize(int maxItems) throws IOException {
        if (maxItems > maxGems) {
            /**
             * For each difference item, allow one more produce()
             */
            for (int i = 0; i < maxItems - maxGems; i++) {
                tk.produce();
            }
        } else if (maxItems < maxGems) {
            /**
             * For each difference item, allow one less produce()
             */
            for (int i = 0; i < maxGems - maxItems; i++) {
                // Permits already handed out are not revoked. Each token here swallows one future
                // permit return.
                gc.produce();
            }
        }
        maxGems = maxItems;
    }
}
