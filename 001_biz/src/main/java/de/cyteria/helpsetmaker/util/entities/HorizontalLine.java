/*
 * Writes a horizontal separator: a medium vertical space for target 300, otherwise an hr tag that
 * self-closes for targets 400 and 500.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class HorizontalLine extends Entity {

  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      w.write("\n\\medskip\n");
    } else {
      w.write("\n<hr"
              + (target == 400 || target == 500
              ? " /" : "") + ">\n");
    }
  }
}
