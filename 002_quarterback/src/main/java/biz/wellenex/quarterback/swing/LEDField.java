package biz.wellenex.quarterback.swing;

import javax.swing.JComponent;

/** LEDField is a component drawing several filled circles (or squares).
 * It can be drawn in on and off colors.
 * Different paint modes can be requested.
 */

public class LEDField extends JComponent{
    private int xcount,ycount;
    private int xsize,ysize;
    private int xdist, ydist;
    private int xshift, yshift;
    private java.awt.Color drawcolor,offcolor;
    private java.awt.Color bkcolor;
    private java.awt.Dimension mysize;
    private boolean autorepaint, issquare, drawoff;
    private int [] values;
    private int drawmode=FULL;            

    /** Full repaint
     */
    public final static int FULL=1;
    /**
     * Repaint after "left scroll"
     */
    public final static int LEFTSCROLL=2;

    /** Creates a new instance of LEDField of size xcount*ycount.
     * The radius of the circles will be xsize (ysize) and the distance between neighbours
     * will be xdist (ydist) in x- (y-)direction.
     */
    public LEDField(int xcount,int ycount, int xsize, int ysize, int xdist, int ydist){
        super();
        this.xcount=xcount;
        this.ycount=ycount;
        this.xsize=xsize;
        this.ysize=ysize;
        this.xdist=xdist;
        this.ydist=ydist;
        // The pitch from one LED's left (top) edge to the next.
        xshift=xsize+xdist;
        yshift=ysize+ydist;
        drawcolor=java.awt.Color.red;
        offcolor=drawcolor.darker().darker();
        bkcolor=null;
        autorepaint=false;
        issquare=false;
        drawoff=true;
        // For 8 columns of size 5 with distance 2, the width is 8*5+7*2=54. A count of 0 gives a
        // width of -xdist.
        mysize=new java.awt.Dimension(xcount*xsize+(xcount-1)*xdist,
            ycount*ysize+(ycount-1)*ydist);
    }
    public java.awt.Dimension getMaximumSize(){
        return mysize;
    }
    public java.awt.Dimension getMinimumSize(){
        return mysize;
    }
    public java.awt.Dimension getPreferredSize(){
        return mysize;
    }
    /** Resets LEDField to FULL paint mode.
     */
    public void invalidate(){
        // After a layout change the pixels a scroll would copy no longer match, so the next paint
        // is a full one.
        drawmode=FULL;
        super.invalidate();
    }
    /** When set to true, repaint() is called when a property of the LED changes.
     * Calling ({@link #setValues} will immediately call repaint().
     */
    public void setAutoRepaint(boolean flag){
        autorepaint=flag;
    }
    /** Test whether each change of colour triggers a repaint()
     */
    public boolean isAutoRepaint(){
        return autorepaint;
    }
    
    /** When set to true, the circles are replaced by squares.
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
    /** Set the normal color of the LEDField.
     * The default color when the LED is off is a darkened version of this color
     * @postcond if(isAutoRepaint()), repaint() is called.
     */
    public void setColor(java.awt.Color color){
        drawcolor=color;
        offcolor=drawcolor.darker().darker();
        if(autorepaint) repaint();
    }
    /** Set the background colour of the LEDFields
     * Setting the background to null sets it transparent.
     * @postcond if(isAutoRepaint()) repaint() is called
     */
    public void setBackground(java.awt.Color color){
        bkcolor=color;

        if(autorepaint) repaint();
    }
    /** Set paint mode of the next paint.
     */
    public void setNextPaintMode(int mode){
        // This applies to one paint only; paint() resets the mode to FULL.
        drawmode=mode;
    }
    /** Set the values displayed.
     * Each bit of each int in the array controls one LED.
     */
    public void setValues(int[] newvals){
        // The array is kept, not copied, so later changes to it show on the next paint.
        values=newvals;
        if(autorepaint) repaint();
    }
    /**
     * Bit y, counted from the least significant bit, drives row y from the top. After 32 shifts
     * the mask is 0, so rows from 32 on are always off.
     */
    private void paintColumn(java.awt.Graphics g, int currvalue, int left){
        int mask=1,top=0;
        for(int y=0;y<ycount;y++){
            if((currvalue&mask)!=0)  g.setColor(drawcolor);
            else{
                if(!drawoff){
                    // skip drawing, but still advance to the next row
                    mask<<=1;
                    top+=yshift;
                    continue;
                }
                g.setColor(offcolor);
            }
            if(issquare)
                g.fillRect(left,top,xsize,ysize);
            else
                g.fillOval(left,top,xsize,ysize);
            mask<<=1;
            top+=yshift;
        }
    }
    private void paintFully(java.awt.Graphics g){
        if(bkcolor!=null){
            java.awt.Dimension realsize=getSize();
            g.setColor(bkcolor);
            g.fillRect(0,0,realsize.width,realsize.height);
        }
        for(int x=0,left=0;x<xcount;x++){
            // A null or too short array shows the missing columns as all off.
            paintColumn(g,values!=null && x<values.length ? values[x] : 0,left);
            left+=xshift;
        }
    }

    private void paintLeftScroll(java.awt.Graphics g){
        // The copy shifts columns 1..xcount-1 left by one pitch. E.g. with 8 columns of 5 and
        // distance 2, 47 pixels starting at 7 are copied to 0. Only the last column is then drawn
        // from values.
        int copystart=xsize+xdist;
        int copywidth=(xcount-1)*xsize+(xcount-2)*xdist;
        g.copyArea(copystart,0,copywidth,mysize.height,-copystart,0);
        int x=xcount-1;
        paintColumn(g,values!=null && x<values.length ? values[x] : 0,x*xshift);
    }

    /** Internal method to draw the LED.
     * @nodoc
     */
    public void paint(java.awt.Graphics g){
        switch(drawmode){
            case FULL:
                paintFully(g);
            case LEFTSCROLL:
                paintLeftScroll(g);
                break;
            default:
        }
        paintFully(g);        
        // A LEFTSCROLL request therefore never outlives one paint.
        drawmode=FULL;
    }
}
