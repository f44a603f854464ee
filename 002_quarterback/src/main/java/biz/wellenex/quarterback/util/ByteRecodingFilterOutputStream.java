package biz.wellenex.quarterback.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ByteRecodingFilterOutputStream extends FilterOutputStream{

     protected int recoding;
 
     public ByteRecodingFilterOutputStream(OutputStream in){
	 super(in);
	 recoding=1;
     }
 
     public ByteRecodingFilterOutputStream(int rxx,OutputStream in){
	 super(in);
	 recoding=rxx;
     }

  public void write(int retval) throws IOException{
      switch(recoding){
      case 1:
	  retval=Recode.ToDos((char)(retval&0xff));
	  break;
      }
      super.write(retval);
  }

  public void write(byte[] b,int off,int len) throws IOException{
      if(recoding==1&&b!=null){
	  // Recodes into a fresh buffer so the caller's array stays untouched, then writes it in one
	  // call straight to the wrapped stream.
	  byte[] c=new byte[len];
	  for(int i=0;i<len;i++){
	      c[i]=(byte)Recode.ToDos((char)(b[off+i]&0xff));
	  }
	  out.write(c,0,len);
	  return;
      }
      super.write(b,off,len);
  }
}
