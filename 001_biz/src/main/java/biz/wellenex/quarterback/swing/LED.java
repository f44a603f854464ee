package biz.wellenex.quarterback.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Eine Leuchtdiode. Die Leuchtdiode kann an, aus, bunt, blinkend sein, und
 * entweder als Kreis oder Viereck gezeichnet werden.
 */
@SuppressWarnings("serial")
public class LED extends JComponent {
	// Kreis ist 'radius' groß
	private int radius;
	private Dimension sd;
	private Color drawcolor, offcolor, bkcolor;
	// drawcolor: Die Farbe, in der die Leuchtdiode aufleuchtet
	// offcolor: Die Farbe, in der die Leuchtdiode erscheint, wenn sie aus ist
	// bkcolor: Hintergrundfarbe; ist sie null, wird kein Hintergrund gezeichnet
	private int offtime, ontime;
	private boolean ison, blinkon, isblinking, autorepaint, issquare, drawoff;
	private Timer blinktimer;

	public LED(int radius) {
		super();
		sd = new Dimension(radius, radius);
		this.radius = radius;
		drawcolor = Color.RED;
		offcolor = drawcolor.darker().darker();
		bkcolor = null;
		ison = true;
		isblinking = false;
		autorepaint = false;
		issquare = false;
		drawoff = true;
		offtime = ontime = 500;
		blinktimer = new Timer(ontime, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!isblinking)
					return;
				blinkon = !blinkon;
				blinktimer.setDelay(blinkon ? ontime : offtime);
				blinktimer.start();
				repaint();
			}
		});
		blinktimer.setRepeats(false);
	}

	public Dimension getMaximumSize() {
		return sd;
	}

	public Dimension getMinimumSize() {
		return sd;
	}

	public Dimension getPreferredSize() {
		return sd;
	}

	/**
	 * Damit LED automatisch repaintet
	 */
	public void setAutoRepaint(boolean bool) {
		autorepaint = bool;
	}

	public boolean isAutoRepaint() {
		return autorepaint;
	}

	/**
	 * Stellt ein, ob ein Quadrat gezeichnet werden soll oder ein Kreis.
	 */
	public void setSquare(boolean bool) {
		issquare = bool;
	}

	public boolean isSquare() {
		return issquare;
	}

	/**
	 * Stellt ein, ob die Leuchtdiode zu sehen sein soll, wenn sie aus ist.
	 */
	public void setDrawOff(boolean bool) {
		drawoff = bool;
	}

	public boolean isDrawOff() {
		return drawoff;
	}

	/**
	 * Stellt ein, in welcher Farbe die Leuchtdiode leuchten soll.
	 */
	public void setColor(Color c) {
		drawcolor = c;
		offcolor = drawcolor.darker().darker();
		if (autorepaint)
			repaint();
	}

	public Color getColor() {
		return drawcolor;
	}

	/**
	 * An oder aus
	 */
	public void setOn(boolean bool) {
		if (bool == ison)
			return;
		ison = bool;
		if (autorepaint)
			repaint();
	}

	public boolean isOn() {
		return ison;
	}

	public void setBlinking(boolean bool) {
		if (bool == isblinking)
			return;
		isblinking = bool;
		if (isblinking) {
			blinkon = !ison;
			blinktimer.setDelay(blinkon ? ontime : offtime);
			blinktimer.start();
		} else
			blinktimer.stop();
		repaint();
	}

	public boolean isBlinking() {
		return isblinking;
	}

	public void setBackground(Color c) {
		bkcolor = c;
		if (autorepaint)
			repaint();
	}

	/*
	 * Zeichnet den Kreis oder das Quadrat, bei gesetzter Hintergrundfarbe
	 * auch den Hintergrund.
	 */
	public void paint(Graphics g) {
		Dimension thesize = getSize();
		boolean on = isblinking ? blinkon : ison;
		if (issquare) {
			g.setColor(on ? drawcolor : drawoff || bkcolor == null ? offcolor : bkcolor);
			g.fillRect(0, 0, thesize.width, thesize.height);
		} else {
			if (bkcolor != null) {
				g.setColor(bkcolor);
				g.fillRect(0, 0, thesize.width, thesize.height);
				if (!drawoff && ((isblinking ? !blinkon : !ison)))
					return;
			}
			g.setColor(on ? drawcolor : offcolor);
			g.fillOval((thesize.width - radius) / 2,
					(thesize.height - radius) / 2,
					radius, radius);
		}
	}
}
