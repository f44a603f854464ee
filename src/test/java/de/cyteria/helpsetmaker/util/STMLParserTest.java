/*
 * Tests the STML parser by parsing strings and printing the resulting Document in HTML4 or LaTeX
 * mode, mostly checking that expected fragments occur in the output. PAGE exercises most markup in
 * one sample, while the smaller tests cover list nesting, anchor placement, broken-link reporting
 * and a macro defined inside a division. assertContains is public and static so the project engine
 * test reuses it.
 */
package de.cyteria.helpsetmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.cyteria.helpsetmaker.util.entities.Document;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class STMLParserTest {

    /**
     * The :anchor here line attaches to the following :h2 heading, and the :image line without an
     * argument yields the undefined-image text checked in HTML.
     */
    static final String PAGE =
        ":title Test page\n"
        + ":label testpage\n"
        + ":h1 Introduction\n"
        + "Some **bold** and //italic// text with \"quotes\" & 50%.\n"
        + "\n"
        + ":anchor here\n"
        + ":h2 Details\n"
        + "- first item\n"
        + "- second item\n"
        + "\n"
        + "1. one\n"
        + "\n"
        + "See <<here|the details>> and [[http://example.org|Example]].\n"
        + "\n"
        + ":image \n"
        + ":macro greet|who\n"
        + "Hello {{who}}!\n"
        + ":/macro\n"
        + "((greet|World))\n"
        + ":div note\n"
        + "Inside a division.\n"
        + ":/div\n"
        + "Last words.\n";

    /**
     * Parses from an in-memory reader, so no file on disk is involved.
     */
    static Document parse(String stml) throws IOException {
        return new STMLParser().parseDocument(null, new StringReader(stml));
    }

    static String print(Document doc, int mode) throws IOException {
        StringWriter w = new StringWriter();
        doc.printTo(mode, w);
        return w.toString();
    }

    /**
     * On failure the message shows the missing fragment and the whole text searched.
     */
    public static void assertContains(String text, String part) {
        assertTrue("missing <" + part + "> in:\n" + text, text.contains(part));
    }

    @Test
    public void pagePrintsAsHtml() throws IOException {
        String html = print(parse(PAGE), PrintModes.HTML4);
        assertContains(html, "<title>Test page</title>");
        assertContains(html, "<h1>Introduction</h1>");
        assertContains(html, "Some <b>bold</b> and <i>italic</i> text with \"quotes\" & 50%.");
        assertContains(html, "<h2><a name=\"here\"></a>Details</h2>");
        assertContains(html, "<ul><li>\n<p>first item</p>\n</li><li>");
        assertContains(html, "<ol type=\"1\"><li>\n<p>one</p>");
        assertContains(html, "See <a href=\"#here\">the details</a> and <a href=\"http://example.org\">Example</a>.");
        assertContains(html, "<em>[image 1 is undefined]</em>");
        assertContains(html, "<p>Hello World!</p>");
        assertContains(html, "<div class=\"note\">\n<p>Inside a division.</p>\n</div>");
        assertContains(html, "<p>Last words.</p>");
    }

    @Test
    public void pagePrintsAsLaTeX() throws IOException {
        // In LaTeX, :title gives the section with its label and :h1/:h2 become paragraph headings.
        // Special characters such as & and % are escaped, and an external link becomes its text
        // with the URL in a footnote.
        String tex = print(parse(PAGE), PrintModes.LATEX);
        assertContains(tex, "\\section{Test page}\\label{testpage}");
        assertContains(tex, "\\paragraph{Introduction}");
        assertContains(tex, "Some \\begin{bfseries}bold\\end{bfseries} and \\begin{itshape}italic\\end{itshape}"
                       + " text with \"quotes\" \\& 50\\%.");
        assertContains(tex, "\\paragraph{\\label{here}Details}");
        assertContains(tex, "\\begin{itemize}\n\\item first item");
        assertContains(tex, "\\begin{enumerate}\n\\item one");
        assertContains(tex, "See the details (section \\ref{here}, page \\pageref{here}) and Example\\footnote{\\url{http://example.org}}.");
        assertContains(tex, "Hello World!");
        assertContains(tex, "Inside a division.");
        // The division's content stays but no HTML div markup leaks into the LaTeX output.
        assertTrue(tex, !tex.contains("<div"));
    }

    @Test
    public void listsNestByTypeAndContinue() throws IOException {
        // In the expected HTML, the -. line continues item c as a second paragraph instead of
        // opening a new item.
        String html = print(parse("- a\n+ b\n- c\n-. more of c\n"), PrintModes.HTML4);
        // "+" opens a list inside the "-" item, the next "-" goes back to the outer list
        assertContains(html, "<ul><li>\n<p>a\n<ul><li>\n<p>b</p>\n</li></ul>\n</p>\n</li><li>\n<p>c</p>\n\n<p>more of c</p>\n</li></ul>");
    }

    @Test
    public void anchorWaitsForTheNextEntityAndLinksResolve() throws IOException {
        // The first anchor attaches to the next heading, while the second one, placed in running
        // text, attaches to the following text. getAnchors returns them in order of appearance.
        Document doc = parse(":anchor top\n:h1 Head\nText\n:anchor inner\nMore\n");
        assertEquals(Arrays.asList(new String[] {"top", "inner"}), doc.getAnchors());
        String html = print(doc, PrintModes.HTML4);
        assertContains(html, "<h1><a name=\"top\"></a>Head</h1>");
        assertContains(html, "<a name=\"inner\"></a>More");
    }

    @Test
    public void brokenLinksAndImagesAreReported() throws IOException {
        // hasProcessingProblem takes a mask of problem flags. A link to an anchor defined on the
        // page gives 0 for mask 3, while the broken document returns PAGELINKS | IMAGELINKS for
        // it.
        Document ok = parse(":anchor a\nText <<a|there>>\n");
        assertEquals(0, ok.hasProcessingProblem(3));
        Document broken = parse("Text <<nowhere|there>> and ##pic.png##\n");
        assertEquals(ProcessingProblemSymbols.PAGELINKS, broken.hasProcessingProblem(ProcessingProblemSymbols.PAGELINKS));
        assertEquals(ProcessingProblemSymbols.IMAGELINKS | ProcessingProblemSymbols.PAGELINKS, broken.hasProcessingProblem(3));
        String html = print(broken, PrintModes.HTML4);
        assertContains(html, "there <em>[link target \"nowhere\" not found]</em>");
        assertContains(html, "[pic.png]");
    }

    /**
     * The timeout makes the test fail instead of hanging if the parser never leaves the macro
     * inside the division. The division prints empty because the macro definition produces no
     * output, and the call's text joins the following line in one paragraph.
     */
    @Test(timeout = 10000)
    public void macroInsideDivisionEnds() throws IOException {
        String html = print(parse(":div box\n:macro m\nfrom macro\n:/macro\n:/div\n((m))\nafter\n"), PrintModes.HTML4);
        assertContains(html, "<div class=\"box\"></div>");
        assertContains(html, "<p>from macro after</p>");
    }
}
