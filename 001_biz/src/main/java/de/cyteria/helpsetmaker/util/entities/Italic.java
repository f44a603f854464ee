/*
 * Italic span: target 300 wraps the children in an itshape environment, and other targets write an
 * i element through Paragraph, without line breaks.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class Italic extends Paragraph
{
  public Italic() {
    super ( "i" , false);
  }

  public void printTo(int target, final Writer w)
    throws IOException
  {
    if(target == 300)
    {
      w.write("\\begin{itshape}");
      printChildrenTo(target, w);
      w.write("\\end{itshape}");
    }
    else
	    super.printTo(target, w);
  }

}
