package biz.wellenex.quarterback.swing;

import biz.wellenex.quarterback.util.Hotkeys;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * This is a factory for creating maximum collision free temporary hotkeys for
 * an object or sequence of objects of the classes: AbstractButton and
 * Action.<br/>
 * These hotkeys can be registered in hand created menus.
 */
public final class HotkeyMaker {

  /**
   * Assigns mnemonics to all labeled objects of the given list using their
   * labels.
   * @param objects - a list of Actions and AbstractButtons.
   * @param hotkeys - the hotkeys factory to use for the allocations.
   * @param name - the name of the given objects to make allocations
   * deterministic.
   * @param allowed - the allowed characters for the mnemonic.
   */
  public static void forListOfObjects(
    final List objects,
    Hotkeys hotkeys,
    final String name,
    final String allowed) {
    // names and elements are filled in step, so the hotkey at position i of the returned list
    // belongs to the object at position i.
    List names = new LinkedList();
    List elements = new LinkedList();
    for (Iterator it = objects.iterator(); it.hasNext(); ) {
      String s = null;
      Object o = it.next();
      if (o == null) {
        continue;
      }
      if (o instanceof Action) {
        s = (String)((Action)o).getValue(Action.NAME);
      } else if (o instanceof AbstractButton) {
        s = ((AbstractButton)o).getText();
      }
      // Objects whose label is null or empty get no hotkey and are left out of both lists.
      if (s != null && s.length() > 0) {
        names.add(s);
        elements.add(o);
      }
    }

    // hks advances once per element, so getHotkeys must return at least one entry per name, in the
    // same order as names.
    for (Iterator it = elements.iterator(),
           hks = hotkeys.getHotkeys(name, names, allowed).iterator();
         it.hasNext(); ) {
      Object o = it.next();
      String hk = (String)hks.next();
      // An empty hotkey means none was allocated, and the object keeps its current mnemonic.
      if (hk.length() > 0) {
        // A failure while setting one mnemonic is ignored so that the remaining objects still get
        // theirs.
        try {
          if (o instanceof Action) {
            ((Action)o).putValue(Action.MNEMONIC_KEY, new Integer(hk.charAt(0)
              - 'a' + 'A'));
            continue;
          }
          if (o instanceof AbstractButton) {
            ((AbstractButton)o).setMnemonic(hk.charAt(0) - 'a' + 'A');
            continue;
          }
        }
        catch (Exception exp) {
        }
      }
    }
  }

  /**
   * Assigns mnemonics to all labeled actions using their labels.
   * @param actions - a list of Actions.
   * @param hotkeys - the hotkeys factory to use for the allocations.
   * @param name - the name of the given objects to make allocations
   * deterministic.
   * @param allowed - the allowed characters for the mnemonic.
   */
  public static void forActions(
    final List actions,
    Hotkeys hotkeys,
    final String name,
    final String allowed) {
    forListOfObjects(actions, hotkeys, name, allowed);
  }

  /**
   * Assigns the not taken mnemonics of the given menu having the given name.
   * These mnemonics will be registered for further application by including
   * collision free single characters of the containers components labels of
   * the given container into the hotkeys list.<br/>
   * The collision group and preferences for the hotkey allocation are taken
   * from the given name string.
   * @param themenu - the menu to get the mnemonics.
   * @param name - the name of the given objects to make allocations
   * deterministic.
   */
  public static void forMenu(
    final JMenu themenu,
    Hotkeys hotkeys,
    final String name,
    final String allowed) {
    List names = new LinkedList();
    List elements = new LinkedList();
    // Every item gets a hotkey at this level, and a nested JMenu is also recursed into with its
    // own allocation group.
    for (Iterator it
         = Arrays.asList(themenu.getMenuComponents()).iterator();
         it.hasNext(); ) {
      Component c = (Component)it.next();
      if (c != null && c instanceof AbstractButton) {
        String text = ((AbstractButton)c).getText();
        // Only null text is skipped here; unlike forListOfObjects, an empty text is still added.
        if (text != null) {
          names.add(text);
          elements.add(c);
        }
        if (c instanceof JMenu) {
          // The submenu's group name is this name plus its text. Without text, a random suffix
          // from 0 to 99 is appended instead, so that allocation differs from call to call.
          forMenu(
            (JMenu)c,
            hotkeys,
            name + (text == null ? Integer.toString((int)(
            100.0 * Math.random())) : text),
            allowed);
        }
      }
    }
    for (Iterator it = elements.iterator(),
           hks = hotkeys.getHotkeys(name, names, allowed).iterator();
         it.hasNext(); ) {
      // An empty hotkey makes charAt throw; the exception is ignored and the item keeps its
      // mnemonic.
      try {
        ((AbstractButton)it.next()).setMnemonic(
          ((String)hks.next()).charAt(0) - 'a' + 'A');
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Assigns the not taken mnemonics of the given menu bar having the given name.
   * These mnemonics will be registered for further application by including
   * collision free single characters of the containers components labels of
   * the given container into the hotkeys list.<br/>
   * The collision group and preferences for the hotkey allocation are taken
   * from the given name string.
   * @param themenubar - the menu bar to get the mnemonics.
   * @param name - the name of the given objects to make allocations
   * deterministic.
   * @param withsubmenus - true if the contained menus items should be labeled.
   */
  public static void forMenuBar(
    final JMenuBar themenubar,
    Hotkeys hotkeys,
    final String name,
    final String allowed,
    final boolean withsubmenus) {
    List names = new LinkedList();
    List elements = new LinkedList();
    // Numbers the submenus 1, 2, ... because the pre-increment runs before appending, so the first
    // submenu's group is name + "1".
    int i = 0;
    for (Iterator it
         = Arrays.asList(themenubar.getComponents()).iterator();
         it.hasNext(); ) {
      // A component that is not an AbstractButton fails the cast with ClassCastException and is
      // skipped.
      try {
        AbstractButton ab = (AbstractButton)it.next();
        if (ab == null) {
          continue;
        }
        elements.add(ab);
        // The text is added even when it is null, so both lists stay aligned with the components.
        names.add(ab.getText());
        if (withsubmenus && ab instanceof JMenu) {
          forMenu(
            (JMenu)ab,
            hotkeys,
            name + ++i,
            allowed);
        }
      }
      catch (ClassCastException cce) {
      }
    }
    for (Iterator it = elements.iterator(),
           hks = hotkeys.getHotkeys(name, names, allowed).iterator();
         it.hasNext(); ) {
      try {
        ((AbstractButton)it.next()).setMnemonic(
          ((String)hks.next()).charAt(0) - 'a' + 'A');
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Collects all labeled objects contained in the given container and its
   * sub containers together with their labels.
   * @param names - receives the non empty labels.
   * @param elements - receives the labeled components.
   * @param container - the container to ask about objects having labels.
   * @param ignorecomponent - components to ignore.
   */
  private static void collectForContainer(
    List names, List elements,
    final Container container, final Set ignorecomponent) {
    // Child containers are collected first and searched only after all direct children, so this
    // level's labels come before nested ones.
    List containers = new LinkedList();
    for (Iterator it
         = Arrays.asList(container.getComponents()).iterator();
         it.hasNext(); ) {
      Component c = (Component)it.next();
      // An ignored component is skipped together with everything it contains.
      if (c == null || ignorecomponent != null && ignorecomponent.contains(c)) {
        continue;
      }
      String s = null;
      // A JLabel counts only when getLabelFor is set, because its displayed mnemonic then moves
      // focus to that component.
      if (c instanceof JLabel) {
        if (((JLabel)c).getLabelFor() != null) {
          s = ((JLabel)c).getText();
        }
      } else
      if (c instanceof AbstractButton) {
        s = ((AbstractButton)c).getText();
      }
      if (s != null && s.length() > 0) {
        names.add(s);
        elements.add(c);
      }
      // JComponent extends Container, so every Swing component, buttons included, is also searched
      // for children.
      if (c instanceof Container) {
        containers.add(c);
      }
    }
    for (Iterator it = containers.iterator();
         it.hasNext(); ) {
      collectForContainer(names, elements,
                          (Container)it.next(), ignorecomponent);
    }
  }

  /**
   * Assigns the not taken mnemonics of the given container having the given name.
   * These mnemonics will be registered for further application by including
   * collision free single characters of the containers components labels of
   * the given container into the hotkeys list.<br/>
   * The collision group and preferences for the hotkey allocation are taken
   * from the given name string.
   * @param thecontainer - the container to change the mnemonics of its
   * components.
   * @param hotkeys - the hotkeys factory to use for the allocations.
   * @param name - the name of the given objects to make allocations
   * deterministic.
   * @param allowed - the allowed characters for the mnemonic.
   * @param ignorecomponent - components to ignore.
   */
  public static void forContainer(
    final Container thecontainer,
    Hotkeys hotkeys,
    final String name,
    final String allowed,
    final Set ignorecomponent) {
    List names = new LinkedList();
    List elements = new LinkedList();
    collectForContainer(names, elements, thecontainer, ignorecomponent);
    for (Iterator it = elements.iterator(),
           hks = hotkeys.getHotkeys(name, names, allowed).iterator();
         it.hasNext(); ) {
      Component c = (Component)it.next();
      // Only IndexOutOfBoundsException is caught, which is what charAt throws on an empty hotkey.
      // Any other exception reaches the caller.
      try {
        // Uses the same lowercase-to-key-code shift as forListOfObjects, e.g. 'k' gives 75.
        final int mnemonic = ((String)hks.next()).charAt(0) - 'a' + 'A';
        if (c instanceof JLabel) {
          ((JLabel)c).setDisplayedMnemonic(mnemonic);
          continue;
        }
        if (c instanceof AbstractButton) {
          ((AbstractButton)c).setMnemonic(mnemonic);
          continue;
        }
       }
      catch (IndexOutOfBoundsException ioobe) {
      }
    }
  }

}
