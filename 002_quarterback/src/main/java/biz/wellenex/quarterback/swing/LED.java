package biz.wellenex.quarterback.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/** LED is a component drawing a filled circle (or square).
 * It can be drawn in on and off colors and do the blinking by itself.
 */
public class LED extends JComponent{
    private int radius;
    private java.awt.Dimension sd;
    private java.awt.Color drawcolor,offcolor;
    private java.awt.Color bkcolor;
    private int offtime, ontime;
    private boolean ison,blinkon,isblinking;
    private Timer blinktimer;
    private boolean autorepaint, issquare, drawoff;
    /** Creates a new instance of LED.
     * @param size Diameter of the circle (side of the square)
     * @postcond setOn(true), setBlinking(false), autorepaint=false, off time and on time
     *     are 500 milliseconds (= 0.5 seconds), not quadratic.
     */
    
    public LED(int size){
        super();
        // The same Dimension is returned as minimum, maximum and preferred size, so layouts keep
        // the LED at exactly size by size.
        sd=new java.awt.Dimension(size,size);
        radius=size;
        drawcolor=java.awt.Color.red;
        offcolor=drawcolor.darker().darker();
        bkcolor=null;
        ison=true;
        isblinking=false;
        autorepaint=false;
        issquare=false;
        drawoff=true;
        offtime=ontime=500;
        // The timer is one-shot (see setRepeats below) and is re-armed on each tick, so the on and
        // off phases can have different delays.
        blinktimer=new Timer(ontime,new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // A tick still queued after setBlinking(false) is ignored and does not re-arm the
                // timer.
                if(isblinking==false) return;
                blinkon=!blinkon;
                // The delay is chosen for the phase just entered.
                blinktimer.setDelay(blinkon ? ontime : offtime);
                blinktimer.start();
                repaint();
            }
        });
        blinktimer.setRepeats(false);
    }
    public java.awt.Dimension getMaximumSize(){
        return sd;
    }
    public java.awt.Dimension getMinimumSize(){
        return sd;
    }
    public java.awt.Dimension getPreferredSize(){
        return sd;
    }
    /** When set to true, repaint() is called when a property of the LED changes.
     */
    public void setAutoRepaint(boolean flag){
        autorepaint=flag;
    }
    /** Test whether each change of colour triggers a repaint()
     */
    public boolean isAutoRepaint(){
        return autorepaint;
    }
    
    /** When set to true, the circle is replaced by a square.
     */
    public void setSquare(boolean flag){
        issquare=flag;
    }
    /** Test whether the shape of this LED is a
     * {@link #setSquare(boolean) square}
     */
    public boolean isSquare(){
        return issquare;
    }
    /** Allow drawing the off part of the LED
     */
    public void setDrawOff(boolean flag){
        drawoff=flag;
    }
    /** Test whether off part of the LED are drawn
     */
    public boolean isDrawOff(){
        return drawoff;
    }
    /** Set the normal color of the LED.
     * The color when the LED is off is a darkened version of this color
     * @postcond if(isAutoRepaint()), repaint() is called.
     */
    public void setColor(java.awt.Color color){
        drawcolor=color;
        // A null color throws a NullPointerException from darker().
        offcolor=drawcolor.darker().darker();
        if(autorepaint) repaint();
    }
    /** Switch the LED on or off
     */
    public void setOn(boolean flag){
        if(flag==ison) return;
        ison=flag;
        if(autorepaint) repaint();
    }
    /** Test if the LED is currently on
     * @note This is true even when the LED is currently not blinking.
     */
    public boolean isOn() {
        return ison;
    }
    /** Switch the led to flash or not
     * @postcond: {@link #repaint} is always called
     */
    public void setBlinking(boolean flag){
        if(flag==isblinking) return;
        isblinking=flag;
        if(isblinking){
            // Blinking starts in the opposite of the steady state, so the repaint below shows a
            // change at once.
            blinkon=!ison;
            blinktimer.setDelay(blinkon ? ontime : offtime);
            blinktimer.start();
        }
        else blinktimer.stop();
        repaint();
    }
    /** Test if the LED is currently flashing
     */
    public boolean isBlinking(){
        return isblinking;
    }
    /** Set the background colour of the LED
     * Setting the background to null sets it transparent.
     * @postcond if(isAutoRepaint()) repaint() is called
     */
    public void setBackground(java.awt.Color color){
	    // Only paint() reads bkcolor; the JComponent background property is left unchanged.
	    bkcolor=color;
        
        if(autorepaint) repaint();
    }
    /** Internal method to draw the LED.
     * @nodoc
     */
    public void paint(java.awt.Graphics g){
        java.awt.Dimension thesize=getSize();
        
        if(issquare){
            // While blinking, blinkon decides instead of ison. When off and drawoff is false, the
            // square takes the background colour, but with a null background it still uses
            // offcolor.
            g.setColor((isblinking ? blinkon : ison) ? drawcolor :
                    (drawoff||null==bkcolor)? offcolor : bkcolor  );
            g.fillRect(0,0,thesize.width,thesize.height);
        }
        else{
            if(bkcolor!=null){
                g.setColor(bkcolor);
                g.fillRect(0,0,thesize.width,thesize.height);
                // When off and drawoff is false, only the background is left visible.
                if(!drawoff && (isblinking ? !blinkon : !ison)) return;
            }
            g.setColor((isblinking ? blinkon : ison) ? drawcolor : offcolor );
            // The circle is centred, e.g. size 20 in a 30x30 area starts at 5,5.
            g.fillOval( (thesize.width-radius)/2,(thesize.height-radius)/2,
                    radius,radius);
        }
    }
}
