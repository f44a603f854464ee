package biz.wellenex.quarterback.swing;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Ermöglicht die Anwenderkonfiguration der Tabellenüberschrift.
 * Es kann ausgewählt werden:
 * <ul>
 * <li>Welche Spalten angezeigt werden</li>
 * <li>In welcher Reihenfolge</li>
 * <li>Ab welcher Breite eine Spalte "lockert"</li>
 * <li>Mit diversen benannten Konfigurationen des Anwenders</li>
 * </ul>
 * <p>
 * Die Liste aller Spalten wird <b>NUR</b> im Konstruktor übergeben und
 * sollte nie mehr verändert werden.
 * Die Angaben in der Liste müssen für jede Spalte einen definierten
 * Ressourcenbundle-Eintrag (usw) haben.
 * <p>
 * Ändert sich die aktuelle Konfiguration, wird ein PropertyChangeEvent
 * "currentConfiguration" erzeugt.
 */
public class TableHeaderConfigurationModel
{
  private	String[]	allheaders;
  private PropertyChangeSupport	pcs;
  private String[]	lastfiredconfig;
  private Map		lastfiredlockedwidth;
  private List		currentconfig;
  private String[]	currentconfigasarray;
  private Map		currentlockedwidth;
  private List		configurations;

  /**
   * Erstellt das Modell, merkt sich eine <code>String[]</code> mit
   * allen Spaltennamen.
   * ACHTUNG: Das Array sollte nie mehr verändert werden.
   */
  public TableHeaderConfigurationModel(String[] allheaders)
  {
    // The array is kept by reference, not copied. Changing it later changes getAllHeaders and the
    // index numbers used by getConfiguration. At the start every column is shown, in this order.
    this.allheaders = allheaders;
    currentconfig = new ArrayList();
    for (int i = 0; i < this.allheaders.length; i++)
    {
      currentconfig.add(this.allheaders[i]);
    }
    currentlockedwidth = new HashMap();
    // With lastfiredconfig null, the first event is sent with a null old value.
    lastfiredconfig = null; currentconfigasarray = null;
    configurations = new ArrayList();
    pcs = new PropertyChangeSupport(this);
  }

  /**
   * Aufsagen einer Liste als String: Die Index-Nummer aus dem cache, Delimiter.
   * Direkt am Start wird die Zahl der Elemente ausgegeben.
   */
  private StringBuffer listToString(Collection config, Map cache,
                                    StringBuffer sb)
  {
    // Writes the element count, then each element's index in allheaders. With allheaders {a,b,c}
    // and the list [c,a] this appends "2|2|0|".
    sb.append(config.size()).append('|');
    Iterator it = config.iterator();
    while (it.hasNext())
    {
      Integer index = (Integer)cache.get(it.next());
      if (index != null) sb.append(index).append('|');
    }
    return sb;
  }

  /**
   * Writes the entry count, then index and width for each entry. With allheaders {a,b,c}, the map
   * {b=50} appends "1|1|50|". Entry order follows the HashMap.
   */
  private StringBuffer mapToString(Map config, Map cache, StringBuffer sb)
  {
    sb.append(config.size()).append('|');
    Iterator it = config.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry)it.next();
      Integer index = (Integer)cache.get(e.getKey());
      if (index != null)
        sb.append(index).append('|').append(e.getValue()).append('|');
    }
    return sb;
  }

  /**
   * Liefert eine String-Darstellung aller Konfigurationen.
   * Verwendete Elemente:
   * <ul><li> Formatversion (int) </li>
   * <li> Anzahl aller Spaltennamen (int)</li>
   * <li> Alle Spaltenamen (String)</li>
   * <li> Länge der aktuellen Konfiguration (int)</li>
   * <li> Indizes der angezeigten Spalten (int) </li>
   * <li> gelockerte Spalten und ab welcher Breite sie gelockert werden</li>
   * <li> Anzahl der gespeicherten Konfigurationen (int)</li>
   * <li> je Konfiguration: Name (String), Spaltenindizes und
   * gelockerte Spalten</li>
   * </ul>
   * Die Elemente sind durch '|' getrennt.
   * ACHTUNG: Alle Spaltennamen SOLLTEN im Ressourcenbundle einen Eintrag haben!
   * Das Format ist Version 2. Version 1 ohne die Locked-Kennzeichner.
   */
  public String getConfiguration()
  {
    // Example with allheaders {a,b}, shown columns [b,a], nothing locked and no saved
    // configurations: "2|2|a|b|2|1|0|0|0|". Column and configuration names must not contain '|',
    // or the tokens shift when read back.
    StringBuffer sb = new StringBuffer("2|");
    sb.append(allheaders.length).append('|');
    // Maps each name to its index. If a name occurs twice, the later index wins.
    Map m = new HashMap();
    for (int i = 0; i < allheaders.length; i++)
    {
      m.put(allheaders[i], new Integer(i));
      sb.append(allheaders[i]).append('|');
    }
    sb = listToString(currentconfig, m, sb);
    mapToString(currentlockedwidth, m, sb);
    sb.append(configurations.size()).append('|');
    Iterator it = configurations.iterator();
    while (it.hasNext())
    {
      Map conf = (Map)it.next();
      sb.append((String)conf.get("NAME")).append('|');
      listToString((List)conf.get("ENTRIES"), m, sb);
      // This extra '|' makes an empty field that StringTokenizer skips, so putConfiguration still
      // reads the same tokens.
      sb.append('|');
      sb = mapToString((Map)conf.get("LOCKED"), m, sb);
    }
    return sb.toString();
  }

  private List stringToList(StringTokenizer tokens, Map cache,
                            Set allheaderset)
  {
    List target = new ArrayList();
    // Always consumes the announced number of index tokens, also for dropped names, so the
    // tokenizer stays aligned for the next section.
    for (int j = Integer.parseInt(tokens.nextToken()); j > 0; j--)
    {
      String name = (String)cache.get(new Integer(tokens.nextToken()));
      if (name != null && allheaderset.contains(name))
      {
        target.add(name);
      }
    }
    return target;
  }

  private Map stringToMap(StringTokenizer tokens, Map cache, Set allheaderset)
  {
    Map target = new HashMap();
    for (int j = Integer.parseInt(tokens.nextToken()); j > 0; j--)
    {
      String name = (String)cache.get(new Integer(tokens.nextToken()));
      // The width token is parsed even when the name is dropped, keeping two tokens per entry.
      Integer value = new Integer(tokens.nextToken());
      if (name != null && allheaderset.contains(name))
      {
        target.put(name, value);
      }
    }
    return target;
  }

  /**
   * Holt die Konfiguration(en) in das Objekt.
   * Der String muss vom Format sein, das von {@link #getConfiguration}
   * geliefert wird.
   * Potentiell fehlende Spalten werden ignoriert.
   * Gibt es unbekannte Spalten, werden diese nicht behandelt.
   * Prinzipiell: Das, was es nicht gibt, interessiert nicht.
   * Danach wird das PropertyChangeEvent generiert.
   */
  public void putConfiguration(String config)
  {
    // Indices in the string refer to the stored name list, not to allheaders. A saved
    // configuration is therefore still read after columns were reordered, added or removed.
    Set allheaderset = new HashSet(Arrays.asList(allheaders));
    StringTokenizer str = new StringTokenizer(config, "|");
    // Malformed input ends in NumberFormatException or NoSuchElementException. An unknown version
    // throws before any state changes.
    int version = Integer.parseInt(str.nextToken());
    if (version == 1 || version == 2)
    {
      boolean withlocked = (version == 2);
      Map m = new HashMap();
      int elemcount = Integer.parseInt(str.nextToken());
      for (int i = 0; i < elemcount; i++)
      {
        m.put(new Integer(i), str.nextToken());
      }
      // May be empty if none of the stored columns exist any more.
      currentconfig = stringToList(str, m, allheaderset);
      currentlockedwidth = withlocked ? stringToMap(str, m, allheaderset)
                           : new HashMap();
      configurations.clear();
      for (int j = Integer.parseInt(str.nextToken()); j > 0; j--)
      {
        Map conf = new HashMap();
        conf.put("NAME", str.nextToken());
        conf.put("ENTRIES", stringToList(str, m, allheaderset));
        conf.put("LOCKED", withlocked ? stringToMap(str, m, allheaderset)
                 : new HashMap());
        configurations.add(conf);
      }
      // Only currentConfiguration is fired here. The loaded locked widths send no
      // currentLockedWidth event.
      fireCurrentConfiguration();
    }
    else
    {
      throw new IllegalStateException("error.unknownversion");
    }
  }

  /**
   * Verschiebt eine Spalte, wird von {@link TableHeaderConfigurator} verwendet.
   * Erzeugt einen PropertyChange Event.
   */
  public void moveCurrentColumn(int sourcecolumn, int targetcolumn)
  {
    // The target index counts after the removal: [a,b,c] with (0,2) becomes [b,c,a]. Invalid
    // indices throw IndexOutOfBoundsException before anything is fired.
    currentconfig.add(targetcolumn, currentconfig.remove(sourcecolumn));
    fireCurrentConfiguration();
  }

  /**
   * Für {@link TableHeaderConfigurator}-internen Zugriff.
   *
   * @param	columnname	der Spaltenname
   * @param	selected	hinzufügen oder weglassen
   * Es wird wenn notwendig der PropertyChangeEvent auslöst.
   */
  public void setInCurrentConfig(String columnname, boolean selected)
  {
    if (selected && !currentconfig.contains(columnname))
    {
      int indexinall = Arrays.asList(allheaders).indexOf(columnname);
      // An unknown name returns without an event.
      if (indexinall < 0) return;
      int preceedingincurrent = -1;
      // The new column goes right after the nearest column that precedes it in allheaders and is
      // currently shown, or first if there is none. With allheaders [a,b,c,d] and current [d,a],
      // selecting c gives [d,a,c].
      while (--indexinall >= 0 && preceedingincurrent < 0)
      {
	preceedingincurrent = currentconfig.indexOf(allheaders[indexinall]);
      }
      currentconfig.add(preceedingincurrent + 1, columnname);
    }
    else if (!selected && currentconfig.contains(columnname)
             && currentconfig.size() > 1)
    {
      // The last shown column is never removed. That request, and any request that changes
      // nothing, returns without an event.
      currentconfig.remove(columnname);
    }
     else return;
    fireCurrentConfiguration();
  }

  /**
   * Setzt einen Locked-Eintrag, erzeugt den dementsprechenden Event.
   * <ul>
   * <li> Wenn die Spalte nicht im Moment als locked markiert ist, diese
   *	Spalte sich aber verbreitern soll, wird die Spalte als locked markiert.
   * </li>
   * </ul>
   * <ul>
   * <li> Wenn die Spalte als locked markiert ist, aber diese ab keinem
   * 	Breitenwert mehr gelockert werden soll, wird die Spalte nicht mehr
   *	als locked markiert.
   * </li>
   * </ul>
   *
   * @param	columnname	der Spaltenname
   * @param	width 	Wenn kleiner als null, keine Markierung, sonst die
   *			Breite, ab der die markierte Spalte locked wird.
   * Es wird ggf wenn notwendig der PropertyChangeEvent auslöst.
   */
  public void setInCurrentLockedWidth(String columnname, int width)
  {
    // A column that is already marked keeps its width. Passing a different width of zero or more
    // changes nothing and fires nothing.
    if (width > -1 && !currentlockedwidth.keySet().contains(columnname))
    {
      // will locked sein, ist es nicht, also drauf in die Liste
      currentlockedwidth.put(columnname, new Integer(width));
      fireCurrentLockedWidth();
    }
    else if (width < 0 && currentlockedwidth.keySet().contains(columnname))
    {
      // will nix locked sein, ist aber genau das, also raustun
      currentlockedwidth.remove(columnname);
      fireCurrentLockedWidth();
    }
  }

  /**
   * Alle Spaltennamen in der Ur-Reihenfolge.
   */
  public String[] getAllHeaders()
  {
    // Returns the internal array itself.
    return allheaders;
  }

  /**
   * Liefert die aktuelle Spaltenkonfiguration.
   * Der Name wird rückgeliefert, der dementsprechende Index im
   * Headers-Array ergibt sich durch einfache Umrechnungen.
   * <p>
   * Auch in diesem Falle gibt es ein kleines Caching,
   * das aber in der Signatur keine Folgen hat.
   *
   * @return	Namen aller Spalten der aktuellen Konfiguration.
   */
  public String[] getCurrentConfiguration()
  {
    // The array is reused while the size stays the same and is refilled on every call, so an array
    // returned earlier can change its contents.
    if (currentconfigasarray == null
	|| currentconfigasarray.length != currentconfig.size())
    {
      currentconfigasarray = new String[currentconfig.size()];
    }
    int i = 0;
    Iterator it = currentconfig.iterator();
    while(it.hasNext()) currentconfigasarray[i++] = (String)it.next();
    return currentconfigasarray;
  }

  /**
   * Liefert die aktuellen locked widths, in denen alle Einträge stecken,
   * die einen locked Wert angegeben haben, mit der Liste der anzuwendenden
   * Breiten.
   */
  public Map getCurrentLockedWidth()
  {
    // A read-only view of the live map. It reflects later changes.
    return Collections.unmodifiableMap(currentlockedwidth);
  }

  /**
   * Liefert die aktuelle Spaltenkonfiguration als Set.
   * Der Name wird in einem Set rückgeliefert, man
   * kann also prüfen, welche Spalten Anzuzeigen und welche Auszublenden sind.
   * <p>
   * Im Unterschied zu {@link #getCurrentConfiguration} wird hier kein
   * Caching betrieben.
   * <p>
   * ACHTUNG: Es wird ein neues Set erzeugt!
   *
   * @return	Namen aller Spalten der aktuellen Konfiguration.
   */
  public Set getCurrentConfigAsSet()
  {
    return new HashSet(currentconfig);
  }

  /**
   * Feuert die aktuelle Konfiguration als PropertyChangeEvent.
   */
  protected void fireCurrentConfiguration()
  {
    String[] previousconfig;
    // Copy the old array before getCurrentConfiguration refills the shared one; otherwise old and
    // new value would show the same contents. Arrays compare by identity, so this event fires on
    // every call, even without a change.
    previousconfig = (lastfiredconfig == null ? null
                      : new String[lastfiredconfig.length]);
    if (previousconfig != null)
      System.arraycopy(lastfiredconfig, 0, previousconfig, 0,
		       lastfiredconfig.length);

    lastfiredconfig = getCurrentConfiguration();
    pcs.firePropertyChange("currentConfiguration", previousconfig,
			   lastfiredconfig);
  }

  /**
   * Analog previous
   */
  protected void fireCurrentLockedWidth()
  {
    // Fires only when the map differs from the last fired snapshot. The new value is a live view,
    // while the old value stays fixed.
    if (lastfiredlockedwidth == null
	|| !lastfiredlockedwidth.equals(currentlockedwidth))
    {
      pcs.firePropertyChange("currentLockedWidth",
	lastfiredlockedwidth, getCurrentLockedWidth());
      // Kopie, damit spätere Änderungen erkannt werden
      lastfiredlockedwidth =
        Collections.unmodifiableMap(new HashMap(currentlockedwidth));
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener propcl)
  {
    pcs.addPropertyChangeListener(propcl);
  }

  public void addPropertyChangeListener(String prop, PropertyChangeListener propcl)
  {
    pcs.addPropertyChangeListener(prop, propcl);
  }

  public void removePropertyChangeListener(PropertyChangeListener propcl)
  {
    pcs.removePropertyChangeListener(propcl);
  }

  public void removePropertyChangeListener(String prop, PropertyChangeListener propcl)
  {
    pcs.removePropertyChangeListener(prop, propcl);
  }

}
