/*
 * Checks that RowResizingJTable sets its row height from the preferred height of the default
 * renderer it is given: a renderer 57 pixels high must make every row 57 pixels high.
 */
package biz.wellenex.quarterback.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;

import javax.swing.table.DefaultTableCellRenderer;

import org.junit.Test;

public class RowResizingJTableTest {

    @Test
    public void rowHeightFollowsTheTallestDefaultRenderer() {
        RowResizingJTable table = new RowResizingJTable(new Object[][] {{"a", "b"}}, new Object[] {"X", "Y"});
        DefaultTableCellRenderer tall = new DefaultTableCellRenderer();
        tall.setPreferredSize(new Dimension(10, 57));
        table.setDefaultRenderer(Object.class, tall);
        assertEquals(57, table.getRowHeight());
    }
}
