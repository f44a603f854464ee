/*
 * Writes an element as an opening tag with selected attributes, then its children in order, then
 * the closing tag. For target 300 it writes nothing. Subclasses call printChildrenTo for their own
 * wrappers and fall back to printTo for the other targets.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

public class GenericContainer extends Entity {

  protected String htmltype;
  /**
   * Names of the attributes copied into the opening tag when they are set; null copies none.
   */
  private String[] htmlattributenames;
  /**
   * When true, a newline comes before the opening tag and after the closing tag.
   */
  private boolean linebreak;

  public GenericContainer(String htmltype,
		  String[] htmlattributenames, boolean linebreak) {
    this.htmltype = htmltype;
    this.htmlattributenames = htmlattributenames;
    this.linebreak = linebreak;
  }

  public GenericContainer(String htmltype,
		  String[] htmlattributenames) {
    this(htmltype, htmlattributenames, false);
  }

  public GenericContainer(String htmltype, boolean linebreak) {
    this(htmltype, null, linebreak);
  }

  public GenericContainer(String htmltype) {
    this(htmltype, null);
  }

  protected GenericContainer() {
    this("");
  }

  protected void printChildrenTo(int target, final Writer w)
	  throws IOException {
    final Iterator it = elements();
    while (it.hasNext()) {
      ((Entity) it.next()).printTo(target, w);
    }
  }
  
  public void printTo(int target, final Writer w)
                      throws IOException {
    // a generic container writes nothing for LaTeX output
    if(target == 300) return;
    final StringBuffer sb = new StringBuffer();
    if(htmlattributenames != null) {
	for(int i = 0; i < htmlattributenames.length; i++) {
		final String value = getAttr(htmlattributenames[i]);
		if(value != null) {
		  // Unset attributes are skipped, and an empty value gives a bare name: border set to ""
		  // gives ' border', and set to "2" gives ' border="2"'.
		  sb.append(" " + htmlattributenames[i] + (value.length() > 0 ? "=\"" + value + "\"" : ""));
		}
	}
    }
    w.write((linebreak ? "\n" : "")
            + "<" + htmltype + sb.toString() + ">");
    printChildrenTo(target, w);
    w.write("</" + htmltype + ">"
            + (linebreak ? "\n" : ""));
  }
}
