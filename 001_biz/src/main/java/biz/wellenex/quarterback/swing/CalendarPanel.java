/*
 * Shows one month as a fixed grid of 6 rows × 7 columns of toggle buttons, with week-number and
 * weekday labels, and keeps one selected date (thedate) that the day buttons and the four
 * navigation buttons change in place. Every change goes through refreshCalendar. It redraws the
 * grid only when the date differs from the last one drawn, and it disables days outside the shown
 * month or outside the min/max range. It also enables each navigation button only when its target
 * month can still be reached within the range. Picking a day fires a "date" property change, and
 * showPopup wraps one shared static instance in a popup menu whose "date" events go to the
 * caller's listener.
 */
package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.EDate;
import biz.wellenex.quarterback.util.RB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/** A panel for selecting days according to the current locale.
 It displays the current date, discerns it from other days (like those
 belonging to the previous or next month) and also provides navigation for
 one month back and forward; one year back and forward.
 @see #setDate
 @see #setMinDate
 @see #setMaxDate
 @see #showPopup
*/

public class CalendarPanel extends JPanel implements SwingConstants{ /*{{{*/

 /**
  * thedate is the panel's own copy of the selected date; lastrefresheddate holds the date the grid
  * was last drawn for, or null to force a full redraw.
  */
 private EDate thedate,lastrefresheddate;
 private boolean startsunday;
 private JToggleButton mybuttons[];
 private JLabel daylabel[]=new JLabel[7],weeklabel[]=new JLabel[6];
 private Calendar thecalendar;
 private JButton prevyear,prevmonth,nextmonth,nextyear;
 private JLabel monthname;
 /**
  * Grid index of the 1st of the shown month, between 3 and 9 after a refresh.
  */
 private int firstindex;
 private ButtonGroup buttongroup;
 private ResourceBundle rb=RB.getBundle(this);
 /**
  * Inclusive bounds held at midnight; null means unbounded on that side.
  */
 private EDate mindate, maxdate;

 private DateFormat monthnameformatter=new SimpleDateFormat(RB.getString(rb,"monthname.tmpl"));

 /** Creates a CalendarPanel using the default locale.*/
 public CalendarPanel(){this(Locale.getDefault());}
 public CalendarPanel(Locale loc){ /*{{{*/
  mybuttons=new JToggleButton[42];

  ActionListener daybuttonal=new ActionListener(){
   public void actionPerformed(ActionEvent e){
    // Only buttons of the shown month are enabled, so the button text is a day number of thedate's
    // month. Listeners receive the panel's own thedate object, with null as the old value.
    thedate.setDay(Integer.parseInt(((AbstractButton) e.getSource()).getText()));
    refreshCalendar();
    firePropertyChange("date",null,thedate);
   }};

  int i;
  for(i=0;i<7;i++) daylabel[i]=new JLabel(" ",JLabel.CENTER);
  for(i=0;i<6;i++) weeklabel[i]=new JLabel(" ");

  buttongroup=new ButtonGroup();

  final Insets buttonmargin=new Insets(1,2,1,2);

  // The 42 buttons cover six weeks, and the ButtonGroup keeps at most one day toggled, so
  // selecting a new cell in refreshCalendar clears the old one.
  for(i=0;i<42;i++){
   mybuttons[i]=new JToggleButton("  ");
   mybuttons[i].setMargin(buttonmargin);
   mybuttons[i].setFocusable(false);
   mybuttons[i].addActionListener(daybuttonal);
   buttongroup.add(mybuttons[i]);
  }

  JPanel mainpan=new JPanel(GBC.gbl);

  mainpan.add(new JSeparator(),GBC.separatorHC);
  // Dummy label for calendar-weeks
  mainpan.add(new JLabel("     "),GBC.elemC);

  for(i=0;i<6;i++) mainpan.add(daylabel[i],GBC.elemcenteredC);
  mainpan.add(daylabel[6],GBC.relemcenteredC);
  int weekidx=0;
  int dayidx=0;
  // Each of the six rows starts with its week label and then has seven buttons; after the
  // increment, dayidx%7==0 marks the seventh button of a row, which gets rfillC instead of fillC.
  while(dayidx<42){
   if(dayidx%7==0) mainpan.add(weeklabel[weekidx++],GBC.elemcenteredC);
   Component insertcomponent=mybuttons[dayidx++];
   mainpan.add(insertcomponent,(dayidx%7==0)?GBC.rfillC:GBC.fillC);
  }

  Box upperbox=Box.createHorizontalBox();

  upperbox.add(prevyear=TOM.makeJButton(rb,"button.prevyear"));
  upperbox.add(prevmonth=TOM.makeJButton(rb,"button.prevmonth"));
  upperbox.add(Box.createHorizontalGlue());
  upperbox.add(monthname=new JLabel(" "));
  upperbox.add(Box.createHorizontalGlue());
  upperbox.add(nextmonth=TOM.makeJButton(rb,"button.nextmonth"));
  upperbox.add(nextyear=TOM.makeJButton(rb,"button.nextyear"));

  prevyear.  setMargin(buttonmargin);
  nextyear.  setMargin(buttonmargin);
  prevmonth. setMargin(buttonmargin);
  nextmonth. setMargin(buttonmargin);

  prevyear.setFocusable(false);
  prevmonth.setFocusable(false);
  nextyear.setFocusable(false);
  nextmonth.setFocusable(false);

  setLayout(new BorderLayout());
  add("North",upperbox);
  add("Center",mainpan);

  // Called only after all labels and buttons exist, because setLocale colours and labels them.
  setLocale(loc);

  nextmonth.addActionListener(new ActionListener(){
   public void actionPerformed(ActionEvent e){
    // Navigation does nothing until a date has been set.
    if(thedate!=null){
     thedate.incMonth(true);
     refreshCalendar();
    }
   }});
  prevmonth.addActionListener(new ActionListener(){
   public void actionPerformed(ActionEvent e){
    if(thedate!=null){
     thedate.decMonth(true);
     refreshCalendar();
    }
   }});
  nextyear.addActionListener(new ActionListener(){
   public void actionPerformed(ActionEvent e){
    if(thedate!=null){
     thedate.incYear();
     refreshCalendar();
    }
   }});
  prevyear.addActionListener(new ActionListener(){
   public void actionPerformed(ActionEvent e){
    if(thedate!=null){
     thedate.decYear();
     refreshCalendar();
    }
   }});
 } /*}}}*/

 public void setLocale(Locale loc){
  thecalendar=Calendar.getInstance(loc);
  startsunday=thecalendar.getFirstDayOfWeek()==Calendar.SUNDAY;

  // Column 0 is red when the week starts on Sunday, otherwise column 6 is red; the same colour
  // goes to the buttons of that column in every row.
  Color zerocolor=startsunday?Color.RED:Color.BLACK,
        sixcolor =startsunday?Color.BLACK:Color.RED;

  daylabel[0].setForeground(zerocolor);
  daylabel[6].setForeground(sixcolor);

  for(int i=0;i<42;i+=7) mybuttons[i].setForeground(zerocolor);
  for(int i=6;i<42;i+=7) mybuttons[i].setForeground(sixcolor);
  
  // With a Sunday start the key index is rotated by six, so column 0 reads daylabel.6 and column 1
  // reads daylabel.0; otherwise column i reads daylabel.i.
  for(int i=0;i<7;i++) daylabel[i].setText(RB.getString(rb,"daylabel."+(i+(startsunday?6:0))%7));
 }

 public void setMinDate(EDate min){
  // A bound with a time of day is cut back to midnight because the grid compares it with dates at
  // 00:00:00; a minimum of 14:30 on the 5th would otherwise disable the 5th itself.
  if(min!=null &&
   (min.getHour()!=0 || min.getMinute()!=0 || min.getSecond()!=0))
    mindate=new EDate(min.getYear(),min.getMonth(),min.getDay(),0,0,0);
  else mindate=min;
  // Clearing the cache forces refreshCalendar to redo the enabled state of every day button under
  // the new bound.
  lastrefresheddate=null;
  refreshCalendar();
 }

 public void setMaxDate(EDate max){
  if(max!=null &&
   (max.getHour()!=0 || max.getMinute()!=0 || max.getSecond()!=0))
    maxdate=new EDate(max.getYear(),max.getMonth(),max.getDay(),0,0,0);
  else maxdate=max;
  lastrefresheddate=null;
  refreshCalendar();
 }

 public void setDate(EDate date){
  // Copied so that navigation does not change the caller's object; null leaves the display as it
  // was.
  thedate=(date==null)?null:new EDate(date);
  refreshCalendar();
 }

 private void refreshCalendar(){ /*{{{*/
  if(thedate!=null){
   // An unchanged date skips the grid redraw, but the navigation buttons below are still
   // re-evaluated on every call.
   if(!thedate.equals(lastrefresheddate)){
    if(lastrefresheddate==null) lastrefresheddate=new EDate(thedate);
    else lastrefresheddate.copyFrom(thedate);

    int mymonth=thedate.getMonth();
    EDate runner=new EDate(thedate.getYear(),thedate.getMonth(),1,0,0,0);
  
    // Shifts the 1st so that 3 to 9 days of the previous month come first: a result of 2 becomes
    // 9, so the first row is all previous month. With at most 31 days the last day lands at index
    // 39 or less, inside the 42 cells.
    firstindex=(runner.getDayOfWeek()+(startsunday?1:0))%7;
    if(firstindex<3) firstindex+=7;
    // runner now holds the date of cell 0 and moves one day per cell.
    runner.decDay(true,firstindex);

    for(int i=0;i<42;i++){
     if(i%7==0){
      // Week numbers come from the locale's Calendar, taken for the first date of each row.
      thecalendar.setTime(runner.toDate());
      weeklabel[i/7].setText(Integer.toString(thecalendar.get(Calendar.WEEK_OF_YEAR)));
     }
     mybuttons[i].setText(Integer.toString(runner.getDay()));
     mybuttons[i].setEnabled(runner.getMonth()==mymonth &&
                             (mindate==null || runner.equalsOrLaterThan(mindate)) &&
                             (maxdate==null || maxdate.equalsOrLaterThan(runner)));
     runner.incDay(true);
    }
    // Cell of the selected day; with firstindex 5 and day 10 this is index 14.
    mybuttons[firstindex+thedate.getDay()-1].setSelected(true);
    monthname.setText(monthnameformatter.format(thedate.toDate()));
   }

   // prevyear is enabled only if the last day of the target month is on or after mindate, so any
   // month with one reachable day stays reachable.
   if(mindate!=null){
    // Last day of the same month one year back
    EDate testdate=new EDate(thedate.getYear()-1,thedate.getMonth(),1,0,0,0);
    testdate.setDay(testdate.getMaxDayOfCurrentMonth());
    prevyear.setEnabled(testdate.equalsOrLaterThan(mindate));
    testdate.setYMD(thedate.getYear(),thedate.getMonth(),1);
    // The day before the 1st is the last day of the previous month, which is the test for
    // prevmonth.
    testdate.decDay(true);
    prevmonth.setEnabled(testdate.equalsOrLaterThan(mindate));
   } else{
    prevyear.setEnabled(true);
    prevmonth.setEnabled(true);
   }
   if(maxdate!=null){
    // nextyear and nextmonth test the 1st of the target month against maxdate, since that is the
    // earliest day the month contains.
    EDate testdate=new EDate(thedate.getYear()+1,thedate.getMonth(),1,0,0,0);
    nextyear.setEnabled(maxdate.equalsOrLaterThan(testdate));
    testdate.setYMD(thedate.getYear(),thedate.getMonth(),1);
    testdate.incMonth(true);
    nextmonth.setEnabled(maxdate.equalsOrLaterThan(testdate));
   } else{
    nextyear.setEnabled(true);
    nextmonth.setEnabled(true);
   }
  }
 } /*}}}*/

 /**
  * One popup and one panel are shared by all callers and created on first use; popuppcl is the
  * caller listener currently attached.
  */
 private static JPopupMenu calendarpopup;
 private static CalendarPanel calendarpopuppanel;
 private static PropertyChangeListener popuppcl;
 public static void showPopup(EDate startdate, Component caller, int position, PropertyChangeListener pcl){
  showPopup(startdate,null,null,caller,position,pcl);
 }

 /** Displays a popup with a CalendarPanel sitting on a JPopupMenu.
  It displays the popup as position specifies, relative to the component caller.
  PCL is the PropertyChangeListener which will be called when the user selects a
  date.
  For a western position the right edge of the popup is aligned with the caller's,
  otherwise the left edge. For a northern position the popup is put above the
  caller, otherwise below.
 */
 public static void showPopup(EDate startdate, EDate mindate, EDate maxdate, Component caller, int position, PropertyChangeListener pcl){
  if(calendarpopup==null){
   calendarpopuppanel=new CalendarPanel();
   calendarpopuppanel.setDate(startdate);
   calendarpopuppanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
   calendarpopup=new JPopupMenu();
   calendarpopup.add(calendarpopuppanel);
   calendarpopup.pack();

   // Hides the popup after a day is clicked; this listener stays attached for the life of the
   // shared panel.
   calendarpopuppanel.addPropertyChangeListener("date",new PropertyChangeListener(){
    public void propertyChange(PropertyChangeEvent evt){
     calendarpopup.setVisible(false);
   }});
  }
  // Only one caller listener is attached at a time: a different pcl replaces the previous one, so
  // an earlier caller no longer receives dates.
  if(pcl!=popuppcl){
   if(popuppcl!=null) calendarpopuppanel.removePropertyChangeListener("date",popuppcl);
   popuppcl=pcl;
   calendarpopuppanel.addPropertyChangeListener("date",popuppcl);
  }
  // setMinDate and setMaxDate each clear the redraw cache, so the grid is drawn again with the new
  // bounds after the new date is set.
  calendarpopuppanel.setDate(startdate);
  calendarpopuppanel.setMinDate(mindate);
  calendarpopuppanel.setMaxDate(maxdate);

  // A popup that has never been shown may report zero size; showing it once at the caller's origin
  // gives it a real size for the offsets below.
  if(calendarpopup.getWidth()==0 || calendarpopup.getHeight()==0) calendarpopup.show(caller,0,0);

  // Example: a caller 100 wide and a popup 180 wide with position WEST give x=-80, which aligns
  // both right edges; NORTH with a popup 150 high gives y=-150.
  int x=(position==NORTH_WEST || position==WEST || position==SOUTH_WEST)?(caller.getWidth()-calendarpopup.getWidth()):0;
  int y=(position==NORTH_WEST || position==NORTH || position==NORTH_EAST)?(-calendarpopup.getHeight()):caller.getHeight();

  calendarpopup.show(caller,x,y);
 }

/*}}}*/
}
