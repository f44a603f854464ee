/*
 * List item: target 300 writes an item command and then the children, with nothing closing it;
 * other targets write an li element through GenericContainer.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class ListElem extends GenericContainer {

  public ListElem() {
    super("li");
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      w.write("\n\\item ");
      printChildrenTo(target, w);
    } else {
      super.printTo(target, w);
    }
  }
}
