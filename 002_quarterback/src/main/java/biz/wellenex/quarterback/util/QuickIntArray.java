package biz.wellenex.quarterback.util;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * A dynamic array for integer numbers. It can consider some rules automatically such as the requirement for uniqueness and the requirement for being sorted.
 * Methods cover tests on content affecting it or not and transformations.
 **/


public class QuickIntArray implements Cloneable

 ,
    Serializable
{
    /**
     * Used as the starting capacity and as the unit of growth; a value of 0 would make
     * checkAndEnlargeArray divide by zero.
     */
    private static final int DEFAULTGROWCHUNK=10; /*@ invariant DEFAULTGROWCHUNK > 0 @*/

    /** The array from which the instances work. Note that there usually is a lot of empty space at the end of this array. */
    private int[] xa;

    /**
     * the growchunk defines size in which this instance will grow.
     * Upon exhaustion by adding new elements, the array's length is increased by the number of units resulting from dividing the necessary increment by this number,
     * and multiplying by it.
     * The default value is 10.
     **/
    private int growchunk=DEFAULTGROWCHUNK; //@ invariant growchunk > 0;

    /**
     * The number of elements in the xa array that are part of the QuickIntArray.
     */
    private int size; //@ invariant DISABLED: size <= xa.length;

    /**
     * Indicates whether this instance enforces the requirement that only one copy of each different integer should be inside it.
     */
    private boolean singular;

    /**
     * Indicates whether this instance enforces the requirement that its integers should always be sorted.
     */
    private boolean sorted;

    /**
     * Is the instance restricted to singular elements?
     */
    public boolean isSingular()
    {
        return singular;
    }

    /**
     * Does the instance enforce sorted elements?
     */
    public boolean isSorted()
    {
        return sorted;
    }

    /**
     * Keeps the given array itself, not a copy, so later writes through xax show up here. The
     * caller must keep szx<=xax.length and grx>0, and must make the first szx values already fit
     * sgx and srx, since nothing is re-sorted or de-duplicated here.
     */
    public QuickIntArray(boolean sgx, boolean srx, int szx, int grx, int[] xax)
    {
        singular=sgx;
        sorted=srx;
        size=szx;
        growchunk=grx;
        xa=xax;
    }

    /**
     * Creates a QuickIntArray with singular and sorted set to false.
     */
    public QuickIntArray()
    {
        this(false,false);
    }

    /**
     * Tells the instance whether to check for uniqueness and whether to keep the elements sorted.
     */
    public QuickIntArray(boolean singularx, boolean sortedx)
    {
        xa=new int[growchunk];
        size=0;
        singular=singularx;
        sorted=sortedx;
    }

    /**
     * Creates a QuickIntArray from the array and with the given properties.
     */
    public QuickIntArray(int[] ii, boolean singularx, boolean sortedx)
    {
        singular=singularx;
        sorted=sortedx;
        // Sized to the input so no growth is needed while filling. With singular set, duplicates
        // are dropped and size can end up below ii.length.
        xa=new int[ii.length];
        // Going through insert applies the sorting and uniqueness rules; the plain copy below is
        // only correct when neither rule is active.
        if(singular || sorted)
        {
            size=0;
            for(int i=0;i<ii.length;i++)insert(ii[i]);
        }
        else
        {
            System.arraycopy(ii,0,xa,0,ii.length);
            size=ii.length;
        }
    }

    /**
     * Creates a QuickIntArray with singular and sorted set to false from the given array.
     */
    public QuickIntArray(int[] ii)
    {
        this(ii,false,false);
    }

    /**
     * Creates a QuickIntArray from the integer elements in the list and with the given properties.
     */
    public QuickIntArray(List list, boolean singularx, boolean sortedx)
    {
        singular=singularx;
        sorted=sortedx;
        // The Integer casts below throw ClassCastException for any list element that is not an
        // Integer, and unboxing a null element throws NullPointerException.
        xa=new int[list.size()];
        if(!singular && !sorted)
        {
            for(int i=0;i<xa.length;i++)xa[i]=((Integer)list.get(i)).intValue();
            size=list.size();
        }
        else
        {
            size=0;
            for(int i=0;i<list.size();i++)insert(((Integer)list.get(i)).intValue());
        }
    }

    /**
     * Creates a QuickIntArray with singular and sorted set to false from the given list's numerical elements.
     */
    public QuickIntArray(List list)
    {
        this(list,false,false);
    }

    /**
     * Creates a QuickIntArray copying the given array and its properties.
     */
    public QuickIntArray(QuickIntArray x)
    {
        // Keeps the source's capacity but copies only the first size values; the rest stay zero
        // and are never read.
        xa=new int[x.xa.length];
        System.arraycopy(x.xa,0,xa,0,x.size);
        size=x.size;
        singular=x.singular;
        sorted=x.sorted;
        growchunk=x.growchunk;
    }

    /**
     * This method defines the size in which this instance will grow. The default value is 10.
     * @param i the new value for the growchunk.
     * @exception IllegalArgumentException if i was less than 1.
     **/
        //@ requires i >= 1 @
        //@ assignable this.*;
        //@ ensures this.growchunk == i @
        //@ also
        //@ requires true @
        //@ assignable \nothing;
        //@ signals_only IllegalArgumentException;
        //@ signals(IllegalArgumentException e) i<1 @
    public void setGrowChunk(int i)
    {
        if(i<1)throw new IllegalArgumentException("error.mustbegreater|1|"+i);
        growchunk=i;
    }

    /**
     * Returns the growChunk used by the instance.
     */
        //@ ensures \result > 0;
    public int getGrowChunk()
    {
        return growchunk;
    }

    /**
     *Returns a clone of this instance. The content array is copied.
     */
        //@ ensures \result != null @
        //@ also
        //@ requires true @
        //@ assignable \nothing;
    public Object clone()
    {
        return new QuickIntArray(this);
    }

    /**
     * Grows only when size+newlyneeded reaches or passes the capacity, always by a whole number of
     * growchunks. Example: length 10, size 10, growchunk 10, one more needed: missing=1,
     * thisgrow=(1/10+1)*10=10, new length 20.
     */
    private void checkAndEnlargeArray(int newlyneeded)
    {
        int missing=size+newlyneeded-xa.length;
        if(missing<0)return;
        int thisgrow=(missing/growchunk+1)*growchunk;
        int[] newxa=new int[xa.length+thisgrow];
        // Only the used part is carried over, which is all that get and the other readers ever
        // look at.
        System.arraycopy(xa,0,newxa,0,size);
        xa=newxa;
    }

    /**
     * Removes the elements of the QuickIntArray to make it empty without changing other aspects of the QuickIntArray.
     **/
        //@ assignable this.xa,this.size;
        //@ ensures size == 0 && xa.length == growchunk;
    public synchronized void clear()
    {
        // Also drops any extra capacity, going back to growchunk slots.
        xa=new int[growchunk];
        size=0;
    }

    /**
     * Returns the contents of the QuickIntArray
     *(i.e. all stored data except the state of the instance) copied to a new array.
     **/
        //@ requires true @
        //@ ensures \result != null && \result.length == size && (\forall int i; 0<=i && i<size; \result[i] == xa[i]);
    public synchronized int[] getContent()
    {
        int[] result = new int[size];
        System.arraycopy(xa,0,result,0,size);
        return result;
    }


    /**
     * Inserts an integer into the QuickIntArray. Returns true upon success and false if this kind of QuickIntArray
     * should be unique (=singular) and already contains y.
     */
    public synchronized boolean insert(int y)
    {
        // Returns true when y was stored and false when singular is set and y is already present.
        // A sorted instance finds the slot by binary search, otherwise y is appended at the end.
        int insertpos=0;
        if(sorted)
        {
            int highest=size;
            // Bounds stay exclusive: lowest=-1 and highest=size. An empty array skips the loop and
            // inserts at 0.
            int lowest=-1;
            while(highest-lowest > 1)
            {
                insertpos=(highest+lowest)/2;
                if(xa[insertpos]<y)
                {
                    lowest=insertpos;
                }
                else if(xa[insertpos]>y)
                {
                    highest=insertpos;
                }
                else
                {
                    // With duplicates allowed, an equal value is placed at the probed position,
                    // next to its equals.
                    if(singular)return false;
                    break;
                }
            }
            while(insertpos<size && xa[insertpos]<y)insertpos++;
        }
        else
        {
            if(singular && contains(y))return false;
            insertpos=size;
        }
        checkAndEnlargeArray(1);
        // Shifts the tail up by one to open the slot; the capacity check just before guarantees
        // room for the extra element.
        if(insertpos<size)System.arraycopy(xa,insertpos,xa,insertpos+1,size-insertpos);
        size++;
        xa[insertpos]=y;
        return true;
    }

    /**
     * Returns true if at least one value was stored. An empty array returns true without changes.
     * Without rules the whole block is appended in one copy.
     */
    public synchronized boolean insert(int[] y)
    {
        if(y.length<1)return true;
        if(singular || sorted)
        {
            boolean retval=false;
            for(int i=0;
                i<y.length;i++)retval |= insert(y[i]);
            return retval;
        }
        else
        {
            checkAndEnlargeArray(y.length);
            System.arraycopy(y,0,xa,size,y.length);
            size += y.length;
            return true;
        }
    }

    /**
     * Inserts the elements of the argument into this QuickIntArray.
     * The insertion mechanism (including checking for uniqueness and sorting) yields a union between this QuickIntArray and the argument QuickIntArray.
     **/
    public void insert(QuickIntArray qia)
    {
        for(int i=0;i<qia.length();i++)insert(qia.get(i));
    }

    /**
     * Deletes the integer at the specified index.
     * This operation conforms to the sorting rule.
     * If idx is not a valid index, nothing is done.
     */
    public synchronized void deleteAt(int idx)
    {
        if(idx>=0 && idx<size)
        {
            // Shifting the tail down keeps the remaining order, so a sorted instance stays sorted.
            System.arraycopy(xa,idx+1,xa,idx,size-idx-1);
            size--;
        }
    }

    /*
     * Tests, whether a specified integer is contained within this QuickArray.
     */
    public boolean contains(int y)
    {
        // Binary search only when sorted is set; otherwise a linear scan.
        if(sorted)
        {
            int highest=size;
            int lowest=-1;
            while(highest-lowest > 1)
            {
                int curr=(highest+lowest)/2;
                if(xa[curr]<y)
                {
                    lowest=curr;
                }
                else if(xa[curr]>y)
                {
                    highest=curr;
                }
                else return true;
            }
            return false;
        }
        else
        {
            for(int i=0;i<size;i++) if (xa[i]==y) return true;
            return false;
        }
    }

    /**
     *Looks for the arguement's occurrence in this QuickIntArray.
     *@return  -1 if not found, the index otherwise.
     */
    public int indexOf(int y)
    {
        // Always a linear scan, even on a sorted instance, and returns the first matching index.
        for(int i=0;i<size;i++) if (xa[i]==y) return i;
        return -1;
    }

    /**
     *Gets the element at the specified position.
     */
    //@ requires 0<=i && i<size @
    //@ also
    //@ requires 0>i || i>=size @
    //@ signals_only IndexOutOfBoundsException;
    //@ signals(IndexOutOfBoundsException e) i>=size || i<0 @
    //@ ensures \result == xa[i]
    public int elementAt(int i)
    {
        return get(i);
    }

    /**
     *Gets the element at the specified position.
     */
    //@ requires 0<=i && i<size @
    //@ also
    //@ requires 0>i || i>=size @
    //@ signals_only IndexOutOfBoundsException;
    //@ signals(IndexOutOfBoundsException e) i>=size || i<0 @
    public int get(int i)
    {
        if(i<0 || i>=size) throw new IndexOutOfBoundsException("QuickIntArray.get(): "+i+" should have been between 0 and "+size);
        return xa[i];
    }

    /**
     * Returns the length of the Array. Note that more elements are in the array, but they are never accessed.
     **/
        //@ ensures \result >= 0;
    public int length()
    {
        return size;
    }

    /**
     * Creates a QuickIntArray from a QuickIntArray (copied), an int[], a List of Integers or a single Integer.
     * @exception IllegalArgumentException for any other object.
     **/
    public static QuickIntArray createQuickIntArray(Object o)
    {
        // A QuickIntArray is copied with its rules; the other inputs produce an instance with
        // singular and sorted both false.
        if(o instanceof QuickIntArray) return new QuickIntArray((QuickIntArray)o);
        if(o instanceof int[]) return new QuickIntArray((int[])o);
        if(o instanceof List) return new QuickIntArray((List)o);
        if(o instanceof Integer) return new QuickIntArray(new int[]{((Integer)o).intValue()});
        throw new IllegalArgumentException("no int list: "+o);
    }

    /**
     * Converts the QuickIntArray to a List of Integers.
     **/
    public List asList()
    {
        return toVector();
    }

    /**
     * Converts the QuickIntArray to a Vector of Integers.
     **/
    public Vector toVector()
    {
        // The Vector is a new copy; later changes to it do not reach this instance.
        Vector v=new Vector();
        for(int i=0; i<size; i++)v.add(new Integer(xa[i]));
        return v;
    }

    /**
     * Prints the QuickIntArray out as a part of an SQL where-clause using the concatenate argument.
     * If concatafter is true, the where-clause will be concatenated with concatenate after it,
     * otherwise before it. Concatenation may be useful if the QuickintArray should implement a condition to be inserted into the where-part of an SQL-Statement.
     **/
    public String whereClause(String elemnam, String concatenate, boolean concatafter)
    {
        if(size==0)return "";
        StringBuffer sb=null;
        // One value gives "elem=5"; several give "elem in (3,5,8)". With concatafter true and
        // concatenate "and", the result is "elem in (3,5,8) and". An empty instance returns "" and
        // leaves out concatenate too.
        if(size!=1)
        {
            sb= new StringBuffer(elemnam+" in (");
            for(int i=0;i<size-1;i++)sb.append(xa[i]+",");
            sb.append(xa[size-1]+")");
        }
        else sb= new StringBuffer(elemnam+"="+xa[0]);
        if(concatafter)return sb+" "+concatenate;
        else return concatenate+" "+sb;
    }

    /**
    *Like whereClause, but excludes the elements in the QuickIntArray. Result is something like
    elem not in (...).
     **/
    public String whereNotClause(String elemnam, String concatenate, boolean concatafter)
    {
        if(size==0)return "";
        StringBuffer sb=null;
        // One value gives "elem<>5"; several give "elem not in (3,5,8)". The empty case returns
        // "", as in whereClause.
        if(size!=1)
        {
            sb= new StringBuffer(elemnam+" not in (");
            for(int i=0;i<size-1;i++)sb.append(xa[i]+",");
            sb.append(xa[size-1]+")");
        }
        else sb= new StringBuffer(elemnam+"<>"+xa[0]);
        if(concatafter)return sb+" "+concatenate;
        else return concatenate+" "+sb;
    }

    /**
     * Returns a simple String notation like [1,56,4], or [] for an empty QuickIntArray.
     **/
    public String toString()
    {
        if(size==0)return "[]";
        StringBuffer x=new StringBuffer("[");
        for(int i=0;i<size;i++)x.append(xa[i]).append(i==size-1 ? ']' : ',');
        return x.toString();
    }

    /**
     * Adds the elements of the other QuickIntArray to this one. Note that qia also can be a non-singular or unsorted instance and still fullfill the prerequisites of this QuickIntArray. However, this method will try to do as much sorting and/or deleting of duplicants as needed for this QuickIntArray. Changes the instance and returns itself.
     **/
    public QuickIntArray uniteWith(QuickIntArray qia)
    {
        // Each value goes through insert, so this instance's sorting and uniqueness rules apply
        // whatever the rules of qia are.
        for(int i=0;i<qia.length();i++)insert(qia.get(i));
        return this;
    }

    /**
     * Eliminates all elements from this instance that are not also inside qia. Changes the instance and returns itself.
     **/
    public QuickIntArray intersectWith(QuickIntArray qia)
    {
    int i=0;
    while(i<length())
    {
        // i advances only when the value is kept; deleteAt moves the next value into slot i, so it
        // must be checked again.
        if(qia.contains(get(i)))i++;
        else deleteAt(i);
    }
    return this;
    }

    /**
     * Eliminates all elements from this instance that are also inside qia. Changes the this instance and returns itself.
     **/
    public QuickIntArray restWith(QuickIntArray qia)
    {
    int i=0;
    while(i<length())
    {
        // Same stepping as intersectWith: after a delete the same index holds the next unchecked
        // value.
        if(qia.contains(get(i)))deleteAt(i);
        else i++;
    }
    return this;
    }
}
