package de.cyteria.helpsetmaker.engine;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A page of a HelpSetMaker project in the project's page tree. The page's
 * depth in the tree is its {@link #getLevel() level}: top pages have level 1.
 */
public class DocumentTreeNode extends DefaultMutableTreeNode {

    private ProjectEngine engine;
    private String filename;
    private String editordata = "0,0";
    private String title;
    private String author;
    private String label;
    private List anchors = new ArrayList();
    private boolean fulltextsearch = true;
    private boolean imagelinkbroken;
    private boolean pagelinkbroken;

    /**
     * @param engine the project
     * @param filename the STML file, relative to the project folder, with '/' as separator
     */
    public DocumentTreeNode(ProjectEngine engine, String filename) {
        this.engine = engine;
        this.filename = filename;
    }

    public ProjectEngine getProjectEngine() {
        return engine;
    }

    public String getFilename() {
        return filename;
    }

    /** @return the output file of the page: its file name with the extension .html */
    public String getOutputFilename() {
        int dot = filename.lastIndexOf('.');
        return (dot > filename.lastIndexOf('/') ? filename.substring(0, dot) : filename) + ".html";
    }

    /** @return "../" once for each folder of the page's file name, so that it leads to the output root */
    public String getPathToRoot() {
        StringBuffer sb = new StringBuffer();
        for (int i = filename.indexOf('/'); i > -1; i = filename.indexOf('/', i + 1)) {
            sb.append("../");
        }
        return sb.toString();
    }

    /** @return "caret,viewY" of the editor */
    public String getEditorData() {
        return editordata;
    }

    public void setEditorData(String editordata) {
        this.editordata = editordata;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** @return the names of the page's anchors */
    public List getAnchors() {
        return anchors;
    }

    public void setAnchors(List anchors) {
        this.anchors = anchors == null ? new ArrayList() : anchors;
    }

    public boolean isFullTextSearch() {
        return fulltextsearch;
    }

    public void setFullTextSearch(boolean fulltextsearch) {
        this.fulltextsearch = fulltextsearch;
    }

    public boolean isImageLinkBroken() {
        return imagelinkbroken;
    }

    public void setImageLinkBroken(boolean imagelinkbroken) {
        this.imagelinkbroken = imagelinkbroken;
    }

    public boolean isPageLinkBroken() {
        return pagelinkbroken;
    }

    public void setPageLinkBroken(boolean pagelinkbroken) {
        this.pagelinkbroken = pagelinkbroken;
    }

    public String toString() {
        return title != null && title.length() > 0 ? title : filename;
    }
}
