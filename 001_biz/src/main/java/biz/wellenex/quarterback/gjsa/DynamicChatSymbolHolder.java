package biz.wellenex.quarterback.gjsa;

import java.util.HashMap;
import java.util.Map;

/**
 * A DynamicChatSymbolHolder is filled with symbols at runtime. It may then be
 * used to check and translate symbols to Numbers and Numbers to symbols for
 * displaying.
 */
public class DynamicChatSymbolHolder extends ChatSymbolHolder {

	private String symbolsetname;
	private Map byint;
	private Map bystring;

    public DynamicChatSymbolHolder(String ssnx) {
		symbolsetname=ssnx;

		byint=new HashMap();
		bystring=new HashMap();
    }

	public void addSymbol(int ival, String sval){
		Integer iival=new Integer(ival);
		// Both maps are checked so they stay exact inverses; a number or a name may be defined
		// only once.
		if(byint.containsKey(iival) || bystring.containsKey(sval)) throw new CommandException("error.alreadydefined");
		byint.put(iival, sval);
		bystring.put(sval, iival);
	}

	public int symbolToNumeric(String symbol){
		try{
			// A missing symbol unboxes null, which is turned into -1; likewise an unknown number
			// gives null.
			return ((Integer)bystring.get(symbol)).intValue();
		} catch(NullPointerException npe){
			return -1;
		}
	}

	public String numericToSymbol(int numeric){
		try{
			return byint.get(new Integer(numeric)).toString();
		} catch(NullPointerException npe){
			return null;
		}
	}

    public String getSymbolSetName() {
		return symbolsetname;
	}
    public int[] getSymbolSetVersion() {
        return new int[] {1, 0, 0};
    }

}
