/*
 * Wraps an input stream and, when the recoding mode is 1, passes every byte read through
 * Recode.FromDos; any other mode returns bytes unchanged.
 */
package biz.wellenex.quarterback.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

 public class ByteRecodingFilterInputStream extends FilterInputStream{

     /**
      * Mode 1 selects this recoding, and the one-argument constructor defaults to it.
      */
     protected int recoding;
 
     public ByteRecodingFilterInputStream(InputStream in){
	 super(in);
	 recoding=1;
     }
 
     public ByteRecodingFilterInputStream(int rxx,InputStream in){
	 super(in);
	 recoding=rxx;
     }

  public int read() throws IOException{
      int retval=super.read();
      // A negative value means end of stream and is returned without recoding.
      if(retval<0){
	  return(retval);
      }
      switch(recoding){
      case 1:
	  retval=Recode.FromDos((char)(retval&0xff));
	  break;
      }
      return(retval);
  }

  public int read(byte[] b,int off,int len) throws IOException{
      int retval=super.read(b,off,len);
      if(recoding==1&&retval>=0){
	  for(int i=off;i<off+len;i++){
	      b[i]=(byte)Recode.FromDos((char)(b[i]&0xff));
	  }
      }
      return retval;
  }
}
