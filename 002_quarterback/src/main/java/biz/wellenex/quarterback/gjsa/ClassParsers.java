/*
 * Converts several program and library types to and from a text form through ClassParser
 * implementations, each with an ID string. Each obj2Str returns null for objects of any other
 * type. Nested values are written with Obj2StrParser.parseObject and read back in the same order
 * with Str2ObjParamParser.parseObject, so the field order in each str2Obj must match its obj2Str
 * exactly. load registers the parsers, but it puts the map and list parsers only into
 * Str2ObjParser.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Base64;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.QuickIntArray;
import biz.wellenex.quarterback.util.ValueHistoryStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/** This class contains the class parsers for some internal classes.
 *  They can be registered with Str2ObjParser.addClassParser and
 *  Obj2StrParser.addClassParser.
 *  Instead of the individual addClassParser-calls one could make a single call
 *  <PRE>
 *     ClassParsers.load();
 *  </PRE>
 */
public final class ClassParsers {
    /**
     * Registers one instance with both registries, so writing and reading use the same ID and
     * format for the type.
     */
    private static void loadBoth(ClassParser cp) {
        Str2ObjParser.addClassParser(cp);
        Obj2StrParser.addClassParser(cp);
    }
    
    /** Loads the ClassParsers in this class into the Obj2StrParser
     *  and the Str2ObjParser. The map and list parsers are only loaded into
     *  the Str2ObjParser.
     */
    public static void load() {
        loadBoth(new ServerRequestCP());
        loadBoth(new ServerReplyCP());
        loadBoth(new ByteArrayCP());
        // These parsers are registered for reading only; their obj2Str methods are not registered
        // with Obj2StrParser here.
        Str2ObjParser.addClassParser(new TreeMapCP());
        Str2ObjParser.addClassParser(new HashMapCP());
        Str2ObjParser.addClassParser(new ArrayListCP());
        Str2ObjParser.addClassParser(new LinkedListCP());
        loadBoth(new EDateCP());
        loadBoth(new NumberedStringCP());
        loadBoth(new QuickIntArrayCP());
        loadBoth(new ValueHistoryStorageCP());
        loadBoth(new VHSValueMarkCP());
        loadBoth(new LocaleCP());
    }
    
    
    
    private final static class ServerRequestCP implements ClassParser {
        ServerRequestCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof ServerRequest))
                return null;
            ServerRequest sq=(ServerRequest)obj;
            // Produces text such as CMD="name" PARAMS=v(p1 p2): the command name is quoted and the
            // parameters are space-separated inside v(...).
            StringBuffer sb=new StringBuffer("CMD=\""+sq.getCommandName()+
                    "\" PARAMS=v(");
            for (int i=0;i<sq.getParamCount();i++) {
                if (i>0) sb.append(" ");
                sb.append(Obj2StrParser.parseObject(sq.getParam(i)));
            }
            sb.append(")");
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            // The map is expected to hold CMD as a String and PARAMS as a List; if PARAMS is
            // missing, theparams is null and the size call below throws.
            Map m=sopp.parseMap(true);
            int cmd=ServerRequest.getCommandNum((String) m.get("CMD"));
            List theparams=(List)m.get("PARAMS");
            Object[] pa=new Object[theparams.size()];
            // The list is copied into an array because the ServerRequest constructor takes
            // Object[].
            for (int i=0;i<theparams.size();i++) pa[i]=theparams.get(i);
            return new ServerRequest(cmd, pa);
        }
        
        public String getID() {
            return "sq";
        }
    }
    
    private final static class ServerReplyCP implements ClassParser {
        ServerReplyCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof ServerReply))
                return null;
            ServerReply sr=(ServerReply)obj;
            StringBuffer sb=new StringBuffer("TYPE=\""+sr.replyTypeName()+
                    "\" SHOWP="+(sr.showparam?"true":"false"));
            // RES is left out when the result is null; on reading, m.get("RES") then returns null,
            // so a null result survives the round trip.
            if (sr.result!=null)
                sb.append(" RES="+Obj2StrParser.parseObject(sr.result));
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            Map m=sopp.parseMap(true);
            int type=ServerReply.getReplyNum((String) m.get("TYPE"));
            boolean showp=((Boolean)m.get("SHOWP")).booleanValue();
            Object result=m.get("RES");
            return new ServerReply(type, result, showp);
        }
        
        public String getID() {
            return "sr";
        }
    }
    
    private final static class ByteArrayCP implements ClassParser {
        ByteArrayCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof byte[]))
                return null;
            byte[] bin=(byte[])obj;
            // Writes the byte count, then the Base64 text in quotes, for example 3 "...".
            StringBuffer sb=new StringBuffer(""+bin.length+" \"");
            sb.append(Base64.toBase64(bin)).append("\"");
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            int fulllength=((Integer) sopp.parseObject()).intValue();
            String toconv=(String)sopp.parseObject();
            // Each 4 Base64 characters decode to at most 3 bytes, and adding 3 rounds a partial
            // group up. For 8 characters, (8+3)/4*3 = 6; for 10, 13/4*3 = 9. Using long keeps
            // length+3 from overflowing.
            long maxlength=((long)toconv.length()+3)/4*3;
            // Rejects a negative or oversized declared length before the array is allocated, so
            // the declared size can never exceed what the encoded data can fill.
            if (fulllength<0 || fulllength>maxlength)
                throw new IllegalArgumentException("byte array length "+
                        fulllength+" does not match encoded data");
            byte[] retval=new byte[fulllength];
            // Decodes into the array preallocated with the declared length.
            Base64.toBinary(toconv, retval);
            return retval;
        }
        
        public String getID() {
            return "ba64";
        }
    }
    
    /**
     * Subclasses supply the type check through obj2Map, which returns null for a foreign type, and
     * the empty target map through createEmptyMap; this class handles the flat text format.
     */
    public abstract static class GenericMapCP implements ClassParser {
        protected abstract Map obj2Map(Object o);
        
        protected abstract Map createEmptyMap();
        
        public String obj2Str(Object obj) {
            Map map=obj2Map(obj);
            if (map==null)
                return null;
            StringBuffer sb=new StringBuffer();
            // setspace puts one space between entries but none before the first. Each entry is
            // written as key then value, with no grouping marks.
            boolean setspace=false;
            Iterator keys=map.keySet().iterator();
            while (keys.hasNext()) {
                if (setspace)
                    sb.append(" ");
                Object key=keys.next();
                sb.append(""+Obj2StrParser.parseObject(key)+" "+
                        Obj2StrParser.parseObject(map.get(key)));
                setspace=true;
            }
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            Map map=createEmptyMap();
            // Java evaluates the arguments left to right, so the first parseObject gives the key
            // and the second the value. A repeated key overwrites the earlier value.
            while (!sopp.parsedCompletely())
                map.put(sopp.parseObject(), sopp.parseObject());
            return map;
        }
        
        public abstract String getID();
    }
    
    private final static class TreeMapCP extends GenericMapCP {
        TreeMapCP() {}
        
        protected final Map obj2Map(Object o) {
            // Any TreeMap, including a subclass, is accepted here, but reading always creates a
            // plain TreeMap with natural ordering, so keys must be mutually Comparable when read
            // back.
            return (o instanceof TreeMap)?(TreeMap)o:null;
        }
        
        protected final Map createEmptyMap() {
            return new TreeMap();
        }
        
        public String getID() {
            return "tmap";
        }
    }
    
    private final static class HashMapCP extends GenericMapCP {
        HashMapCP() {}
        
        protected final Map obj2Map(Object o) {
            return (o instanceof HashMap)?(HashMap)o:null;
        }
        
        protected final Map createEmptyMap() {
            return new HashMap();
        }
        
        public String getID() {
            return "hmap";
        }
    }
    
    public abstract static class GenericListCP implements ClassParser {
        protected abstract List obj2List(Object o);
        
        protected abstract List createEmptyList();
        
        public String obj2Str(Object obj) {
            List list=obj2List(obj);
            if (list==null)
                return null;
            StringBuffer sb=new StringBuffer();
            Iterator elements=list.iterator();
            // Elements are separated by single spaces; an empty list is written as an empty
            // string.
            if (elements.hasNext()) {
                sb.append(Obj2StrParser.parseObject(elements.next()));
                while (elements.hasNext())
                    sb.append(" "+Obj2StrParser.parseObject(elements.next()));
            }
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            List list=createEmptyList();
            // Empty input gives an empty list; every remaining value becomes one element.
            while (!sopp.parsedCompletely())
                list.add(sopp.parseObject());
            return list;
        }
        
        public abstract String getID();
    }
    
    private final static class ArrayListCP extends GenericListCP {
        ArrayListCP() {}
        
        protected final List obj2List(Object o) {
            return (o instanceof ArrayList)?(ArrayList)o:null;
        }
        
        protected final List createEmptyList() {
            return new ArrayList();
        }
        
        public String getID() {
            return "alst";
        }
    }
    
    private final static class LinkedListCP extends GenericListCP {
        LinkedListCP() {}
        
        protected final List obj2List(Object o) {
            return (o instanceof LinkedList)?(LinkedList)o:null;
        }
        
        protected final List createEmptyList() {
            return new LinkedList();
        }
        
        public String getID() {
            return "llst";
        }
    }
    
    private final static class QuickIntArrayCP implements ClassParser {
        QuickIntArrayCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof QuickIntArray))
                return null;
            QuickIntArray qia=(QuickIntArray)obj;
            StringBuffer sb=new StringBuffer();
            // Writes singular, sorted, length and grow chunk, then the content array; str2Obj
            // passes them to the constructor in this same order.
            sb.append(""+qia.isSingular()+" "+qia.isSorted()+" "+
                    qia.length()+" "+qia.getGrowChunk()+" ");
            sb.append(Obj2StrParser.parseObject(qia.getContent()));
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            // The arguments are evaluated left to right, so each parseObject call consumes the
            // value written in the matching position.
            return new QuickIntArray(((Boolean) sopp.parseObject()).
                    booleanValue(), ((Boolean) sopp.parseObject()).
                    booleanValue(), ((Number) sopp.parseObject()).intValue(),
                    ((Number) sopp.parseObject()).intValue(),
                    (int[])sopp.parseObject());
        }
        
        public String getID() {
            return "qia";
        }
    }
    
    private final static class EDateCP implements ClassParser {
        EDateCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof EDate))
                return null;
            // The round trip depends on the EDate(String) constructor accepting what toString
            // produces, because reading hands it the whole remaining line.
            return ((EDate)obj).toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            return new EDate(sopp.getLine());
        }
        
        public String getID() {
            return "d";
        }
    }
    
    private final static class NumberedStringCP implements ClassParser {
        NumberedStringCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof NumberedString))
                return null;
            NumberedString ns=(NumberedString)obj;
            StringBuffer sb=new StringBuffer(""+ns.nr+" "+
                    Obj2StrParser.parseObject(ns.name));
            // addnr is appended only when it is zero or more, so a negative addnr is written like
            // a missing one and read back as -1.
            if (ns.addnr>=0)
                sb.append(" "+ns.addnr);
            return sb.toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            int nrx=((Integer) sopp.parseObject()).intValue();
            String namex=(String) sopp.parseObject();
            // -1 stands for a missing third value. The catch treats a
            // StringIndexOutOfBoundsException from reading past the end as that case.
            int addnrx=-1;
            try {
                addnrx=((Integer)sopp.parseObject()).intValue();
            } catch (StringIndexOutOfBoundsException e) {}
            return new NumberedString(nrx,namex,addnrx);
        }
        
        public String getID() {
            return "ns";
        }
    }
    
    private final static class ValueHistoryStorageCP implements ClassParser {
        ValueHistoryStorageCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof ValueHistoryStorage))
                return null;
            // getGJSAData returns seven slots. Slot 3 is a two-element boolean array, written as
            // two separate booleans; the other slots are written as nested objects.
            Object[] data=((ValueHistoryStorage)obj).getGJSAData();
            return new StringBuffer().append(Obj2StrParser.parseObject(data[0])).
                    append(" ").append(Obj2StrParser.parseObject(data[1])).
                    append(" ").append(Obj2StrParser.parseObject(data[2])).
                    append(" ").append(((boolean[])data[3])[0]).append(" ").
                    append(((boolean[])data[3])[1]).append(" ").
                    append(Obj2StrParser.parseObject(data[4])).append(" ").
                    append(Obj2StrParser.parseObject(data[5])).append(" ").
                    append(Obj2StrParser.parseObject(data[6])).toString();
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            // Rebuilds the same seven-slot layout, putting the two booleans read back together
            // into a boolean array at index 3 so createInstanceGJSA sees the shape getGJSAData
            // produced.
            return ValueHistoryStorage.createInstanceGJSA(new Object[]{
                sopp.parseObject(), sopp.parseObject(), sopp.parseObject(),
                        new boolean[]{((Boolean) sopp.parseObject()).
                                booleanValue(), ((Boolean) sopp.parseObject()).
                                booleanValue()}, sopp.parseObject(),
                        sopp.parseObject(), sopp.parseObject()});
        }
        
        public String getID() {
            return "vhsy";
        }
    }
    
    private final static class VHSValueMarkCP implements ClassParser {
        VHSValueMarkCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof ValueHistoryStorage.ValueMark))
                return null;
            ValueHistoryStorage.ValueMark vm=
                    (ValueHistoryStorage.ValueMark)obj;
            // An absolute value of Integer.MIN_VALUE marks a relative mark. In that case the
            // relative value is written with false; otherwise the absolute value is written with
            // true. For example, absolute 5 gives 5 followed by the text for TRUE.
            int absval=vm.getAbsolute();
            int relval=vm.getRelative();
            return
                    absval==Integer.MIN_VALUE?
                    ""+relval+" "+Obj2StrParser.parseObject(Boolean.FALSE):
                    ""+absval+" "+Obj2StrParser.parseObject(Boolean.TRUE);
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            // The flag is passed as the second constructor argument; following obj2Str, true means
            // the number is the absolute value.
            return new ValueHistoryStorage.ValueMark(((Number)sopp.parseObject()).
                    intValue(), ((Boolean)sopp.parseObject()).booleanValue());
        }
        
        public String getID() {
            return "vmrk";
        }
    }
    
    private final static class LocaleCP implements ClassParser {
        LocaleCP() {}
        
        public String obj2Str(Object obj) {
            if (!(obj instanceof Locale))
                return null;
            Locale lo=(Locale)obj;
            String variant=lo.getVariant();
            // Produces language_country with _variant only when a variant exists, for example
            // en_US or en_US_POSIX. An empty country gives a trailing underscore, as in en_.
            return lo.getLanguage()+"_"+lo.getCountry()+
                    ((variant==null||variant.length()<=0)?"":"_"+variant);
        }
        
        public Object str2Obj(Str2ObjParamParser sopp) {
            StringTokenizer tokenizer=
                    new StringTokenizer(sopp.getLine(), "_");
            String lang=tokenizer.nextToken();
            String country=tokenizer.hasMoreTokens()?tokenizer.nextToken():"";
            // A third token, when present, becomes the variant; otherwise the two-argument Locale
            // constructor is used.
            return
                    tokenizer.hasMoreTokens()?
                    new Locale(lang, country, tokenizer.nextToken()):
                    new Locale(lang, country);
        }
        
        public String getID() {
            return "locale";
        }
    }
}
