/*
 * Writes a forced line break: a double backslash for target 300, otherwise a br tag that
 * self-closes for targets 400 and 500.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class LineBreak extends Entity {

  public void printTo(int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      w.write("\\\\\n");
    } else {
      w.write("<br"
              + (target == 400 || target == 500 ? " /"
              : "") + ">\n");
    }
  }
}
