package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

/**
 * A link target within a page, named by its LINK attribute.
 */
public class Anchor extends Entity {

  public Anchor(final String name) {
    setAttr("LINK", name);
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      w.write("\\label{" + getAttr("LINK") + "}");
    } else {
      w.write("<a name=\"" + getAttr("LINK") + "\"></a>");
    }
  }
}
