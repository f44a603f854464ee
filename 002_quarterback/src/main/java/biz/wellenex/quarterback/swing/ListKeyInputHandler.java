package biz.wellenex.quarterback.swing;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/** This class helps a keyboard controlled JList in one single important aspect:
 * The JList highlights the beginning of all lines starting with the letters typed.
 * <p> Backspace removes the last typed letter, Enter selects the first matching
 * line. Losing the focus resets the typed string, as does a selection change
 * to another item after a matching item was selected.
 * <p> With UNIQUE_ONLY and several matching items, only the anchor of the
 * ListSelectionModel is set to the first matching item and the selection
 * stays unchanged.
 */

public class ListKeyInputHandler{

    /**
     * The first matching entry is selected only if it is the only entry
     *  matching the typed string.
     */
    public static final int UNIQUE_ONLY=1;

    /**
     * The first matching entry is always selected.
     */
    public static final int FIRST_ALWAYS=2;

    /**
     * comparestring is always upper case. firstselectableindex is -1 when nothing matches.
     * selected is true only when this handler set the selection itself.
     */
    JList mylist;
    String comparestring;
    private Component cellrenderer;
    int selectstrategy,firstselectableindex;
    boolean selected;

    static{
        // This maps the renderer's UI class ID to BasicKIHCellRendererUI. It runs when the class
        // is initialised, before any KIHCellRenderer is constructed and asks UIManager for its UI.
        UIManager.put(
         "biz.wellenex.quarterback.swing.ListKeyInputHandler$KIHCellRendererUI",
         "biz.wellenex.quarterback.swing.ListKeyInputHandler$"+
         "BasicKIHCellRendererUI");
    }

    /** Creates a new instance of ListKeyInputHandler
     * @param list The JList to handle.
     * @param strategy One of the selection strategies described above.
     */
    public static ListKeyInputHandler bindToList(JList list, int strategy){
        return new ListKeyInputHandler(list, strategy);
    }

    /** Creates a new instance of ListKeyInputHandler in the UNIQUE_ONLY
     *  strategy.
     * @param list The JList to handle.
     */
    public static ListKeyInputHandler bindToList(JList list){
        return new ListKeyInputHandler(list, UNIQUE_ONLY);
    }

    /**
     * The listeners added here are never removed, so the handler stays bound for the life of the
     * list.
     */
    private ListKeyInputHandler(JList list, int strategy){
        mylist=list;
        comparestring="";
        selectstrategy=strategy;
        firstselectableindex=-1;
        selected=false;
        mylist.addKeyListener(new KeyAdapter(){
            public void keyTyped(KeyEvent e){
                // Both the typed letters and the item text are upper-cased, so matching ignores
                // case.
                char keychar=Character.toUpperCase(e.getKeyChar());
                if(Character.isLetter(keychar)){
                    comparestring=comparestring+keychar;
                    checkCompareString(selectstrategy==FIRST_ALWAYS);
                }
                else if(keychar=='\b' && comparestring.length()>0){
                    comparestring=comparestring.substring(
                     0,comparestring.length()-1);
                    checkCompareString(selectstrategy==FIRST_ALWAYS);
                }
                else if(keychar=='\n'){
                    // Enter selects only a match that the handler has not selected already. The
                    // typed string is dropped in every case.
                    if(firstselectableindex>-1&&!selected)
                     mylist.setSelectedIndex(firstselectableindex);
                    dropCompareString();
                }
            }
        });
        mylist.addFocusListener(new FocusAdapter(){
            public void focusLost(FocusEvent e){
                dropCompareString();
            }
        });
        mylist.addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                int[] selidxs = mylist.getSelectedIndices();
                // The handler's own setSelectedIndex fires this while selected is still false, or
                // with the same index, so only a user move away from the match drops the string.
                if(selidxs.length > 0
                 && selected &&
                 (selidxs.length > 1 ||
                  selidxs[0] != firstselectableindex))
                    dropCompareString();
            }
        });
        mylist.setCellRenderer(new KIHCellRenderer(this));

    }
    final void dropCompareString(){
        comparestring="";
        firstselectableindex=-1;
        selected=false;
        mylist.repaint();
    }
    final void checkCompareString(boolean forceselect){
        if(comparestring.length()>0){
            ListModel lm=mylist.getModel();
            int firstidx=-1, lastidx=-1;
            // Every element's toString() is compared, so a null element throws a
            // NullPointerException.
            for(int i=0;i<lm.getSize();i++){
                if(lm.getElementAt(i).toString().toUpperCase()
                    .startsWith(comparestring)){
                    if(firstidx<0) firstidx=i;
                    lastidx=i;
                }
            }
            if(firstidx>=0){
                firstselectableindex=firstidx;
                // Scrolling one screen past the match first, then to the match, puts the match
                // near the top. E.g. with 10 visible rows and a match at 40, row 49 is made
                // visible first. The index is clamped to the last row.
                mylist.ensureIndexIsVisible(
                 Math.min(firstidx+(mylist.getLastVisibleIndex()-
                  mylist.getFirstVisibleIndex()),lm.getSize()-1));
                mylist.ensureIndexIsVisible(firstidx);
                // Under UNIQUE_ONLY, several matches move only the anchor, and the selection stays
                // unchanged.
                if(lastidx!=firstidx&&!forceselect){
                  mylist.getSelectionModel().setAnchorSelectionIndex(firstidx);
                  selected=false;
                }
                else{
                    mylist.setSelectedIndex(firstidx);
                    selected=true;
                }
            }
            else{
                // The letter that left no match is removed again. The string thus always matches
                // at least one item or is empty.
                if(comparestring.length()>0){
                    comparestring=comparestring.substring(
                     0,comparestring.length()-1);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        }
        // The list is repainted even for an empty string, so stale highlights disappear.
        mylist.repaint();
    }
    private String getCompareString(){
        return comparestring;
    }

    /** Default cell renderer for {@link ListKeyInputHandler}
     *
     * The renderer remembers how many leading characters of the cell text
     * match the current compare string of the ListKeyInputHandler, so that
     * its UI can highlight them.
     */
    public static class KIHCellRenderer extends DefaultListCellRenderer{

        /**
         * Creates a renderer for the given handler.
         */
        public KIHCellRenderer(ListKeyInputHandler lkih){
            super();
            this.lkih=lkih;
        }
        ListKeyInputHandler lkih;
        int lksize;
        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus){
            // Orientation
            try{
                // On runtimes without this method the renderer still works, only without
                // orientation.
                setComponentOrientation(list.getComponentOrientation());
            }
            catch(NoSuchMethodError e){
                // orientation not available, ignored
            }
            // Value
            if(isSelected){
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            }
            else{
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }

            if(value instanceof Icon){
                setIcon((Icon) value);
                setText("");
            }
            else{
                setIcon(null);
                setText((value == null) ? "" : value.toString());
            }
            setEnabled(list.isEnabled());
            setFont(list.getFont());

            setBorder((cellHasFocus)
                      ? UIManager.getBorder("List.focusCellHighlightBorder")
                      : noFocusBorder);

            String cs=lkih.getCompareString();
            int csl=cs.length();
            // This is the number of leading characters to highlight, e.g. 2 for "Apple" with "AP",
            // and 0 if the text does not start with the typed string.
            lksize=csl>0 && getText().toUpperCase().startsWith(cs) ? csl : 0;
            return this;
        }
        /**
         * (Re-)Sets the UI-Class of the Cell Renderer
         *
         * @param ui The new UI class (of class <TT>LabelUI</TT> or subclass).
         */
        public void setUI(ComponentUI ui){
            super.setUI(ui);
        }
        /**
         * Used to re-set the UI-class of the Cell Renderer.
         */
        public void updateUI(){
            // This relies on the mapping registered in the static block of ListKeyInputHandler.
            setUI(UIManager.getUI(this));
        }

        /**
         * @return The classname of the UI-class in the UIDefaults
         */

        public String getUIClassID(){
            return
             "biz.wellenex.quarterback.swing.ListKeyInputHandler"+
             "$KIHCellRendererUI";
        }

        public int getLKSize(){
        return lksize;
        }
    }

    public static class KIHCellRendererUI extends LabelUI{
    }

    public static class BasicKIHCellRendererUI extends BasicLabelUI{
        /**
         * Create a new <tt>BasicKIHCellRendererUI</tt>.
         *
         * @param c The component the UI is created for (not used).
         * @return A new cell renderer UI.
         */
        public static ComponentUI createUI(JComponent c){
            return new BasicKIHCellRendererUI();
        }
        protected void paintEnabledText(JLabel l, Graphics g, String s,
            int textX, int textY){
            // Labels other than KIHCellRenderer get no highlight.
            int firstpart=l instanceof KIHCellRenderer ?
                ((KIHCellRenderer)l).getLKSize()
                : 0;
            if(firstpart > 0){
                String fps = s.substring(0,firstpart);
                FontMetrics fm= g.getFontMetrics();
                int width=fm.stringWidth(fps);
                g.setColor(l.getForeground());
                // The prefix is shown inverted: a bar in the foreground colour, the text drawn
                // over it in the background colour, then the rest redrawn in the foreground colour
                // after the prefix.
                g.fillRect(textX,0,width,fm.getHeight());
                g.setColor(l.getBackground());
                g.drawString(s,textX,textY);
                s = s.substring(firstpart);
                textX+=width;
            }
            int accChar = l.getDisplayedMnemonic();

            g.setColor(l.getForeground());
            BasicGraphicsUtils.drawString(g,s,accChar,textX,textY);
        }
    }
}
