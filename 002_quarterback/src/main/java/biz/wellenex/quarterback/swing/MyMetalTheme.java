/*
 * A Metal look-and-feel theme that picks its eight colors from a named palette, optionally
 * swapping light and dark tones, and builds its eight fonts from a table of family, bold and
 * italic entries at a given point size. The main constructor fills the color fields, then the font
 * fields, and only then copies them into the global UIManager defaults, so the getters it calls
 * already return the chosen values. The shorter constructors chain down to it with defaults for
 * the omitted arguments. The overridden getters hand the stored values to the Metal look and feel.
 */
package biz.wellenex.quarterback.swing;

import java.awt.Font;
import java.util.Hashtable;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

public class MyMetalTheme extends DefaultMetalTheme {

  /**
   * A name's position is its case number in setColors, so a new name needs a case at the same
   * index; otherwise it gets the default palette.
   */
  private static final String[] themes = {"default",
      "ocean",
      "jungle",
      "desert",
      "bwcontrast",
      "psycodelic"
  };

  private static final String[] fonts = {"control",  "menu",   "sub",
      "system", "user",  "window", "input", "title"};

  /**
   * Fallback font table keyed "<name>.family", "<name>.bold" and "<name>.italic", where name is
   * control, menu, sub, system, user, window, input or title. The bold and italic strings are
   * parsed with Boolean, so only a case-insensitive "true" counts as set.
   */
  private static final Hashtable defaultfonts = new Hashtable();
   static {
    defaultfonts.put("control.family", "SansSerif");
    defaultfonts.put("control.bold",   "True");
    defaultfonts.put("control.italic", "False");

    defaultfonts.put("menu.family", "SansSerif");
    defaultfonts.put("menu.bold",   "True");
    defaultfonts.put("menu.italic", "False");

    defaultfonts.put("sub.family", "SansSerif");
    defaultfonts.put("sub.bold",   "False");
    defaultfonts.put("sub.italic", "False");

    defaultfonts.put("system.family", "SansSerif");
    defaultfonts.put("system.bold",   "False");
    defaultfonts.put("system.italic", "False");

    defaultfonts.put("user.family", "SansSerif");
    defaultfonts.put("user.bold",   "False");
    defaultfonts.put("user.italic", "False");

    defaultfonts.put("window.family", "SansSerif");
    defaultfonts.put("window.bold",   "True");
    defaultfonts.put("window.italic", "False");

    // Input text is the only entry using the Monospaced family.
    defaultfonts.put("input.family", "Monospaced");
    defaultfonts.put("input.bold",   "True");
    defaultfonts.put("input.italic", "False");

    defaultfonts.put("title.family", "SansSerif");
    defaultfonts.put("title.bold",   "True");
    defaultfonts.put("title.italic", "False");
  }

  /**
   * Remain null until setColors runs in the constructor.
   */
  private ColorUIResource black    = null,
      white    = null,
      primary1 = null,  primary2    = null,  primary3    = null,
      secondary1 = null,secondary2 = null,secondary3 = null;

  private FontUIResource controlTextFont = null,
      menuTextFont    = null,
      subTextFont     = null,
      systemTextFont  = null,
      userTextFont    = null,
      windowTitleFont = null,
      inputFont       = null,
      titleFont       = null;

  /**
   * Font keys are looked up as prefix plus key, e.g. prefix "app." reads "app.menu.bold", and any
   * key missing there falls back to the unprefixed default. Each construction overwrites these
   * UIManager entries for the whole application.
   */
  public MyMetalTheme(Hashtable f, String prefix,
                      int fontsize, String colortheme, boolean colinv) {
    setColors(colortheme, colinv);
    setThemeFonts(f, prefix, fontsize);

    // The title font is 4 points larger than the others, set by setThemeFonts.
    UIManager.put("List.font", systemTextFont);
    UIManager.put("Title.font", titleFont);
    UIManager.put("Title.background", getPrimary2());
    UIManager.put("Title.foreground", getBlack());

    UIManager.put("Table.font", systemTextFont);
    UIManager.put("TableHeader.font", systemTextFont);

    // UIManager accepts any key, so these non-standard entries carry palette colors and fonts for
    // components that look them up by name.
    UIManager.put("TimeLine.font",         systemTextFont);
    UIManager.put("TimeLine.foreground",   getBlack());
    UIManager.put("TimeLine.background", getWhite());
    UIManager.put("TimeLine.inactiveForeground", getSecondary1());
    UIManager.put("DateField.font",               userTextFont);
    UIManager.put("DateField.foreground",   getBlack());
    UIManager.put("DateField.background", getWhite());
    UIManager.put("DateField.inactiveBackground", getSecondary3());
    UIManager.put("DateField.selectionForeground", getBlack());
    UIManager.put("DateField.selectionBackground", getPrimary3());
    UIManager.put("DateField.caretForeground",     getBlack());

    UIManager.put("Indicator.enabled",  getPrimary2());
    UIManager.put("Indicator.disabled", getSecondary3());
  }

  /**
   * The empty prefix makes every lookup hit the default table directly.
   */
  public MyMetalTheme(int fontsize, String colortheme, boolean colinv) {
    this(defaultfonts, "", fontsize, colortheme, colinv);
  }


  public MyMetalTheme(int fontsize, String colortheme) {
    this(fontsize, colortheme, false);
  }

  public MyMetalTheme(int fontsize) {
    this(fontsize, "default");
  }

  /**
   * 12-point fonts, "default" palette, no inversion.
   */
  public MyMetalTheme() {
    this(12, "default");
  }

  /**
   * Returns the internal array itself, in case order.
   */
  public static final String[] getThemes() {
    return themes;
  }

  /**
   * returns default font values as a Hashtable. Records are keyed
   * with something like $STAR.family. family can be any value system
   * has, eg SansSerif, bold and italic are boolean. STAR is one of:
   * <UL><LI>
   * control  - This is the control text font.
   * <li>
   * menu     - This is the font to use for menu items.
   * <li>
   * sub      - This is the font to use for a user subtext.
   * <li>
   * system   - This is a small plain system text font.
   * <li>
   * user     - User text is slightly smaller than normal.
   * <li>
   * window   - This is the window title font
   * <li>
   * input    - This is the font for input.
   * <li>
   * title    - title, 4 points larger than the others
   * </UL>
   *
   */
  public static final Hashtable getDefaultFontValues() {
    return defaultfonts;
  }

  /**
   * Sizes below 3 are raised to 3, e.g. 1 becomes 3 and the title font 7.
   */
  private void setThemeFonts(Hashtable f, String prefix, int fontsize) {
    if (fontsize < 3)
      fontsize = 3;

    controlTextFont = getFUIR(f, prefix, "control", fontsize);
    menuTextFont = getFUIR(f, prefix, "menu", fontsize);
    subTextFont = getFUIR(f, prefix, "sub", fontsize);
    systemTextFont = getFUIR(f, prefix, "system", fontsize);
    userTextFont = getFUIR(f, prefix, "user", fontsize);
    windowTitleFont = getFUIR(f, prefix, "window", fontsize);
    inputFont = getFUIR(f, prefix, "input", fontsize);
    titleFont = getFUIR(f, prefix, "title", fontsize + 4);
  }

  /**
   * A missing bold or italic entry parses as false, since Boolean of null is false.
   */
  private FontUIResource getFUIR(Hashtable f, String prefix,
                            String fontname, int fontsize) {
    String family = getFUIRPart(f, prefix, fontname+".family");

    boolean bold = (new Boolean(getFUIRPart(f, prefix, fontname+".bold"))).
                   booleanValue();

    boolean italic = (new Boolean(getFUIRPart(f, prefix, fontname+".italic"))).
                   booleanValue();

    // BOLD plus ITALIC equals their bitwise OR, because the two flags are distinct bits.
    int style = bold?(italic?Font.BOLD+Font.ITALIC:Font.BOLD)
                    :(italic?Font.ITALIC:Font.PLAIN);

    return (new FontUIResource(family, style, fontsize));
  }

  /**
   * Returns null when neither the prefixed key nor the default key exists.
   */
  private String getFUIRPart(Hashtable f, String prefix,
                             String fontnamepluspart) {
    String s = (String) f.get(prefix+fontnamepluspart);

    if (s == null)
      s = (String) defaultfonts.get(fontnamepluspart);

    return s;
  }

  /**
   * The linear search leaves an unknown or null name at index 0, the default palette; null never
   * equals a name.
   */
  private void setColors(String c, boolean inv) {
    int colortheme = 0;
    while (colortheme < themes.length &&
           !themes[colortheme].equals(c))
      colortheme++;

    if (colortheme >= themes.length)
      colortheme = 0;

    switch (colortheme) {
      case 1 : // ocean like
               black = super.getBlack();
               white = new ColorUIResource(240,255,240);
               primary1 = new ColorUIResource(102,102,153);
               primary2 = new ColorUIResource(153,153,204);
               primary3 = new ColorUIResource(204,204,255);
               secondary1 = new ColorUIResource(95,95,110);
               secondary2 = new ColorUIResource(142,142,164);
               secondary3 = new ColorUIResource(190,190,214);
               break;

      case 2 : // jungles theme
               black = super.getBlack();
               white = new ColorUIResource(240,255,240);
               primary1 = new ColorUIResource(102,153,102);
               primary2 = new ColorUIResource(153,204,153);
               primary3 = new ColorUIResource(204,255,204);
               secondary1 = new ColorUIResource(95,110,95);
               secondary2 = new ColorUIResource(142,164,142);
               secondary3 = new ColorUIResource(190,214,190);
               break;

      case 3 : // deserts theme
               black = super.getBlack();
               white = super.getWhite();
               primary1= new ColorUIResource(153,102,102);
               primary2= new ColorUIResource(204,153,153);
               primary3= new ColorUIResource(255,204,204);
               secondary1= new ColorUIResource(110,95,95);
               secondary2= new ColorUIResource(164,142,142);
               secondary3= new ColorUIResource(214,190,190);
               break;

    // secondary2 and secondary3 share the same objects as primary2 and primary3.
    case 4   : // bwcontrast
               black = super.getBlack();
               white = super.getWhite();
               primary1 = new ColorUIResource(100, 100, 100);
               primary2 = new ColorUIResource(127, 127, 127);
               primary3 = new ColorUIResource(240, 240, 240);
               secondary1 = new ColorUIResource(15, 15, 15);
               secondary2 = primary2;
               secondary3 = primary3;
               break;

    case 5   : // psycodelic
               black = new ColorUIResource(5, 16, 3);
               white= new ColorUIResource(253,253,230);
               primary1 = new ColorUIResource(80, 120, 100);
               primary2 = new ColorUIResource(200, 160, 180);
               primary3 = new ColorUIResource(200, 230, 230);
               secondary1= new ColorUIResource(100, 80, 60);
               secondary2= new ColorUIResource(175, 175, 125);
               secondary3= new ColorUIResource(220, 190, 220);

               break;

      // super's getters are used because this class's overrides would return the still-null
      // fields.
      default: // "default" and unknown theme names
               black = super.getBlack();
               white = super.getWhite();
               primary1 = super.getPrimary1();
               primary2 = super.getPrimary2();
               primary3 = super.getPrimary3();
               secondary1 = super.getSecondary1();
               secondary2 = super.getSecondary2();
               secondary3 = super.getSecondary3();
    }
    // Inversion swaps the outer tones of each ramp and leaves primary2 and secondary2 as the
    // middle tone; e.g. in the ocean palette primary1 becomes 204,204,255 and primary3 becomes
    // 102,102,153.
    if (inv) {
      ColorUIResource swp = black;
      black = white;
      white = swp;

      swp = primary1;
      primary1 = primary3;
      primary3 = swp;

      swp = secondary1;
      secondary1 = secondary3;
      secondary3 = swp;
    }
  }

  public String getName() { return "MyMetal"; }


  /**
   * These overrides make Metal use the palette chosen in setColors instead of its own.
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

  /**
   * The font getters return the fonts built by setThemeFonts.
   */
  public FontUIResource getControlTextFont()    {
    return controlTextFont;
  }

  public FontUIResource getMenuTextFont()    { return menuTextFont; }

  public FontUIResource getSubTextFont()     { return subTextFont; }

  public FontUIResource getSystemTextFont()  { return systemTextFont; }

  public FontUIResource getUserTextFont()    { return userTextFont; }

  public FontUIResource getWindowTitleFont() { return windowTitleFont; }

  /**
   * Returns the title font, 4 points above the base size.
   */
  public FontUIResource getTitleFont() {
    return titleFont;
  }
}
