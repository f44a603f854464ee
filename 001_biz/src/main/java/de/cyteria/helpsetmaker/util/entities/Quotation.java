/*
 * Writes one quotation mark, chosen by single or double, opening or closing, a style property
 * (generic, french or reversefrench) and whether the document is German. Target 300 reads
 * latex.quotation and writes LaTeX commands or ASCII signs. Targets 400 and 500 read
 * html4.quotation, and targets 100 and 200 read helpset.quotation; all four write HTML entities.
 * Any other target, or an unknown style, falls back to a plain quote character converted for the
 * target.
 */
package de.cyteria.helpsetmaker.util.entities;

import java.io.IOException;
import java.io.Writer;

public class Quotation extends Entity {

  /**
   * Constants for the constructor: SINGLE or DOUBLE for the first argument, OPENING or CLOSING for
   * the second.
   */
  public static final boolean SINGLE = true;
  public static final boolean DOUBLE = false;
  public static final boolean OPENING = true;
  public static final boolean CLOSING = false;
 
  private boolean single;
  private boolean opening;

  public Quotation(final boolean single, final boolean opening) {
    this.single = single;
    this.opening = opening;
  }

  public void printTo(final int target, final Writer w)
                      throws IOException {
    String quotesign = null;

    if (target == 300) {
      String quotemode = getDocumentProperty("latex.quotation");
      if (single) {
        if ("generic".equals(quotemode)) {
          // German documents get \glq{} and \grq{}; other documents get a backtick and an
          // apostrophe.
          quotesign = opening ? isGerman() ? "\\glq{}" : "`" : isGerman() ?
              "\\grq{}" : "'";
        } else if ("french".equals(quotemode)) {
          quotesign = opening ? isGerman() ? "\\flq{}" : "<" : isGerman() ?
              "\\frq{}" : ">";
        } else if ("reversefrench".equals(quotemode)) {
          // The reversefrench style swaps the guillemets, so the opening sign points right.
          quotesign = opening ? isGerman() ? "\\frq{}" : ">" : isGerman() ?
              "\\flq{}" : "<";
        }
      } else {
        if ("generic".equals(quotemode)) {
          quotesign = opening ? isGerman() ? "\\glqq{}" : "``" : isGerman() ?
              "\\grqq{}" : "''";
        } else if ("french".equals(quotemode)) {
          quotesign = opening ? isGerman() ? "\\flqq{}" : "<<" : isGerman() ?
              "\\frqq{}" : ">>";
        } else if ("reversefrench".equals(quotemode)) {
          quotesign = opening ? isGerman() ? "\\frqq{}" : ">>" : isGerman() ?
              "\\flqq{}" : "<<";
        }
      }
    } else if (target == 200 || target == 400 ||
               target == 500 || target == 100) {
      final String quotemode = getDocumentProperty( (target == 400
          || target == 500 ? "html4" : "helpset") +
          ".quotation");

      if (single) {
        if ("generic".equals(quotemode)) {
          // Only the opening sign depends on the language: German gets &sbquo; and others &lsquo;,
          // and both close with &rsquo;.
          quotesign = opening ? isGerman() ? "&sbquo;" : "&lsquo;" : "&rsquo;";
        } else if ("french".equals(quotemode)) {
          quotesign = opening ? "&lsaquo;" : "&rsaquo;";
        } else if ("reversefrench".equals(quotemode)) {
          quotesign = opening ? "&rsaquo;" : "&lsaquo;";
        }
      } else {
        if ("generic".equals(quotemode)) {
          quotesign = opening ? isGerman() ? "&bdquo;" : "&ldquo;" : "&rdquo;";
        } else if ("french".equals(quotemode)) {
          quotesign = opening ? "&laquo;" : "&raquo;";
        } else if ("reversefrench".equals(quotemode)) {
          quotesign = opening ? "&raquo;" : "&laquo;";
        }
      }
    }

    w.write(quotesign != null ? quotesign : convertNormalText(target,
        single ? "'" : "\""));
  }
}
