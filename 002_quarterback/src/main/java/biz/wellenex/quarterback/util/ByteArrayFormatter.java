package biz.wellenex.quarterback.util;

public final class ByteArrayFormatter{
    
    private ByteArrayFormatter(){
    }

    /**
     * toHexString sign-extends negative bytes, e.g. -42 gives "ffffffd6", so only the last two
     * digits are kept; a single digit is zero-padded, e.g. 10 gives "0a".
     */
    private static String formatByte(byte b){
	String s=Integer.toHexString(b);
	switch(s.length()){
	  case 0:
	  case 1:
	    return(new StringBuffer("0").append(s).toString());
	  case 2:
	    return(s);
	  default:
	    return(s.substring(s.length()-2,s.length()));
	}
    }

    /**
     * formats a byte[] into hexadecimal content, sorted as pairs separated by single Space characters, negative numbers counted as large unsigned numbers (e.g. -42 -> d6)
     * @param ba byte[] to be formatted
     * @return String with content in hexadecimal.
     */
    public static String format(byte[] ba){
	StringBuffer sb=new StringBuffer();
	if(ba.length>0){
	    sb.append(formatByte(ba[0]));
	}
	for(int i=1;i<ba.length;i++){
	    sb.append(new StringBuffer(" ").append(formatByte(ba[i])).toString());
	}
	return(sb.toString());
    }

    /**
     * formats a int[] into hexadecimal content, sorted as pairs separated by single Space characters; all ints are counted as positive (take care of that if you have negative ints in the array).
     * @param ba int[] to be formatted
     * @return String with content in hexadecimal.
     */
     public static String format(int[] ba){
	StringBuffer sb=new StringBuffer();
	if(ba.length>0){
	    // Only the low 8 bits are shown, so 0x1234 prints as "34".
	    sb.append(formatByte((byte)(ba[0]&0xff)));
	}
	for(int i=1;i<ba.length;i++){
	    sb.append(new StringBuffer(" ").append(formatByte((byte)(ba[i]&0xff))).toString());
	}
	return(sb.toString());
    }
}
