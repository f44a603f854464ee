/*
 * Maps the seven entity symbol names to fixed numeric codes and back, and reports the symbol set's
 * name and version. Both lookups are exact and case-sensitive, and all the tables are constant, so
 * the shared instance and any newly built one answer alike.
 */
package de.cyteria.helpsetmaker.util;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

public final class EngineDrivenEntities extends ChatSymbolHolder
    {
    public static final EngineDrivenEntities instance = new EngineDrivenEntities ();
    public static final int LINK = 100, IMAGEURL = 200, IMAGEDIM = 250,
            IMAGEWIDTH = 260, IMAGEHEIGHT = 270,
            DOCPROP = 300, LATEXENV = 310;

    /**
     * Compares the symbol against each known name with equals, so a null symbol throws a
     * NullPointerException and any unknown name yields -1. The numbers match the constants above,
     * e.g. "IMAGEDIM" gives 250.
     */
    public int symbolToNumeric (final String symbol)
        {
        if ( symbol.equals ( "DOCPROP" ) )
            {
            return 300;
            }
        if ( symbol.equals ( "IMAGEDIM" ) )
            {
            return 250;
            }
        if ( symbol.equals ( "IMAGEHEIGHT" ) )
            {
            return 270;
            }
        if ( symbol.equals ( "IMAGEURL" ) )
            {
            return 200;
            }
        if ( symbol.equals ( "IMAGEWIDTH" ) )
            {
            return 260;
            }
        if ( symbol.equals ( "LATEXENV" ) )
            {
            return 310;
            }
        if ( symbol.equals ( "LINK" ) )
            {
            return 100;
            }
        return -1;
        }

    /**
     * Inverse of symbolToNumeric for the seven codes; any other value, including the -1 that
     * symbolToNumeric returns for an unknown name, gives null.
     */
    public String numericToSymbol (final int numeric)
        {
        switch (numeric)
            {
            case 100:
                return "LINK";
            case 200:
                return "IMAGEURL";
            case 250:
                return "IMAGEDIM";
            case 260:
                return "IMAGEWIDTH";
            case 270:
                return "IMAGEHEIGHT";
            case 300:
                return "DOCPROP";
            case 310:
                return "LATEXENV";
            default:
                return null;
            }
        }

    public String getSymbolSetName (  )
        {
        return "EngineDrivenEntities";
        }

    /**
     * A new three-element array is built on every call, so a caller may change it without
     * affecting later calls.
     */
    public int[] getSymbolSetVersion (  )
        {
        return new int[] { 2, 0, 0 };
        }

    public EngineDrivenEntities (  )
        {
        }
    }
