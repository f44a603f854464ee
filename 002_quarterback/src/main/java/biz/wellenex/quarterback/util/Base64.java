package biz.wellenex.quarterback.util;

/** Base64 encoding and decoding functions.
  */

public final class Base64{

    private Base64(){
    }

    private final static String base64="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private final static byte pad='=';

    /**
     * len is the count of valid bytes in input, 1 to 3; missing bytes become '=' padding. The
     * &0x3f masks drop the sign extension of negative bytes. Example: the single byte 0x4D encodes
     * as "TQ==".
     */
    private final static byte[] encodeChunk(byte[] input,int len){
	return(new byte[]{(byte)base64.charAt((input[0]>>>2)&0x3f),
		(byte)base64.charAt(((input[0]<< 4)|((len<2)?0:((input[1]>>>4)&0x0f)))&0x3f),
		  (len<2)?pad:(byte)base64.charAt(((input[1]<< 2)|((len<3)?0:((input[2]>>>6)&0x03)))&0x3f),
		  (len<3)?pad:(byte)base64.charAt(input[2]&0x3f)
		  });
    }

    private final static int decodeChunk(byte[] input,byte[] output){
	// '=' in position 2 means one decoded byte, '=' only in position 3 means two, and no padding
	// means three.
	int len=(input[2]==pad)?1:((input[3]==pad)?2:3);
	// Packs four 6-bit values into 24 bits, first character highest; output is then filled from
	// the low byte upwards.
	int out=(base64.indexOf((char)input[0])<<18)|
		(base64.indexOf((char)input[1])<<12)|
		((len<2)?0:(base64.indexOf((char)input[2])<<6))|
		((len<3)?0:(base64.indexOf((char)input[3])))
		;
	output[2]=(byte)(out&0xff);
        out>>>=8;
	output[1]=(byte)(out&0xff);
        out>>>=8;
	output[0]=(byte)(out&0xff);
	return(len);
    }

    /**
     * Encodes bytes to ASCII-Characters in Base64 encoding.
     * @param bin byte[] with arbitrary length.
     * @return String with encoded data, padded with '=' characters.
     */

    public final static String toBase64(byte[] bin){
	StringBuffer sb=new StringBuffer();
	int lengthy=3;
	byte[] toconv=new byte[lengthy];
	int startidx;
	for(startidx=0;startidx<bin.length;startidx+=lengthy){
	    // Only the last chunk can be shorter; stale bytes left in toconv beyond lengthy are
	    // ignored by encodeChunk.
	    if(startidx+lengthy>bin.length){
		lengthy=bin.length-startidx;
	    }
	    System.arraycopy(bin,startidx,toconv,0,lengthy);
	    byte[] convd=encodeChunk(toconv,lengthy);
	    for(int i=0;i<convd.length;i++){
		sb.append((char)convd[i]);
	    }
	}
	return(sb.toString());
    }

    /**
     * Decodes the Base64-encoding in {@link String} toconv to its original bytes in target.
     * @param toconv String containing Base64-encoded data; all characters must be in the range of 0..127.
     * @param target byte[] that will be filled up to the length of the retrieved bytes; its size must be at least (toconv.length()/4*3).
     * @return int indicating the length of the decoded data in target.
     */
    public final static int toBinary(String toconv,byte[] target){
	byte[] c4=new byte[4];
	byte[] c3=new byte[3];
	int startidx=0;
	int toidx=0;
	while(startidx<toconv.length()){
	    // Input is read in exact groups of four characters, so its length must be a multiple of 4
	    // with no line breaks or whitespace.
	    for(int i=0;i<4;i++){
		c4[i]=(byte)toconv.charAt(startidx+i);
	    }
	    startidx+=4;
	    int chunksize=decodeChunk(c4,c3);
	    System.arraycopy(c3,0,target,toidx,chunksize);
	    toidx+=chunksize;
	}
	return(toidx);
    }

    /**
     * Decodes the Base64-encoding in {@link String} toconv to its original bytes returned in a byte[].
     * @param toconv String containing Base64-encoded data; all characters must be in the range of 0..127.
     * @return byte[] containing the decoded data.
     */
    
    public final static byte[] toBinary(String toconv){
	// Sized to the character count, which always exceeds the decoded length of 3 bytes per 4
	// characters.
	byte[] interim=new byte[toconv.length()];
	int bytecount=toBinary(toconv,interim);
	byte[] retval=new byte[bytecount];
	System.arraycopy(interim,0,retval,0,bytecount);
	return retval;
    }
}
