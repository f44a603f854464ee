/*
 * Tests the project engine end to end. Before each test, makeProject writes a small project into a
 * fresh temp directory: a project file with a two-level page tree and an image folder, a global
 * macro file, three STML pages and a 40x20 PNG. Each test then builds an engine with open(), which
 * rescans the image library for new files. It converts the project in one print mode and checks
 * the output files, the returned file or the captured log. The last test instead saves the engine
 * and reads the project back into a second engine.
 */
package de.cyteria.helpsetmaker.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.cyteria.helpsetmaker.util.STMLParserTest.assertContains;

import de.cyteria.helpsetmaker.util.PrintModes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.help.HelpSet;
import javax.help.Map;
import javax.help.TOCItem;
import javax.help.TOCView;
import javax.imageio.ImageIO;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A project of three pages in a tree, with links between them, an anchor, an image and a global macro. */
public class ProjectEngineTest {

    /**
     * Temp project directory, made anew before every test by makeProject; the convert calls write
     * their output into subfolders of it.
     */
    File dir;

    /**
     * Creates the parent folders first so nested paths such as sub/details.stml can be written,
     * and encodes the text as ISO-8859-1; all test text is ASCII, so it reads back the same under
     * UTF-8.
     */
    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
        w.write(text);
        w.close();
    }

    /**
     * Decodes generated output as UTF-8; the assertions only compare ASCII text.
     */
    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * In the page tree, details.stml is a child of intro.stml and usage.stml is a second top-level
     * page. The note macro lives in its own file and is called from intro. Usage links to the
     * label nowhere, which no page defines, so it gives the broken-link case.
     */
    @Before
    public void makeProject() throws IOException {
        dir = Files.createTempDirectory("hsmproject").toFile();
        write(new File(dir, "project.hsm"), "<Project title=\"Demo\"><Pages>"
              + "<Page file=\"intro.stml\"><Page file=\"sub/details.stml\"/></Page>"
              + "<Page file=\"usage.stml\"/></Pages>"
              + "<ImageLibrary><Root>images</Root></ImageLibrary></Project>");
        write(new File(dir, "macros.stml"), ":macro note|text\nNote: {{text}}\n:/macro\n");
        write(new File(dir, "intro.stml"), ":title Introduction\n:label intro\n((note|first))\n\n"
              + "See <<usage|usage>> and <<detail|a detail>>.\n\n:image logo.png|The logo\n"
              + "[[http://example.com/a%20b#top|An example]]\n");
        write(new File(dir, "sub/details.stml"), ":title Details\n:label details\n:anchor detail\n:h1 Detail\n"
              + "Back to <<intro|the start>>, see ##logo.png|logo##.\n");
        write(new File(dir, "usage.stml"), ":title Usage\n:label usage\nText <<nowhere|broken>>.\n");
        new File(dir, "images").mkdirs();
        // The image's 40x20 size is what the HTML width/height attributes and the reloaded library
        // width are checked against.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "images/logo.png"));
    }

    ProjectEngine open() throws IOException {
        ProjectEngine engine = new ProjectEngine(dir, true);
        engine.getImageLibrary().rescanImageLibrary(ImageLibrary.SCANMODE_NEWFILES);
        return engine;
    }

    /**
     * Links are made relative to each page's folder: intro.html sits in out, so it uses
     * pics/logo.png, while sub/details.html needs ../pics/logo.png and ../intro.html. The link to
     * the anchor detail resolves to the file of the page that holds it plus #detail. The :image
     * line gets width and height, while the inline image gets only alt text.
     */
    @Test
    public void htmlPagesLinkEachOtherAndTheirImages() throws IOException {
        File out = new File(dir, "out");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        open().convert(PrintModes.HTML4, out, new PrintStream(log));
        String intro = read(new File(out, "intro.html"));
        assertContains(intro, "<p>Note: first</p>");
        assertContains(intro, "See <a href=\"usage.html\">usage</a> and <a href=\"sub/details.html#detail\">a detail</a>.");
        assertContains(intro, "<img src=\"pics/logo.png\" width=\"40\" height=\"20\" />");
        String details = read(new File(out, "sub/details.html"));
        assertContains(details, "<a href=\"../intro.html\">the start</a>");
        assertContains(details, "<img src=\"../pics/logo.png\" alt=\"logo\" />");
        assertContains(details, "href=\"../style.css\"");
        assertTrue(new File(out, "pics/logo.png").isFile());
        // The unresolved link is printed as a placeholder in the page and reported in the log
        // under the page's file name.
        assertContains(read(new File(out, "usage.html")), "[link target \"nowhere\" not found]");
        assertContains(log.toString(), "usage.stml: a page link or image link is broken.");
    }

    /**
     * All pages go into one index.html in the output root, so the image from sub/details.stml must
     * be referenced as pics/logo.png without the ../ it gets as a separate page.
     */
    @Test
    public void bigPageShowsTheImagesOfPagesInSubFolders() throws IOException {
        File out = new File(dir, "big");
        open().convert(PrintModes.HTML4BIGPAGE, out, new PrintStream(new ByteArrayOutputStream()));
        String index = read(new File(out, "index.html"));
        assertContains(index, "<img src=\"pics/logo.png\" alt=\"logo\" />");
        assertTrue(new File(out, "pics/logo.png").isFile());
    }

    /**
     * The helpset is loaded with the JavaHelp API. The three labels plus the anchor detail give
     * the four sorted IDs, and every mapped URL must name an existing file. The anchor ID maps to
     * its page file plus a fragment, relative to the output folder.
     */
    @Test
    public void helpSetMapsEveryLabelAndAnchorToItsFileAndShowsThePageTree() throws Exception {
        File out = new File(dir, "helpset");
        File hsfile = open().convert(PrintModes.HELPSET, out, new PrintStream(new ByteArrayOutputStream()));
        HelpSet hs = new HelpSet(null, hsfile.toURI().toURL());
        assertEquals("Demo", hs.getTitle());
        Map map = hs.getCombinedMap();
        List ids = new ArrayList();
        for (Enumeration en = map.getAllIDs(); en.hasMoreElements();) {
            Map.ID id = (Map.ID) en.nextElement();
            ids.add(id.id);
            URL url = map.getURLFromID(id);
            assertTrue(id.id + ": " + url, new File(url.toURI().getPath()).isFile());
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList(new String[] {"detail", "details", "intro", "usage"}), ids);
        assertEquals("sub/details.html#detail", out.toURI().relativize(map.getURLFromID(Map.ID.create("detail", hs)).toURI()).toString());
        StringBuffer toc = new StringBuffer();
        // Preorder walk of the TOC tree; the root node carries no TOCItem and is skipped, so the
        // levels 1, 2, 1 mirror the project's page tree.
        for (Enumeration en = ((TOCView) hs.getNavigatorView("TOC")).getDataAsTree().preorderEnumeration(); en.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
            if (n.getUserObject() != null) toc.append(n.getLevel()).append(((TOCItem) n.getUserObject()).getName()).append(' ');
        }
        assertEquals("1Introduction 2Details 1Usage ", toc.toString());
    }

    /**
     * getElementsByTagName lists topic elements in document order, so the labels read in preorder.
     * The check on item(1) proves Details is nested inside the Introduction topic rather than
     * listed flat.
     */
    @Test
    public void eclipseTocListsThePagesInTreeOrder() throws Exception {
        File out = new File(dir, "eclipse");
        open().convert(PrintModes.ECLIPSE, out, new PrintStream(new ByteArrayOutputStream()));
        assertContains(read(new File(out, "plugin.xml")), "<extension point=\"org.eclipse.help.toc\">");
        assertContains(read(new File(out, "plugin.xml")), "<toc file=\"toc.xml\" primary=\"true\"/>");
        NodeList topics = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(out, "toc.xml")).getElementsByTagName("topic");
        StringBuffer toc = new StringBuffer();
        for (int i = 0; i < topics.getLength(); i++) {
            Element topic = (Element) topics.item(i);
            toc.append(topic.getAttribute("label")).append(' ');
            assertTrue(topic.getAttribute("href"), new File(out, topic.getAttribute("href")).isFile());
        }
        assertEquals("Introduction Details Usage ", toc.toString());
        assertEquals("topic", topics.item(1).getParentNode().getNodeName());
    }

    /**
     * convert returns the master file. Top-level pages become chapters and the child page a
     * section, each with its label. A page link becomes its text followed by a section and page
     * reference.
     */
    @Test
    public void latexMasterHoldsThePagesInTreeOrder() throws IOException {
        File out = new File(dir, "latex");
        File master = open().convert(PrintModes.LATEX, out, new PrintStream(new ByteArrayOutputStream()));
        assertEquals(new File(out, "master.ltx"), master);
        String tex = read(master);
        assertContains(tex, "packages.ltx}{}{}");
        assertContains(tex, "\\providecommand{\\hsmimage}");
        assertTrue(tex, tex.indexOf("\\chapter{Introduction}\\label{intro}") < tex.indexOf("\\section{Details}\\label{details}"));
        assertTrue(tex, tex.indexOf("\\section{Details}") < tex.indexOf("\\chapter{Usage}\\label{usage}"));
        assertContains(tex, "usage (section \\ref{usage}, page \\pageref{usage})");
        assertContains(tex, "\\hsmimage{pics/logo}{");
        assertContains(tex, "\\includegraphics[height=1.5ex]{pics/logo}");
        assertContains(tex, "\\subsection*{\\label{detail}Detail}");
        assertContains(tex, "An example\\footnote{\\url{http://example.com/a}{\\UrlFont\\%}\\url{20b#top}}");
        assertTrue(tex.trim().endsWith("\\end{document}"));
    }

    /**
     * Runs a CHECK conversion, changes a project property and the editor data of the second page
     * in tree order, then saves. A second engine opened on the same directory must return those
     * values plus the page's file, level, title, label and anchors, and the image library's root
     * and image data.
     */
    @Test
    public void projectFileIsWrittenAndReadBack() throws IOException {
        ProjectEngine engine = open();
        engine.convert(PrintModes.CHECK, new File(dir, "check"), new PrintStream(new ByteArrayOutputStream()));
        engine.setProperty("ilsplit.location", "120");
        ((DocumentTreeNode) engine.getPages().get(1)).setEditorData("10,0");
        engine.save();

        ProjectEngine again = new ProjectEngine(dir, true);
        assertEquals("Demo", again.getProjectTitle());
        assertEquals("120", again.getProperty("ilsplit.location"));
        List pages = again.getPages();
        assertEquals(3, pages.size());
        DocumentTreeNode details = (DocumentTreeNode) pages.get(1);
        assertEquals("sub/details.stml", details.getFilename());
        assertEquals(2, details.getLevel());
        assertEquals("Details", details.getTitle());
        assertEquals("details", details.getLabel());
        assertEquals("10,0", details.getEditorData());
        assertEquals(Arrays.asList(new String[] {"detail"}), details.getAnchors());
        assertEquals(Arrays.asList(new String[] {new File(dir, "images").getPath()}), Arrays.asList(again.getImageLibrary().getRoots()));
        assertEquals(40, again.getImageLibrary().getWidth(-1, "logo.png"));
        assertTrue(again.getImageLibrary().getThumbname("logo.png") != null);
    }
}
