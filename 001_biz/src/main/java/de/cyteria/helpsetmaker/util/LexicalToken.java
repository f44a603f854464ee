/*
 * Carries one scanner token: an integer kind from LexicalSymbols plus at most one payload, chosen
 * by the constructor used (a string, a map of named values or a list), while the other payload
 * fields stay null.
 */
package de.cyteria.helpsetmaker.util;

import java.util.List;
import java.util.Map;

/**
 * Structure for transport of a token for the lexical analysis into the
 * syntax analysis.
 */
public class LexicalToken
{

  /**
   * Private symbol table used only by toString to print the kind's name; a kind with no constant
   * prints as "null".
   */
  private static LexicalSymbols lsy = new LexicalSymbols();

  private int type;
  private String value;
  private Map values;
  private List valuelist;

  public LexicalToken( final int type )
  {
    this.type = type;
  }

  public LexicalToken( final int type, final String s )
  {
    this( type );
    this.value = s;
  }

  public LexicalToken( final int type, final Map hm )
  {
    this( type );
    this.values = hm;
  }

  public LexicalToken( final int type, final List l )
  {
    this( type );
    this.valuelist = l;
  }

  public int getType()
  {
    return type;
  }

  public String getValue()
  {
    return value;
  }

  public String getValue( String s )
  {
    // Throws a NullPointerException when the token has no map or the key is absent, because get
    // then returns null before toString is called.
    return values.get( s ).toString();
  }

  public String getValue( int i )
  {
    return valuelist.get( i ).toString();
  }

  public Map getValues()
  {
    return values;
  }

  public List getValueList()
  {
    return valuelist;
  }

  @Override
  public String toString()
  {
    // A value longer than 50 characters is cut to its first 47 characters plus "...", so a
    // 60-character value prints as 50 characters.
    return "[LexicalToken: " + lsy.numericToSymbol( type )
            + ( value != null ? " (" + ( value.length() > 50 ? value.substring( 0, 47 ) + "...": value ) + ")": "" )
            + ( values != null ? " (" + values.toString() + ")": "" )
            + ( valuelist != null ? " (" + valuelist.toString() + ")" : "" )
            + "]";
  }
}
