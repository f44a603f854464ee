// Created from GChatStateSymbols.symbol by SymbolToJava v0.9.6
// ************************************************************************************
// *** YOU MUST NOT EDIT THIS FILE!!! Apply all changes to the .symbol source file! ***
// ************************************************************************************
package biz.wellenex.qdemo.chat.util;
import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;
public final class GChatStateSymbols extends ChatSymbolHolder {
public final static GChatStateSymbols instance=new GChatStateSymbols();
public final static int FILEUPLOAD = 10;
public int symbolToNumeric(String symbol) {
if (symbol.equals("FILEUPLOAD")) return FILEUPLOAD;
return -1;
}
public String numericToSymbol(int numeric) {
switch (numeric) {
case FILEUPLOAD: return "FILEUPLOAD";
}
return null;
}
public String getSymbolSetName() { return "GChatStateSymbols"; }
public int[] getSymbolSetVersion() { return new int[] {1,0,0}; }
}
