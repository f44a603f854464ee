/*
 * Registers a set of ClassParser implementations that turn framework and JDK objects into a text
 * form and back again. Each parser has a short ID. Its obj2Str returns null for objects of any
 * other type, and its str2Obj reads values from a Str2ObjParamParser in the same order obj2Str
 * wrote them. Nested values are written with Obj2StrParser.parseObject and read back with
 * sopp.parseObject, so the central parsers recurse through these classes. load() adds most parsers
 * to both Str2ObjParser and Obj2StrParser, but adds the map and list parsers to Str2ObjParser
 * only.
 */
package biz.wellenex.quarterback.gjsa;

import biz.wellenex.quarterback.util.Base64;
import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.NumberedString;
import biz.wellenex.quarterback.util.QuickIntArray;
import biz.wellenex.quarterback.util.ValueHistoryStorage;
import biz.wellenex.quarterback.util.logic.ANDExpr;
import biz.wellenex.quarterback.util.logic.ConstantExpr;
import biz.wellenex.quarterback.util.logic.ContainsExpr;
import biz.wellenex.quarterback.util.logic.EqualsExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanExpr;
import biz.wellenex.quarterback.util.logic.GreaterThanOrEqualsExpr;
import biz.wellenex.quarterback.util.logic.InExpr;
import biz.wellenex.quarterback.util.logic.LessThanExpr;
import biz.wellenex.quarterback.util.logic.LessThanOrEqualsExpr;
import biz.wellenex.quarterback.util.logic.LikeExpr;
import biz.wellenex.quarterback.util.logic.LogicExpr;
import biz.wellenex.quarterback.util.logic.NOTExpr;
import biz.wellenex.quarterback.util.logic.ORExpr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * This is the Store of all ClassParsers for the previously referenced
 * Classes. This class is not meant to be used by you but by the
 * framework internally.
 *
 * A class must be parsable both from obj to string and from string
 * to obj and it may be necessary for users of the framework to
 * add ClassParsers for customally-defined classes.
 */

public final class ClassParsers {
	/**
	 * Type codes that LogicExprCP writes as the first value of a serialized expression. str2Obj
	 * switches on the same numbers, so changing one makes strings written earlier read back as a
	 * different expression type.
	 */
	private static final int CONTAINSEXPR=1;
	private static final int INEXPR=2;
	private static final int ANDEXPR=3;
	private static final int OREXPR=4;
	private static final int NOTEXPR=5;
	private static final int CONSTANTEXPR=6;
	private static final int EQUALSEXPR=7;
	private static final int LESSTHANEXPR=8;
	private static final int LESSTHANOREQUALSEXPR=9;
	private static final int GREATERTHANEXPR=10;
	private static final int GREATERTHANOREQUALSEXPR=11;
	private static final int LIKEEXPR=12;

    private static final class ServerRequestCP implements ClassParser {

        public String getID() {
            return "sq";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof ServerRequest)) return null;
            ServerRequest sq=(ServerRequest)obj;
            // The command is written by name, not by number, and str2Obj maps the name back
            // through ServerRequest.getCommandNum. The parameters go into the parenthesised value
            // that str2Obj reads back as a List.
            StringBuffer sb=new StringBuffer("CMD=\"" + sq.getCommandName()+"\" PARAMS=v(");
            for(int i=0;i<sq.getParamCount();i++) {
                if(i>0) sb.append(" ");
                sb.append(Obj2StrParser.parseObject(sq.getParam(i)));
            }
            sb.append(")");
            return sb.toString();
        }

        /**
         * parseMap(true) must yield the keys CMD and PARAMS. The PARAMS list is copied element by
         * element into the Object array that the ServerRequest constructor takes.
         */
        public Object str2Obj(Str2ObjParamParser sopp) {
            Map m=sopp.parseMap(true);

            int cmd = ServerRequest.getCommandNum((String) m.get("CMD"));
            List theparams=(List)m.get("PARAMS");
            Object[] pa=new Object[theparams.size()];
            for(int i=0;i<theparams.size();i++) pa[i]=theparams.get(i);
            return new ServerRequest(cmd, pa);
        }
    }// class ServerRequestCP

    private static final class ServerReplyCP implements ClassParser {

        public String getID() {
            return "sr";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof ServerReply)) return null;
            ServerReply sr=(ServerReply)obj;
            StringBuffer sb=new StringBuffer("TYPE=\""+sr.replyTypeName()+"\" SHOWP="+(sr.showparam?"true":"false"));
            // RES is written only for a non-null result. On reading, Map.get returns null for the
            // missing key, so a null result survives the round trip.
            if(sr.result!=null) sb.append(" RES="+Obj2StrParser.parseObject(sr.result));
            return sb.toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp) {
            Map m=sopp.parseMap(true);

            int type = ServerReply.getReplyNum((String) m.get("TYPE"));
            // SHOWP must parse to a Boolean; if it is absent, unboxing it throws
            // NullPointerException.
            boolean showp = ((Boolean) m.get("SHOWP")).booleanValue();
            Object result = m.get("RES");
            return new ServerReply(type, result, showp);
        }
    }// class ServerReplyCP

    private static final class ByteArrayCP implements ClassParser {

        public String getID() {
            return "ba64";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof byte[])) return null;
            byte[] bin=(byte[])obj;
            // The byte count is written before the Base64 text so that str2Obj can allocate the
            // target array before it decodes.
            StringBuffer sb = new StringBuffer(bin.length +" \"").append(Base64.toBase64(bin)).append("\"");
            return sb.toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp) {
            int fulllength = (Integer) sopp.parseObject();

            String toconv = (String) sopp.parseObject();
            // The declared length may not be negative and may not exceed three bytes per four
            // encoded characters plus one spare group. For example, 8 characters allow at most
            // (8/4+1)*3 = 9 bytes, so a count of 10 is rejected before any allocation.
            if (fulllength < 0 || (long) fulllength > ((long) toconv.length() / 4 + 1) * 3)
                throw new IllegalArgumentException("byte array length " + fulllength + " does not match encoded data");
            byte[] retval = new byte[fulllength];
            // retval is already sized to the declared length when it is handed to Base64.toBinary
            // to be filled.
            Base64.toBinary(toconv, retval);
            return retval;
        }
    }// class ByteArrayCP

    /**
     * Shared map serializer. A subclass supplies a type test that returns null for maps it does
     * not handle, plus a factory for an empty map of its own type. Entries are written as
     * alternating key and value.
     */
    public static abstract class GenericMapCP implements ClassParser {
        protected abstract Map obj2Map(Object obj);
        protected abstract Map createEmptyMap();

        public String obj2Str(Object obj){
            Map map = obj2Map(obj);
            if (map == null) return null;
			StringBuffer sb = new StringBuffer();
            boolean setspace=false;
            for(Iterator keys=map.keySet().iterator();keys.hasNext();) {
                if(setspace) sb.append(" ");
                Object key=keys.next();
                // Each entry is written as key, space, value, with a single space between entries.
                // An empty map gives an empty string.
                sb.append(Obj2StrParser.parseObject(key)+" "+Obj2StrParser.parseObject(map.get(key)));
                setspace=true;
            }
            return sb.toString();
        }
		
        public Object str2Obj(Str2ObjParamParser sopp) {
            // Objects are read in pairs until the input is exhausted. Java evaluates put's
            // arguments left to right, so the first object of each pair becomes the key. If a key
            // repeats, the later value replaces the earlier one.
            Map map = createEmptyMap();
            while(!sopp.parsedCompletely()) map.put(sopp.parseObject(), sopp.parseObject());
            return map;
        }
    }// class GenericMapCP


    private static final class TreeMapCP extends GenericMapCP{

        final protected Map obj2Map(Object obj){
            // Only TreeMap instances (including subclasses) pass; any other Map gives null, which
            // makes obj2Str decline the object.
            return (obj instanceof TreeMap)?(TreeMap)obj:(TreeMap)null;
        }

        final protected Map createEmptyMap(){
            return new TreeMap();
        }

        public String getID() {
            return "tmap";
        }
    }// class TreeMapCP


    private static final class HashMapCP extends GenericMapCP{

        final protected Map obj2Map(Object obj){
            return (obj instanceof HashMap)?(HashMap)obj:(HashMap)null;
        }

        final protected Map createEmptyMap(){
            return new HashMap();
        }

        public String getID() {
            return "hmap";
        }
    }// class HashMapCP

    /**
     * Shared list serializer, built like GenericMapCP: subclasses give the type test and the empty
     * list, and the elements are written in iteration order.
     */
    public static abstract class GenericListCP implements ClassParser{
        protected abstract List obj2List(Object obj);
        protected abstract List createEmptyList();

        public String obj2Str(Object obj){
            List list = obj2List(obj);
            if (list == null) return null;
			StringBuffer sb = new StringBuffer();
            Iterator elements = list.iterator();
            if(elements.hasNext()){
				// The first element has no leading space and each later one gets one, so the
				// output has no trailing space and an empty list gives "".
				sb.append(Obj2StrParser.parseObject(elements.next()));
                while(elements.hasNext()) sb.append(" "+Obj2StrParser.parseObject(elements.next()));
            }
            return sb.toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // Elements are appended in read order until parsedCompletely() is true, so an empty
            // input gives an empty list.
            List list = createEmptyList();
            while(!sopp.parsedCompletely()) list.add(sopp.parseObject());
            return list;
        }
    }// class GenericListCP


    private static final class ArrayListCP extends GenericListCP{

        final protected List obj2List(Object obj){
            return (obj instanceof ArrayList)?(ArrayList)obj:(ArrayList)null;
        }

        final protected List createEmptyList(){
            return new ArrayList();
        }

        public String getID(){
            return "alst";
        }
    }// class ArrayListCP


    private static final class LinkedListCP extends GenericListCP{

        final protected List obj2List(Object obj){
            return (obj instanceof LinkedList)?(LinkedList)obj:(LinkedList)null;
        }

        final protected List createEmptyList(){
            return new LinkedList();
        }

        public String getID(){
            return "llst";
        }
    }// class LinkedListCP

    private static final class QuickIntArrayCP implements ClassParser{

        public String getID() {
            return "qia";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof QuickIntArray)) return null;
            QuickIntArray qia=(QuickIntArray)obj;
            StringBuffer sb=new StringBuffer();
            // Fields are written in the order the constructor in str2Obj takes them: singular
            // flag, sorted flag, length, grow chunk, then the content array.
            sb.append(qia.isSingular()+" "+qia.isSorted()+" "+qia.length()+" "+qia.getGrowChunk()+" ");
            sb.append(Obj2StrParser.parseObject(qia.getContent()));
            return sb.toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp) {
            // Arguments are evaluated left to right, so each parseObject call consumes the next
            // value in the order obj2Str wrote them. The last value must come back as an int[].
            return new QuickIntArray(
                ((Boolean)sopp.parseObject()).booleanValue(),
                ((Boolean)sopp.parseObject()).booleanValue(),
                ((Number)sopp.parseObject()).intValue(),
                ((Number)sopp.parseObject()).intValue(),
                (int[])sopp.parseObject());
        }
    }// class QuickIntArrayCP


    private static final class EDateCP implements ClassParser{

        public String getID() {
            return "d";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof EDate)) return null;
            return ((EDate)obj).toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp) {
            // The rest of the line goes to the EDate constructor, so EDate.toString must produce
            // text that this constructor accepts.
            return new EDate(sopp.getLine());
        }
    }// class EDateCP


    private static final class NumberedStringCP implements ClassParser{

        public String getID(){
            return "ns";
        }

        public String obj2Str(Object obj){
            if(!(obj instanceof NumberedString)) return null;
            NumberedString ns=(NumberedString)obj;
            StringBuffer sb=new StringBuffer(ns.nr+" "+Obj2StrParser.parseObject(ns.name));
            // addnr is written only when it is non-negative; a negative value is left out and
            // reads back as -1.
            if(ns.addnr>=0) sb.append(" "+ns.addnr);
            return sb.toString();
        }

        public Object str2Obj(Str2ObjParamParser sopp) {
            int nr = (Integer) sopp.parseObject();
            String name = (String) sopp.parseObject();
            int addnr=-1;
            // If parseObject throws StringIndexOutOfBoundsException, the exception is swallowed
            // and addnr keeps -1. That lets a two-value string from obj2Str still read back.
            try{
			    addnr =
					(Integer) sopp.parseObject();
            }catch(StringIndexOutOfBoundsException sioobe){} // EOL?
            return new NumberedString(nr, name, addnr);
        }
    }// class NumberedStringCP

    private static final class ValueHistoryStorageCP implements ClassParser{

        public String getID(){
            return "vhsy";
        }

        public String obj2Str(Object obj){
            if(!(obj instanceof ValueHistoryStorage)) return null;
            // getGJSAData returns seven slots. Slot 3 is a boolean pair, written as two separate
            // values; the other slots go through the generic object parser.
            Object[] data=((ValueHistoryStorage)obj).getGJSAData();
            return Obj2StrParser.parseObject(data[0])+" "
                +Obj2StrParser.parseObject(data[1])+" "
                +Obj2StrParser.parseObject(data[2])+" "
                +((boolean[])data[3])[0]+" "
                +((boolean[])data[3])[1]+" "
                +Obj2StrParser.parseObject(data[4])+" "
                +Obj2StrParser.parseObject(data[5])+" "
                +Obj2StrParser.parseObject(data[6]);
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // The array initializer is evaluated in order, so the two consecutive Booleans are
            // packed back into the boolean[2] at index 3. That restores the same seven-slot layout
            // that obj2Str took apart.
            return ValueHistoryStorage.createInstanceGJSA(new Object[] {
                sopp.parseObject(),
                sopp.parseObject(),
                sopp.parseObject(),
                new boolean[] {((Boolean)sopp.parseObject()).booleanValue(), ((Boolean)sopp.parseObject()).booleanValue()},
                sopp.parseObject(),
                sopp.parseObject(),
                sopp.parseObject()
            });
        }
    }// class ValueHistoryStorageCP

    private static final class VHSValueMarkCP implements ClassParser{

        public String getID(){
            return "vmrk";
        }

        public String obj2Str(Object obj){
            if(!(obj instanceof ValueHistoryStorage.ValueMark)) return null;
            ValueHistoryStorage.ValueMark vm=(ValueHistoryStorage.ValueMark)obj;
            int absval=vm.getAbsolute();
            int relval=vm.getRelative();
            // An absolute value of Integer.MIN_VALUE marks a relative mark. The relative value is
            // written with FALSE; otherwise the absolute value is written with TRUE.
            if(absval==Integer.MIN_VALUE) return relval+" "+Obj2StrParser.parseObject(Boolean.FALSE);
            return absval+" "+Obj2StrParser.parseObject(Boolean.TRUE);
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // The Boolean tells the ValueMark constructor whether the number is absolute (TRUE) or
            // relative (FALSE), mirroring obj2Str.
            return new ValueHistoryStorage.ValueMark(((Number)sopp.parseObject()).intValue(), ((Boolean)sopp.parseObject()).booleanValue());
        }
    }// class VHSValueMarkCP

    private static final class LocaleCP implements ClassParser{
        public String getID(){
            return "locale";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof Locale)) return null;
            Locale lo=(Locale)obj;
            String cnt=lo.getCountry();
            String var=lo.getVariant();
            // Builds language[_country[_variant]], and the variant is kept only when a country is
            // present. For example, language "de", country "AT", variant "x" gives "de_AT_x",
            // while an empty country with any variant gives just "de".
            return lo.getLanguage()+((cnt!=null && cnt.length()>0)
                ? ("_"+lo.getCountry()+(var!=null && var.length()>0
                    ? ("_"+var)
                    : ""))
                  :"");
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // The line is split on "_". The first token is the language, an optional second is the
            // country, and a third token, if present, is the variant. For example, "en_US" gives
            // new Locale("en", "US").
            StringTokenizer st=new StringTokenizer(sopp.getLine(),"_");
            String lang=st.nextToken();
            String country=st.hasMoreTokens() ? st.nextToken():null;
            return (country!=null && country.length()>0)
                ? (st.hasMoreTokens()
                    ? new Locale(lang, country,st.nextToken())
                    : new Locale(lang, country))
				: new Locale(lang);
        }
    }// class LocaleCP


    private static final class TimeZoneCP implements ClassParser{
        public String getID(){
            return "tz";
        }

        public String obj2Str(Object obj) {
            if(!(obj instanceof TimeZone)) return null;
            return ((TimeZone)obj).getID();
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // TimeZone.getTimeZone returns the GMT zone when the ID is not recognised, so unknown
            // IDs read back as GMT and do not fail.
            return TimeZone.getTimeZone(sopp.getLine());
        }
    }// class TimeZoneCP




    private static class LogicExprCP implements ClassParser{
        public String getID(){
            return "lxpr";
        }

        public String obj2Str(Object obj) {
            if(obj instanceof LogicExpr){
				int type=-1;
				// The checks run in order and the first match sets the type code.
				if(obj  instanceof ContainsExpr) type=CONTAINSEXPR;
				else if(obj  instanceof InExpr) type=INEXPR;
				else if(obj  instanceof ANDExpr) type=ANDEXPR;
				else if(obj  instanceof ORExpr) type=OREXPR;
				else if(obj  instanceof NOTExpr) type=NOTEXPR;
				else if(obj  instanceof ConstantExpr) type=CONSTANTEXPR;
				else if(obj  instanceof EqualsExpr) type=EQUALSEXPR;
				else if(obj  instanceof LessThanExpr) type=LESSTHANEXPR;
				else if(obj  instanceof LessThanOrEqualsExpr) type=LESSTHANOREQUALSEXPR;
				else if(obj  instanceof GreaterThanExpr) type=GREATERTHANEXPR;
				else if(obj  instanceof GreaterThanOrEqualsExpr) type=GREATERTHANOREQUALSEXPR;
				else if(obj  instanceof LikeExpr) type=LIKEEXPR;
				// A LogicExpr matching none of the listed classes is declined with null.
				if(type<0) return null;
				// Output is the type code followed by the expression's internal variables,
				// serialized as a single array.
				return type+" "+Obj2StrParser.parseObject(((LogicExpr)obj).getInternalVars());
			}
			return null;
        }

        public Object str2Obj(Str2ObjParamParser sopp){
            // The type code is read first and the internal-variable array second, the same order
            // obj2Str wrote them. Each case casts the array slots to the types its constructor
            // needs.
            int type=sopp.parseNumber().intValue();
            Object[] oo=(Object[])sopp.parseObject();
            switch(type){
              case CONTAINSEXPR: return new ContainsExpr(oo[0]);
              case INEXPR: return new InExpr(oo[0],
										(Collection)oo[1],
										((Boolean)oo[2]).booleanValue());
              // AND and OR take the whole array as their operands; the other cases read fixed
              // slots.
              case ANDEXPR: return new ANDExpr(oo);
              case OREXPR: return new ORExpr(oo);
              case NOTEXPR: return new NOTExpr((LogicExpr)oo[0]);
              case CONSTANTEXPR: return new ConstantExpr((Boolean)oo[0]);
              case EQUALSEXPR: return new EqualsExpr(oo[0], oo[1]);
              case LESSTHANEXPR: return new LessThanExpr(oo[0], (Comparable)oo[1]);
              case LESSTHANOREQUALSEXPR: return new LessThanOrEqualsExpr(oo[0], (Comparable)oo[1]);
              case GREATERTHANEXPR: return new GreaterThanExpr(oo[0], (Comparable)oo[1]);
              case GREATERTHANOREQUALSEXPR: return new GreaterThanOrEqualsExpr(oo[0], (Comparable)oo[1]);
              case LIKEEXPR: return new LikeExpr(oo[0], (String)oo[1]);
			}
			// An unknown type code gives null, not an exception.
			return null;
        }
    }// class LogicExprCP



    /**
     * Registers one parser for both directions, so strings written with its ID can be read back.
     */
    private static void loadBoth(ClassParser cp){
        Str2ObjParser.addClassParser(cp);
        Obj2StrParser.addClassParser(cp);
    }

	/**
	  Load the Standard set of ClassParsers. They are found to be associated
	  with a few classes defined by this library whereby other classes would
	  have to be defined by users of this library.
	 */
    public static void load() {
        loadBoth(new ServerRequestCP());
        loadBoth(new ServerReplyCP());

        loadBoth(new ByteArrayCP());

        // The map and list parsers are registered for reading only; no parser for those types is
        // added to Obj2StrParser here.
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
        loadBoth(new TimeZoneCP());

        loadBoth(new LogicExprCP());
    }
}
