/*
 * Comment entity whose text is the TEXT attribute. Target 300 writes a percent comment line even
 * when the text is null. Targets 100 and 200 write nothing, and other targets write an HTML
 * comment only when the text exists.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class Remark extends GenericContainer {

  public Remark() {
    super("");
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    String text = getAttr("TEXT");
    if (target == 300) {
      w.write("% ");
      if (text != null) {
        w.write(text);
      }
      w.write("\n");
    } else if (target != 200 && target != 100 && text != null) {
      w.write("<!-- " + text + " -->\n");
    }
  }
}
