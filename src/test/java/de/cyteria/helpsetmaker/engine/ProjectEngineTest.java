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
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** A project of three pages in a tree, with links between them, an anchor, an image and a global macro. */
public class ProjectEngineTest {

    File dir;

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "ISO-8859-1");
        w.write(text);
        w.close();
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Before
    public void makeProject() throws IOException {
        dir = Files.createTempDirectory("hsmproject").toFile();
        write(new File(dir, "project.hsm"), "<Project title=\"Demo\"><Pages>"
              + "<Page file=\"intro.stml\"><Page file=\"sub/details.stml\"/></Page>"
              + "<Page file=\"usage.stml\"/></Pages>"
              + "<ImageLibrary><Root>images</Root></ImageLibrary></Project>");
        write(new File(dir, "macros.stml"), ":macro note|text\nNote: {{text}}\n:/macro\n");
        write(new File(dir, "intro.stml"), ":title Introduction\n:label intro\n((note|first))\n\n"
              + "See <<usage|usage>> and <<detail|a detail>>.\n\n:image logo.png|The logo\n");
        write(new File(dir, "sub/details.stml"), ":title Details\n:label details\n:anchor detail\n:h1 Detail\n"
              + "Back to <<intro|the start>>, see ##logo.png|logo##.\n");
        write(new File(dir, "usage.stml"), ":title Usage\n:label usage\nText <<nowhere|broken>>.\n");
        new File(dir, "images").mkdirs();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "images/logo.png"));
    }

    ProjectEngine open() throws IOException {
        ProjectEngine engine = new ProjectEngine(dir, true);
        engine.getImageLibrary().rescanImageLibrary(ImageLibrary.SCANMODE_NEWFILES);
        return engine;
    }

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
        assertContains(read(new File(out, "usage.html")), "[link target \"nowhere\" not found]");
        assertContains(log.toString(), "usage.stml: a page link or image link is broken.");
    }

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
        assertTrue(tex.trim().endsWith("\\end{document}"));
    }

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
