package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

/**
 * A link to a URL outside the project; its children are the link text.
 */
public class ExternalLink extends GenericContainer {

  private boolean hastext;

  public ExternalLink(final String url, final boolean hastext) {
    super("a", new String[] {"href"});
    this.hastext = hastext;
    setAttr("href", url);
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      if (hastext) {
        printChildrenTo(target, w);
        // in an argument the url package can't take a bare %: it is set between two url parts
        w.write("\\footnote{\\url{" + getAttr("href").replace("%", "}{\\UrlFont\\%}\\url{") + "}}");
      } else {
        w.write("\\url{" + getAttr("href") + "}");
      }
    } else {
      super.printTo(target, w);
    }
  }
}
