/*
 * Builds a ValueHistoryStorage from six relative changes and prints it after each transformation:
 * two quantified views with different distances, absolutify with and without a date, relativify,
 * splitAt and canonify. Finally it turns the storage into a string with the gjsa parsers, rebuilds
 * an object from that string and prints whether the copy equals the original.
 */
package biz.wellenex.qdemo.util;

import biz.wellenex.quarterback.gjsa.ClassParsers;
import biz.wellenex.quarterback.gjsa.Obj2StrParser;
import biz.wellenex.quarterback.gjsa.Str2ObjParser;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.ValueHistoryStorage;

import java.util.Iterator;

public class ValueHistoryStorageDemo
{

/**
 * Prints the storage, then each element that getQuantifiedIterator yields between start and end at
 * the given distance.
 */
public static void quantiEval (ValueHistoryStorage vhs, EDate start, EDate end, EDate distance)
{
    System.out.println ("quantifying: " + vhs.toString ()) ;
    Iterator quanti = vhs.getQuantifiedIterator (start, end, distance) ;
    while (quanti.hasNext ())
    {
        System.out.println (quanti.next ()) ;
    }
}

public static void main (String [] args)
{
    // The class parsers are loaded first, for the Obj2StrParser and Str2ObjParser calls at the
    // end.
    ClassParsers.load () ;

    ValueHistoryStorage vhs = new ValueHistoryStorage (new EDate ("20020101000000"), null) ;

    // Each +1 call has a matching -1 call, so across all six the net change is zero.
    vhs.cumulateRelative (new EDate ("20020101080000"), 1) ;
    vhs.cumulateRelative (new EDate ("20020101120000"), -1) ;
    vhs.cumulateRelative (new EDate ("20020101140000"), 1) ;
    vhs.cumulateRelative (new EDate ("20020101180000"), -1) ;

    vhs.cumulateRelative (new EDate ("20020101100000"), 1) ;
    vhs.cumulateRelative (new EDate ("20020101150000"), -1) ;

    quantiEval (vhs, new EDate ("20020101000000"), new EDate ("20020102000000"), new EDate ("0:010000")) ;
    quantiEval (vhs, new EDate ("20020101000000"), new EDate ("20020102000000"), new EDate ("0:040000")) ;
    
    System.out.println ("Orig. : " + vhs.toString ()) ;

    vhs.absolutify (new EDate ("20020101130000")) ;
    System.out.println ("absol.: " + vhs.toString ()) ;

    // The call without an argument follows the dated one, so both results can be compared in the
    // output.
    vhs.absolutify () ;
    System.out.println ("absol.: " + vhs.toString ()) ;
    vhs.relativify () ;
    System.out.println ("relat.: " + vhs.toString ()) ;
    System.out.println ("split : " + vhs.splitAt (new EDate ("20020101130000"))) ;
    System.out.println ("rest  : " + vhs.toString ()) ;
    vhs.canonify () ;
    System.out.println ("canon.: " + vhs.toString ()) ;

    // The second canonify shows in the output whether calling it again changes anything.
    vhs.canonify () ;
    System.out.println ("canon.: " + vhs.toString ()) ;
    vhs.relativify () ;
    System.out.println ("relat.: " + vhs.toString ()) ;

    String vhss = Obj2StrParser.parseObject (vhs) ;
    System.out.println ("string: " + vhss) ;

    // The cast relies on the string produced above rebuilding a ValueHistoryStorage.
    ValueHistoryStorage vhs2 = (ValueHistoryStorage) Str2ObjParser.createObject (vhss) ;
    System.out.println ("re-obj: " + vhs2.toString ()) ;
    System.out.println ("equality: " + vhs.equals (vhs2)) ;
}

}
