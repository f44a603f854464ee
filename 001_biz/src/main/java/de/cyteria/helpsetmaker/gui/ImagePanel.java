/*
 * Shows a directory tree built from the image library's keys beside a horizontally wrapping list
 * of thumbnails for the selected directory. reload() rebuilds the tree from the sorted keys split
 * on the file separator, maps the old selection onto the new nodes, and refills the list; a tree
 * selection change refills the list as well. The cell renderer asks the library for each thumbnail
 * and stores a shortened caption in the image's data map. A popup offers three thumbnail sizes,
 * and the split divider position is saved to and restored from project engine properties.
 */
package de.cyteria.helpsetmaker.gui;

import biz.wellenex.quarterback.swing.ImageMixer;
import biz.wellenex.quarterback.swing.TOM;
import biz.wellenex.quarterback.util.MF;
import biz.wellenex.quarterback.util.RB;

import de.cyteria.helpsetmaker.engine.ImageLibrary;
import de.cyteria.helpsetmaker.engine.ProjectEngine;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ImagePanel extends JPanel {

	private ResourceBundle rb;
	/**
	 * Reloads the panel on "imagelibs" events; the constructor does not register it anywhere, so
	 * an owner must fetch it through getListener() and attach it.
	 */
	private PropertyChangeListener pchls;

	private JList lview;
	private JTree dirtree;
	private DefaultMutableTreeNode dirtreerootnode;
	private JSplitPane jsp;

	private ImageLibrary imglib;

	private JPopupMenu popup;
	private Action[] thumbnailsizeactions;

	// Size between icon and right border, icon and caption should be similar.
	// Minimum cell size is image size + horMargin. Rendering area is
	// image size (default or sized), border and caption.
	private int horMargin = 20;

	private int lastmaxwidth = 0;

	public PropertyChangeListener getListener() { return pchls; }

	public ImagePanel(ImageLibrary imglib) {
		super(new BorderLayout());
		this.imglib = imglib;

		this.rb = RB.getBundle(this);

		// Sizes 50, 100 and 200; the same action objects fill the popup and are handed out by
		// getThumbnailSizeActions().
		thumbnailsizeactions = new Action[3];
		thumbnailsizeactions[0] = TOM.makeAction(rb, "thumbnails.action", new ThumbnailSizeAction(50));
		thumbnailsizeactions[1] = TOM.makeAction(rb, "thumbnails.action", new ThumbnailSizeAction(100));
		thumbnailsizeactions[2] = TOM.makeAction(rb, "thumbnails.action", new ThumbnailSizeAction(200));

		popup = new JPopupMenu();
		for ( int i = 0; i < thumbnailsizeactions.length; i++ )
			popup.add(thumbnailsizeactions[i]);

		// create the image list, which has been set before
		lview = new JList(new DefaultListModel());
		lview.setVisibleRowCount(-1);
			// setVisibleRowCount(-1) is important for setLayoutOrientation(JList.HORIZONTAL_WRAP),
			// for JList, the default of visibleRowCount is 8.
			// Too many rows produce a computation time problem, we await that
			// problem in pathological cases and not currently.
		lview.setCellRenderer(new LImageRenderer());
		lview.setLayoutOrientation(JList.HORIZONTAL_WRAP);

		dirtree = new JTree(new DefaultTreeModel(
				dirtreerootnode = new DefaultMutableTreeNode("/")));
		dirtree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
			new JScrollPane(dirtree), new JScrollPane(lview));
		add("Center", jsp);

		// Dragging is handled entirely by the TransferHandler and Swing's
		// Drag-and-Drop mechanism; the drag is started in mousePressed below.

		lview.addMouseListener(new MouseAdapter() {
			// Both pressed and released test isPopupTrigger because platforms differ on which of
			// the two events counts as the popup trigger.
			@Override
			public void mouseReleased(MouseEvent e) {
				Point pt = e.getPoint();
				if ( e.isPopupTrigger() )
					popup.show(lview, pt.x, pt.y);
			}
			@Override
			public void mousePressed(MouseEvent e) {
				Point pt = e.getPoint();
				if ( e.isPopupTrigger() )
					popup.show(lview, pt.x, pt.y);
			}
		});

		pchls = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent ev) {
				if ( "imagelibs".equals(ev.getPropertyName()) )
					reload();
			}
		};

		// start DnD of the currently selected image
		lview.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Only the left button starts a drag, so a right click for the popup does not also
				// begin a copy export.
				if ( me.getButton() != MouseEvent.BUTTON1 )
					return;
				lview.getTransferHandler().exportAsDrag(lview, me, TransferHandler.COPY);
			}
		});

		dirtree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				loadImageListFromTreeSelection();
			}
		});

	}

	public void reload() {
		// The selection is saved first because removeAllChildren() and the model reload discard
		// the old nodes; it is then matched by name against the rebuilt tree.
		TreePath selpath = dirtree.getSelectionPath();
		DefaultListModel lm = (DefaultListModel)lview.getModel();

		Object[] arrimg = imglib.getImages().keySet().toArray();

		// Sorting gives the tree lexical child order, since addToDirTree appends new children in
		// the order keys are first seen.
		Arrays.sort(arrimg);

		lm.clear();

		dirtreerootnode.removeAllChildren();
		for ( int i = 0; i < arrimg.length; i++ )
			addToDirTree(dirtreerootnode,
				new StringTokenizer(arrimg[i].toString(), File.separator));
		((DefaultTreeModel)dirtree.getModel()).reload();

		if ( selpath != null ) {
			dirtree.setSelectionPath(findCurrentPath(selpath));
			loadImageListFromTreeSelection();
		}
	}

	/**
	 * Walks down from the new root, matching each old node's user object against the children at
	 * that level; index 0 is skipped because it is the root. For old path / img icons it returns
	 * the new / img icons, or null once "icons" is gone.
	 */
	private TreePath findCurrentPath(TreePath oldpath) {
		Object[] oldobj = oldpath.getPath();
		DefaultMutableTreeNode node = dirtreerootnode;
		TreePath path = new TreePath(node);
		for ( int i = 1; i < oldobj.length; i++ ) {
			Object uo = ((DefaultMutableTreeNode)oldobj[i]).getUserObject();
			DefaultMutableTreeNode next = null;
			Enumeration enu = node.children();
			while ( enu.hasMoreElements() && next == null ) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)enu.nextElement();
				if ( child.getUserObject().equals(uo) )
					next = child;
			}
			if ( next == null )
				return null;
			node = next;
			path = path.pathByAddingChild(node);
		}
		return path;
	}

	/**
	 * Recursively creates or reuses one node per directory token; for "img/icons/a.png" it reaches
	 * img and icons and stops at a.png, so a file with no directory adds nothing.
	 */
	private void addToDirTree(DefaultMutableTreeNode treenode, StringTokenizer elements) {

		if ( !elements.hasMoreTokens() )
			return;

		String currelem = elements.nextToken();

		// the last element is the file name, it is not added to the directory tree
		if ( !elements.hasMoreTokens() || currelem == null || currelem.length() == 0 )
			return;

		Enumeration enu = treenode.children();
		DefaultMutableTreeNode child;
		while ( enu.hasMoreElements() ) {
			child = (DefaultMutableTreeNode)enu.nextElement();

			if ( child.getUserObject().equals(currelem) ) {
				addToDirTree(child, elements);
				return;
			}
		}
		child = new DefaultMutableTreeNode(currelem);
		treenode.add(child);
		addToDirTree(child, elements);
	}

	private void loadImageListFromTreeSelection() {

		DefaultListModel lm = (DefaultListModel)lview.getModel();

		lm.clear();

		TreePath selpath = dirtree.getSelectionPath();

		if ( selpath == null )
			return;

		Object[] selobj = selpath.getPath();
		// Joins the selected node names with a trailing separator, giving "img/icons/" for that
		// path and an empty prefix when only the root is selected.
		StringBuffer sb = new StringBuffer();

		for ( int i = 1; i < selobj.length; i++ )
			sb.append(((DefaultMutableTreeNode)selobj[i]).getUserObject().toString())
				.append(File.separatorChar);

		String imgpath = sb.toString();

		Object[] arrimg = imglib.getImages().keySet().toArray();

		Arrays.sort(arrimg);

		for ( int i = 0; i < arrimg.length; i++ ) {
			String imgname = arrimg[i].toString();
			// Keeps only direct children: "img/icons/a.png" passes, while "img/icons/sub/b.png" is
			// dropped because its remainder still holds a separator.
			if ( !imgname.startsWith(imgpath) || imgname.substring(imgpath.length()).indexOf(File.separatorChar) >= 0 )
				continue;
			lm.addElement(imgname);
		}
	}


	public Action[] getThumbnailSizeActions() { return thumbnailsizeactions; }

	public void setImageLibrary(ImageLibrary imglib) {
		this.imglib = imglib;
	}

	/**
	 * A missing or non-numeric property throws NumberFormatException from parseInt and is ignored,
	 * so the split pane keeps its current divider.
	 */
	public void loadFromProjectEngine(ProjectEngine peng) {
		try { jsp.setDividerLocation(Integer.parseInt(peng.getProperty("ilsplit.location"))); }
		catch ( NumberFormatException nfe ){}

		try { jsp.setLastDividerLocation(Integer.parseInt(peng.getProperty("ilsplit.lastlocation"))); }
		catch ( NumberFormatException nfe ){}
	}

	public void storeToProjectEngine(ProjectEngine peng) {
		peng.setProperty("ilsplit.location", Integer.toString(jsp.getDividerLocation()));
		peng.setProperty("ilsplit.lastlocation", Integer.toString(jsp.getLastDividerLocation()));
	}

	/**
	 * A single JLabel is reconfigured and returned for every cell, so each property set here must
	 * be set on every call or it carries over from the previous cell.
	 */
	private class LImageRenderer extends JLabel implements ListCellRenderer {

		private Font myfont;
		private FontMetrics mymetrics;
		private int fontheight;
		private Icon emptyicon;

		public LImageRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
			setVerticalAlignment(SwingConstants.CENTER);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			setOpaque(true);
		}

		public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if ( isSelected ) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			setEnabled(list.isEnabled());

			// Metrics are recomputed only when the list font changes; the height of "Mg" gives the
			// text row height including ascender and descender.
			if ( !list.getFont().equals(myfont) ) {
				myfont = list.getFont();
				setFont(myfont);
				mymetrics = getFontMetrics(myfont);
				fontheight = (int)mymetrics.getStringBounds("Mg", list.getGraphics()).getHeight();
			}

			String s = value.toString();

			String capt = null;

			int maximagewidth = imglib.getThumbnailSize();

			// Caption and cell width never go below 96 pixels, so 50-pixel thumbnails still get
			// readable captions.
			int mwi = Math.max(maximagewidth, 96);

			// Rebuilt whenever the thumbnail size differs from the cached icon; shown for keys
			// that have no image data.
			if ( maximagewidth > 0 && (emptyicon == null || emptyicon.getIconWidth() != maximagewidth) )
				emptyicon = new ImageIcon(ImageMixer.getEmptyImage(maximagewidth, maximagewidth));

			Icon theicon = null;

			Map imagedata = (Map)imglib.getImages().get(s);

			if ( imagedata == null ) {
				setIcon(emptyicon);
			} else {
				setIcon(theicon = imglib.getThumbnail(s));

				capt = (String)imagedata.get("caption");
			}

			if ( capt == null || lastmaxwidth != maximagewidth ) {

				// Remove image suffixes and directory name
				int pos = s.lastIndexOf('.');
				// Strips the extension and directory, turning "img/icons/logo.png" into "logo".
				capt = ( pos < 0 ? s : s.substring(0, pos) );
				pos = capt.lastIndexOf(File.separatorChar);
				if ( pos > -1 )
					capt = capt.substring(pos + 1);

				// Check width of the caption and take only as much
				// as fits into the maximum width

				int currind = capt.length();

				// Drops one character per pass until the prefix plus "..." fits in mwi pixels or
				// nothing is left, measuring the string again on each pass.
				while ( mwi < mymetrics.getStringBounds(capt.substring(0, currind) + (currind < capt.length() ? "..." : ""), list.getGraphics()).getWidth() && currind > 0 ) {
					currind--;
				}

				if ( currind < capt.length() ) {
					capt = capt.substring(0, currind) + "...";
				}

				// Writing the caption into the image data lets later paints skip this measuring.
				if ( imagedata != null )
					imagedata.put("caption", capt);
			}

			setText(capt);

			setToolTipText(imglib.getLocalFilename(s) + '\n' + '(' + imglib.getWidth(-1, s) + '*' + imglib.getHeight(-1, s) + ')');

			int wi = mwi + horMargin;
			// With a 100-pixel thumbnail, the default text gap of 4 and a font height of 15 this
			// yields 125 pixels high and 120 wide; cells without image data get only text height
			// plus 6.
			int prefheight = ( theicon != null ? theicon.getIconHeight() + getIconTextGap() : 0 ) + fontheight + 6;
			Dimension d = new Dimension(wi, prefheight);
			// Only changing the size on a real difference avoids firing a preferred-size change on
			// every render.
			if ( !getPreferredSize().equals(d) )
				setPreferredSize(d);

			return this;
		}
	}


	/**
	 * The label comes from the "thumbnails.action.tmpl" template with the size filled in; the
	 * putValue override drops every later NAME assignment so that label stays fixed.
	 */
	private class ThumbnailSizeAction extends AbstractAction {

		private int thumbnailsize;

		public ThumbnailSizeAction(final int thumbnailsize) {

			this.thumbnailsize = thumbnailsize;

			// Calls the superclass directly because this class's own putValue would discard NAME.
			super.putValue(NAME, MF.format(RB.getString(rb, "thumbnails.action.tmpl"), new Integer(thumbnailsize)));
		}

		public void putValue(String key, Object newvalue) {
			if ( NAME.equals(key) )
				return;

			super.putValue(key, newvalue);
		}

		public void actionPerformed(ActionEvent e) {
			// The library gets the new size first, then reload() rebuilds the list so cells render
			// again at that size.
			imglib.setThumbnailSize(thumbnailsize);
			reload();
		}
	}

}
