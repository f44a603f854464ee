/*
 * Defines a Metal look-and-feel theme whose eight colours come from one of six named palettes,
 * optionally inverted, and whose seven fonts come from a key-value map with built-in fallbacks.
 * The main constructor picks the colours, then builds the fonts, then copies several of both into
 * UIManager under standard keys and custom ones such as TimeLine and DateField. Creating a theme
 * therefore also changes global Swing defaults. The other constructors only fill in defaults for
 * the main one, and the overridden getters hand the chosen values to the Metal look and feel.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class MyMetalTheme extends DefaultMetalTheme {

	/**
	 * Order matters: setColors maps a name to its index here and switches on that index, so index
	 * 1 is "ocean" and so on.
	 */
	private static final String[] themes = {
		"default",
		"ocean",
		"jungle",
		"desert",
		"bwcontrast",
		"psycodelic"
	};
	
	/**
	 * Defaults keyed "role.family", "role.bold" and "role.italic" for eight roles; bold and italic
	 * are strings later parsed with Boolean.
	 */
	private static final Map defaultfonts = new HashMap();
	static {
		defaultfonts.put("control.family", "SansSerif");
		defaultfonts.put("control.bold", "True");
		defaultfonts.put("control.italic", "False");
		defaultfonts.put("menu.family", "SansSerif");
		defaultfonts.put("menu.bold", "True");
		defaultfonts.put("menu.italic", "False");
		defaultfonts.put("sub.family", "SansSerif");
		defaultfonts.put("sub.bold", "False");
		defaultfonts.put("sub.italic", "False");
		defaultfonts.put("system.family", "SansSerif");
		defaultfonts.put("system.bold", "False");
		defaultfonts.put("system.italic", "False");
		defaultfonts.put("user.family", "SansSerif");
		defaultfonts.put("user.bold", "False");
		defaultfonts.put("user.italic", "False");
		defaultfonts.put("window.family", "SansSerif");
		defaultfonts.put("window.bold", "True");
		defaultfonts.put("window.italic", "False");
		defaultfonts.put("input.family", "Monospaced");
		defaultfonts.put("input.bold", "True");
		defaultfonts.put("input.italic", "False");
		defaultfonts.put("title.family", "SansSerif");
		defaultfonts.put("title.bold", "True");
		defaultfonts.put("title.italic", "False");
	}
	
	// Class-Members
	// the following 8 colors can be set
	private ColorUIResource black = null;
	/**
	 * Like black, each colour is filled only by setColors and read back through the overridden
	 * getters.
	 */
	private ColorUIResource white = null;
	private ColorUIResource primary1 = null;
	private ColorUIResource primary2 = null;
	private ColorUIResource primary3 = null;
	private ColorUIResource secondary1 = null;
	private ColorUIResource secondary2 = null;
	private ColorUIResource secondary3 = null;
	// and these 7 fonts too
	private FontUIResource controlTextFont = null;
	/**
	 * Like controlTextFont, each font is filled only by setThemeFonts.
	 */
	private FontUIResource menuTextFont = null;
	private FontUIResource subTextFont = null;
	private FontUIResource systemTextFont = null;
	private FontUIResource userTextFont = null;
	private FontUIResource windowTitleFont = null;
	private FontUIResource titleFont = null;

	// constructor for a theme using additional given fonts and the chosen size for the base font
	public MyMetalTheme(Map f, String prefix, int fontsize, String c, boolean colinv) {
		super();
		// Colours and fonts are set first because the UIManager entries below read them through
		// the getters and fields.
		this.setColors(c,colinv);
		setThemeFonts(f, prefix, fontsize);
		// These puts overwrite global UIManager defaults each time a theme is built, so the last
		// theme constructed sets them.
		UIManager.put("List.font",systemTextFont);
		UIManager.put("Title.font",titleFont);
		UIManager.put("Title.background",getPrimary2());
		UIManager.put("Title.foreground",getBlack());
		UIManager.put("Table.font",systemTextFont);
		UIManager.put("TableHeader.font",systemTextFont);
		UIManager.put("TimeLine.font",systemTextFont);
		UIManager.put("TimeLine.foreground",getBlack());
		UIManager.put("TimeLine.background",getWhite());
		UIManager.put("TimeLine.inactiveForeground", getSecondary1());
		UIManager.put("DateField.font",userTextFont);
		UIManager.put("DateField.foreground",getBlack());
		UIManager.put("DateField.background",getWhite());
		UIManager.put("DateField.inactiveBackground",getSecondary3());
		UIManager.put("DateField.selectionForeground",getBlack());
		UIManager.put("DateField.selectionBackground",getPrimary3());
		UIManager.put("DateField.caretForeground",getBlack());
		UIManager.put("Indicator.enabled",getPrimary2());
		UIManager.put("Indicator.disabled",getSecondary3());
	}
	// constructor for a theme using the default fonts
	public MyMetalTheme(int fontsize, String c, boolean colinv) {
		// Passes the defaults map itself with an empty prefix, so every lookup finds its key in
		// defaultfonts directly.
		this(defaultfonts, "", fontsize, c, colinv);
	}
	// constructor for a theme using the default fonts, colors not inverted
	public MyMetalTheme(int fontsize, String c) {
		this(fontsize, c, false);
	}
	// standard constructor
	public MyMetalTheme(int fontsize) {
		this(fontsize, "default");
	}
	// standard constructor
	public MyMetalTheme() {
		// Same as MyMetalTheme(12): size 12 and the default palette.
		this(12,"default");
	}
	
	// static methods
	public static final String[] getThemes() {
		return themes;
	}
	public static final Map getDefaultFontValues() {
		// Returns the shared map itself, so changes made through it alter the defaults and
		// fallbacks of every later theme.
		return defaultfonts;
	}
	
	// Methods for using given/own fonts
	private void setThemeFonts(Map f, String prefix, int fontsize) {
		// Sizes below 3 are raised to 3; e.g. 1 gives base fonts of 3 and a title font of 7.
		if ( fontsize < 3 ) fontsize = 3;

		controlTextFont = getFUIR(f, prefix, "control", fontsize);
		menuTextFont = getFUIR(f, prefix, "menu", fontsize);
		subTextFont = getFUIR(f, prefix, "sub", fontsize);
		systemTextFont = getFUIR(f, prefix, "system", fontsize);
		userTextFont = getFUIR(f, prefix, "user", fontsize);
		windowTitleFont = getFUIR(f, prefix, "window", fontsize);
		// The title font is 4 points larger than the rest: a base of 12 gives 16.
		titleFont = getFUIR(f, prefix, "title", fontsize+4);
	}
	private FontUIResource getFUIR(Map f, String prefix, String fontname, int fontsize) {
		String family = getFUIRPart(f, prefix, fontname+".family");
		// Boolean's string constructor yields true only for "true" in any case, so "True" counts
		// and a missing value gives false.
		boolean bold = new Boolean(getFUIRPart(f, prefix, fontname+".bold")).booleanValue();
		boolean italic = new Boolean(getFUIRPart(f, prefix, fontname+".italic")).booleanValue();
		// Maps the two flags to a Font style: both set gives BOLD|ITALIC, neither gives PLAIN.
		int style = bold ? (italic ? Font.BOLD|Font.ITALIC : Font.BOLD) : (italic ? Font.ITALIC : Font.PLAIN);
		return new FontUIResource(family, style, fontsize);
	}
	private String getFUIRPart(Map f, String prefix, String fontnamepluspart) {
		// Tries the prefixed key first, then the unprefixed default; e.g. prefix "ui." and part
		// "menu.bold" tries "ui.menu.bold", then "menu.bold".
		String s = (String) f.get(prefix+fontnamepluspart);
		if (s == null) s = (String)defaultfonts.get(fontnamepluspart);
		return s;
	}
	
	// Methods for using own colors
	private void setColors(String c, boolean inv) {
		int colortheme = 0;
		while ( colortheme < themes.length && !themes[colortheme].equals(c) ) colortheme++;
		if ( colortheme >= themes.length ) colortheme = 0;
		switch (colortheme) {
		case 1: // ocean
			black = super.getBlack();
			white = new ColorUIResource(240,255,240); // honeydew
			primary1 = new ColorUIResource(102,102,153); // dark blue
			primary2 = new ColorUIResource(153,153,204); // like light blue
			primary3 = new ColorUIResource(204,204,255); // very light blue (lavendel)
			secondary1 = new ColorUIResource(95,95,110); // dark gray with a tint of blue
			secondary2 = new ColorUIResource(142,142,164); // darker lavendel
			secondary3 = new ColorUIResource(190,190,214); // light lavendel
			break;
		case 2: // jungle
			black = super.getBlack();
			white = new ColorUIResource(240,255,240);
			primary1 = new ColorUIResource(102,153,102); // dark green
			primary2 = new ColorUIResource(153,204,153); // like light green
			primary3 = new ColorUIResource(204,255,204);
			secondary1 = new ColorUIResource(95,110,95);
			secondary2 = new ColorUIResource(142,164,142);
			secondary3 = new ColorUIResource(190,214,190);
			break;
		case 3: // desert
			black = super.getBlack();
			white = super.getWhite();
			primary1 = new ColorUIResource(153,102,102); // dark red
			primary2 = new ColorUIResource(204,153,153); // like light red
			primary3 = new ColorUIResource(255,204,204);
			secondary1 = new ColorUIResource(110,95,95);
			secondary2 = new ColorUIResource(164,142,142);
			secondary3 = new ColorUIResource(214,190,190);
			break;
		case 4: // black/white
			black = super.getBlack();
			white = super.getWhite();
			primary1 = new ColorUIResource(100,100,100); // dark gray
			primary2 = new ColorUIResource(127,127,127); // gray
			primary3 = new ColorUIResource(240,240,240); // bright gray
			secondary1 = new ColorUIResource(15,15,15); // dark even for dark gray (nearly black)
			secondary2 = primary2; // same gray
			secondary3 = primary3; // more brightness
			break;
		case 5: // psycodelic
			black = new ColorUIResource(5,16,3); // almost dark green
			white = new ColorUIResource(253,253,230);
			primary1 = new ColorUIResource(80,120,100); // greenish medium gray
			primary2 = new ColorUIResource(200,160,180); // pink purple
			primary3 = new ColorUIResource(200,230,230);
			secondary1 = new ColorUIResource(100,80,60); // greenish medium dark gray
			secondary2 = new ColorUIResource(175,175,125); // green gray
			secondary3 = new ColorUIResource(220,190,220); // rose
			break;
		// The super getters are called because this class overrides them to return these fields,
		// which are not yet set here.
		case 0: // default
		default:
			// make sure that all colors are set to the overridden (default) values
			black = super.getBlack();
			white = super.getWhite();
			primary1 = super.getPrimary1();
			primary2 = super.getPrimary2();
			primary3 = super.getPrimary3();
			secondary1 = super.getSecondary1();
			secondary2 = super.getSecondary2();
			secondary3 = super.getSecondary3();
			break;
		}
		// Inversion swaps black with white and the dark and light ends of both scales, leaving
		// primary2 and secondary2; e.g. ocean's primary1 (102,102,153) becomes primary3.
		if (inv) {
			ColorUIResource swp = black; black = white; white = swp;
			swp = primary1; primary1 = primary3; primary3 = swp;
			swp = secondary1; secondary1 = secondary3; secondary3 = swp;
		}
	}
	
	// Methods that return the attributes of this theme
	public String getName() {
		// The same name is reported whatever palette and fonts were chosen.
		return "MyMetal";
	}
	/**
	 * These getters return the values chosen by setColors and setThemeFonts in place of
	 * DefaultMetalTheme's own.
	 */
	protected ColorUIResource getPrimary1() {
		return primary1;
	}
	protected ColorUIResource getPrimary2() {
		return primary2;
	}
	protected ColorUIResource getPrimary3() {
		return primary3;
	}
	protected ColorUIResource getSecondary1() {
		return secondary1;
	}
	protected ColorUIResource getSecondary2() {
		return secondary2;
	}
	protected ColorUIResource getSecondary3() {
		return secondary3;
	}
	protected ColorUIResource getBlack() {
		return black;
	}
	protected ColorUIResource getWhite() {
		return white;
	}
	public FontUIResource getControlTextFont() {
		return controlTextFont;
	}
	public FontUIResource getMenuTextFont() {
		return menuTextFont;
	}
	public FontUIResource getSubTextFont() {
		return subTextFont;
	}
	public FontUIResource getSystemTextFont() {
		return systemTextFont;
	}
	public FontUIResource getUserTextFont() {
		return userTextFont;
	}
	public FontUIResource getWindowTitleFont() {
		return windowTitleFont;
	}
	public FontUIResource getTitleFont() {
		return titleFont;
	}
}
