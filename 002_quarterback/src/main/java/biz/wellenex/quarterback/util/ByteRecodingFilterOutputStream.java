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
	  for(int i=off;i<off+len;i++){
	      b[i]=(byte)Recode.ToDos((char)(b[i]&0xff));
	  }
      }
      super.write(b,off,len);
  }
}
