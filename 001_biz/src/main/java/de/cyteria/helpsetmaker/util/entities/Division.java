package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

/**
 * A block of the page with a style class: &lt;div class&gt; in HTML.
 */
public class Division extends GenericContainer {

  public Division(final String cssclass) {
    super("div", new String[] {"class"}, true);
    if (cssclass != null && cssclass.trim().length() > 0) {
      setAttr("class", cssclass.trim());
    }
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      printChildrenTo(target, w);
    } else {
      super.printTo(target, w);
    }
  }
}
