/*
 * Cross-reference whose REF is resolved through getFromEngine with key 100; a null or empty ref
 * makes the link undefined. For target 300 it writes the children and then a reference whose form
 * is chosen by the latex.references document property. Other targets get an anchor around the
 * children, or a not-found or undefined note. hasProcessingProblem reports bit 2 when that check
 * is requested and the ref is undefined or unresolved for target 100.
 */
package de.cyteria.helpsetmaker.util.entities;

import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import java.io.IOException;
import java.io.Writer;

public class Link extends GenericContainer {

  private boolean defined;

  public Link(final String ref) {
    defined = ref != null && ref.length() > 0;
    // REF is set only when the link is defined, so getAttr("REF") is null for an undefined link.
    setAttr("DEFINED", new Boolean(defined).toString());
    if (defined) {
      setAttr("REF", ref);
    }
  }

  @Override
  public int hasProcessingProblem(final int targets) {
    if ((targets & 2) > 0) {
      if (!defined
              || getFromEngine(100, 100,
              getAttr("REF")) == null) {
        return 2;
      }
    }
    return 0;
  }


  public void printTo(final int target, final Writer w)
                      throws IOException {
    if (target == 300) {
      // Children come first, followed by the reference or the not-found note after a space.
      printChildrenTo(target, w);
      final String refi = getFromEngine(target, 100,
                                        getAttr("REF"));
      if (refi == null) {
        w.write(" " + convertNormalText(target, MF.format(RB.getString(getRB(),
        "tmpl.targetnotfound"),
                                        getAttr("REF"))));

      } else {
        // Defaults to secandpage; a value other than the four handled below writes no reference.
        String reftype = getDocumentProperty("latex.references", "secandpage");
        if ("seconly".equals(reftype)) {
          w.write(" " + MF.format(getRB(), "tmpl.latexref.seconly|\\ref{"
                                  + refi + "}"));
        } else if ("pageonly".equals(reftype)) {
          w.write(" " + MF.format(getRB(), "tmpl.latexref.pageonly|\\pageref{"
                                  + refi + "}"));
        } else if ("secandpage".equals(reftype)) {
          w.write(" " + MF.format(getRB(),
                                  "tmpl.latexref.secandpage|\\ref{" + refi
                                  + "}|\\pageref{" + refi + "}"));
        } else if ("varioref".equals(reftype)) {
          w.write(" " + MF.format(getRB(), "tmpl.latexref.varioref|\\ref{"
                                  + refi + "}|\\vref{" + refi + "}"));
        }
      }
    } else {
      if (Boolean.valueOf(getAttr("DEFINED")).booleanValue()) {
        final String urli = getFromEngine(target, 100,
                                          getAttr("REF"));

        // An unresolved target still shows the children, followed by an emphasized not-found note
        // naming REF.
        if (urli == null) {
          printChildrenTo(target, w);
          w.write(" <em>"
                  + MF.format(RB.getString(getRB(), "tmpl.targetnotfound"),
                              getAttr("REF")) + "</em>");
        } else {
          w.write("<a href=\"" + urli + "\">");
          printChildrenTo(target, w);
          w.write("</a>");
        }
      } else {
        // An undefined link drops its children and shows only the undefined note.
        w.write("<em>" + RB.getString(getRB(),
                                      "info.undefined") + "</em>");
      }
    }
  }
}
