/*
 * Reads a PNG from a fixed path into a byte array, opens a TinyImageEditor in its own frame and
 * then passes it the bytes; any exception is printed and the program exits with status 0.
 */
package biz.wellenex.qdemo.swing;

import biz.wellenex.quarterback.swing.QSwingUtilities;
import biz.wellenex.quarterback.swing.TinyImageEditor;

import java.io.FileInputStream;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class TinyImageEditorDemo
{ public static void main( String []args)
    { 
      try
        { FileInputStream fis= new FileInputStream( "/tmp/waldstr.png");
          byte []b= new byte[fis.available()];
          int readresult= fis.read( b);
          fis.close();
          // A short read stops the demo with an IllegalStateException whose message carries the
          // bytes read and the array length.
          if( readresult != b.length)
            throw new IllegalStateException( "error.filesize|"+readresult+"|"+b.length);

          TinyImageEditor tie= new TinyImageEditor();
          JFrame jf= QSwingUtilities.frameFor( tie, "TinyImageEditor test");
          jf.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE);
          jf.setSize( 600, 400);
          jf.show();
          // The image is handed over after the frame is shown.
          tie.setImage( b, false);
       }
      catch( Exception e)
       { e.printStackTrace();
         System.exit( 0);
       }
    }
}
