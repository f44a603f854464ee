/*
 * Builds a CalendarPanel for the US locale, shows a December date and reads back the texts of its
 * labels and buttons in component order. texts walks the component tree depth first, so the lists
 * follow the order the panel adds its parts in. The test checks the month heading, a spacer, the
 * weekday heads from Sunday and the four navigation buttons written out in words.
 */
package biz.wellenex.quarterback.swing;

import static org.junit.Assert.assertEquals;

import biz.wellenex.quarterback.util.EDate;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

public class CalendarPanelTest {

    /** The texts of the labels and buttons below c, in their order. */
    private static void texts(Container c, List labels, List buttons) {
        Component[] cc = c.getComponents();
        for (int i = 0; i < cc.length; i++) {
            // Labels and buttons are taken as leaves; only other containers are searched further,
            // so texts inside a button are never visited.
            if (cc[i] instanceof JLabel) labels.add(((JLabel) cc[i]).getText());
            else if (cc[i] instanceof JButton) buttons.add(((JButton) cc[i]).getText());
            else if (cc[i] instanceof Container) texts((Container) cc[i], labels, buttons);
        }
    }

    @Test
    public void showsTheMonthNameWeekdayHeadsAndNavigationInWords() {
        Locale old = Locale.getDefault();
        // The default locale is JVM-wide, so it is set for the test and put back in the finally
        // block even when an assertion fails.
        Locale.setDefault(Locale.US);
        try {
            CalendarPanel panel = new CalendarPanel(Locale.US); // weeks start on Sunday
            // Month 12 is shown as December, so EDate months count from 1 here.
            panel.setDate(new EDate(2026, 12, 10, 0, 0, 0));
            List labels = new ArrayList();
            List buttons = new ArrayList();
            texts(panel, labels, buttons);
            // Only the first nine labels are checked: heading, a spacer of five spaces and the
            // seven weekday heads, with the day cells after them.
            assertEquals(Arrays.asList(new String[] {"December 2026", "     ", "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa"}),
                labels.subList(0, 9));
            assertEquals(Arrays.asList(new String[] {"<< Year", "< Month", "Month >", "Year >>"}), buttons);
        } finally {
            Locale.setDefault(old);
        }
    }
}
