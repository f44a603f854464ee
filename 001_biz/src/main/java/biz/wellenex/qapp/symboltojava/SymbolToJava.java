/*
 * Generates Java source from .symbol files, each listing integer constants by name plus optional
 * bracketed settings. symbolToJava parses one file and writes a same-named final class beside it,
 * holding the constants, lookups in both directions, a set name and version, and optionally an
 * array of all values. scanSourceTree walks a directory tree, turning each subdirectory path into
 * a dotted package name, and regenerates only where isSymbolToJavaNeeded says so. basedir and
 * packagename together determine packagedir, the directory every read and write resolves against,
 * so both must be set before any conversion.
 */
package biz.wellenex.qapp.symboltojava;

import biz.wellenex.quarterback.util.VersionUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolToJava
{
    public final static String
	VERSIONSTRING="0.9.6";
    private final static String
	SYMBOL_EXT=".symbol",
	JAVA_EXT=".java";
    /**
     * Symbol lines take a name of letters, digits or underscores, then '=' or a blank, then an
     * optionally negative integer, e.g. "FOO = -3" or "FOO 3"; settings look like
     * "[international=true]", "[keylist=false]" or "[version=1.2.3]", with blanks allowed around
     * each token.
     */
    private final static Pattern
	intconfigline=Pattern.compile("^\\[\\p{Blank}*international\\p{Blank}*=\\p{Blank}*(true|false)\\p{Blank}*\\]$"),
	keyconfigline=Pattern.compile("^\\[\\p{Blank}*keylist\\p{Blank}*=\\p{Blank}*(true|false)\\p{Blank}*\\]$"),
	verconfigline=Pattern.compile("^\\[\\p{Blank}*version\\p{Blank}*=\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\.\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\.\\p{Blank}*(\\p{Digit}+)\\p{Blank}*\\]$"),
	commentline=Pattern.compile("^//.*$"),
	symbolline=Pattern.compile("^([\\p{Alnum}_]+)\\p{Blank}*(?:=|\\p{Blank})\\p{Blank}*(-?\\p{Digit}+)$");
    /**
     * Picks the generator version out of the header line the output starts with, e.g. "v0.9.6".
     */
    private final static Pattern
	versioninjava=Pattern.compile("v(\\p{Digit}+\\.\\p{Digit}+\\.\\p{Digit}+)");

    private File basedir;
    private String packagename;
    private File packagedir;

    public void
	setBaseDir(File dir)
    {
	this.basedir=dir;
	evalPackageDir();
    }
    public File
	getBaseDir()
    {
	return basedir;
    }

    public void
	setPackageName(String name)
    {
	this.packagename=name;
	evalPackageDir();
    }
    public String
	getPackageName()
    {
	return packagename;
    }
    /**
     * packagedir is null until both parts are set; an empty package name means the default
     * package, the base directory itself, otherwise dots become path separators, so base /src with
     * "a.b" gives /src/a/b.
     */
    private void
	evalPackageDir()
    {
	if (basedir==null||packagename==null)
	    packagedir=null;
	else
	{
	    if (packagename.length()==0)
		packagedir=basedir;
	    else
		packagedir=new File(basedir,packagename.replace('.',File.separatorChar));
	}
    }

    public void
	symbolToJava(String filebase)
	throws IOException
    {
	// packagename must already be non-null here, since its length is read.
	System.out.println("Converting "+packagename+(packagename.length()>0?".":"")+filebase);
	boolean international=false;
	boolean keylist=false;
	int[] version=null;
	// A repeated name keeps the value from its last line, a repeated setting its last occurrence,
	// and lines matching no pattern are skipped.
	Map items=new HashMap();

	BufferedReader br=new BufferedReader(new FileReader(new File(packagedir,filebase+SYMBOL_EXT)));
	String line=br.readLine();
	while (line!=null)
	{
	    if (line.length()!=0)
	    {
		Matcher matcher;
		if ((matcher=symbolline.matcher(line)).matches())
		    items.put(matcher.group(1),matcher.group(2));
		else if ((matcher=commentline.matcher(line)).matches())
		{
		    ; // comment lines are ignored
		}
		else if ((matcher=intconfigline.matcher(line)).matches())
		{
		    international=Boolean.valueOf(matcher.group(1)).booleanValue();
		}
		else if ((matcher=keyconfigline.matcher(line)).matches())
		{
		    keylist=Boolean.valueOf(matcher.group(1)).booleanValue();
		}
		else if ((matcher=verconfigline.matcher(line)).matches())
		    version=new int[] {Integer.parseInt(matcher.group(1)),
				       Integer.parseInt(matcher.group(2)),
				       Integer.parseInt(matcher.group(3))};
	    }
	    line=br.readLine();
	}
	br.close();

	// The international setting chooses IntChatSymbolHolder instead of ChatSymbolHolder as the
	// generated superclass.
	String parentclass=(international?"Int":"")+"ChatSymbolHolder";

	PrintWriter pw=new PrintWriter(new FileWriter(new File(packagedir,filebase+JAVA_EXT)));
	pw.println("// Created from "+filebase+SYMBOL_EXT+" by SymbolToJava v"+VERSIONSTRING);
	pw.println("// ************************************************************************************");
	pw.println("// *** YOU MUST NOT EDIT THIS FILE!!! Apply all changes to the .symbol source file! ***");
	pw.println("// ************************************************************************************");
	if (packagename.length()>0)
	    pw.println("package "+packagename+";");
	pw.println("import "+"biz.wellenex.quarterback.gjsa."+parentclass+";");
	if (keylist)
	    pw.println("import "+"biz.wellenex.quarterback.util.QuickIntArray;");
	pw.println("public final class "+filebase+" extends "+parentclass+" {");
	pw.println("public final static "+filebase+" instance=new "+filebase+"();");

	// Sorting makes the output independent of HashMap order; String order compares chars, so
	// uppercase names come before lowercase ones.
	List keys=new ArrayList(items.keySet());
	Collections.sort(keys);
	for (Iterator iterator=keys.iterator();iterator.hasNext();)
	{
	    String key=(String)iterator.next();
	    // The value is copied as text from the source file, so "-3" becomes the literal -3; values
	    // must be distinct because each also becomes a case label in numericToSymbol.
	    pw.println("public final static int "+key+" = "+items.get(key)+";");
	}

	pw.println("public int symbolToNumeric(String symbol) {");
	for (Iterator iterator=keys.iterator();iterator.hasNext();)
	{
	    String key=(String)iterator.next();
	    pw.println("if (symbol.equals(\""+key+"\")) return "+key+";");
	}
	// Unknown names map to -1 and, below, unknown numbers to null.
	pw.println("return -1;");
	pw.println("}");
	pw.println("public String numericToSymbol(int numeric) {");
	pw.println("switch (numeric) {");
	for (Iterator iterator=keys.iterator();iterator.hasNext();)
	{
	    String key=(String)iterator.next();
	    pw.println("case "+key+": return \""+key+"\";");
	}
	pw.println("}");
	pw.println("return null;");
	pw.println("}");
	pw.println("public String getSymbolSetName() { return \""+filebase+"\"; }");

	// A file without a version setting yields 0,0,0.
	pw.println("public int[] getSymbolSetVersion() { return new int[] {"
	    +(version==null?"0,0,0":(version[0]+","+version[1]+","+version[2]))
	    +"}; }");

	if (keylist)
	{
	    pw.println("private final static int[] allsymbols=new int[] {");
	    StringBuffer sb=new StringBuffer();
	    for (Iterator iterator=keys.iterator();iterator.hasNext();)
	    {
		sb.append(iterator.next()).append(",");
		// A row is printed as soon as the buffer passes 60 characters, so rows run just over that
		// width; the trailing comma after the last name is legal in a Java array initializer.
		if (sb.length()>60)
		{
		    pw.println(sb.toString());
		    sb.delete(0,sb.length());
		}
	    }
	    if (sb.length()>0)
		pw.println(sb.toString());
	    pw.println("};");
	    // The generated getter returns a copy, so callers cannot alter the shared array.
	    pw.println("public final int[] getAllSymbols() { int[] rv=new int[allsymbols.length]; System.arraycopy(allsymbols,0,rv,0,allsymbols.length); return rv; }");
	    pw.println("public final QuickIntArray getAllSymbolsQIA() { return new QuickIntArray(allsymbols); }");
	}

	pw.println("}");

	pw.close();
    }

    /**
     * Regenerates when the .java file is missing, empty or older than its source, or when its
     * first line carries a version that compareVersions ranks below VERSIONSTRING; a missing
     * version or unreadable file also forces regeneration.
     */
    private boolean
	isSymbolToJavaNeeded(String filebase)
    {
	File symbolfile=new File(packagedir,filebase+SYMBOL_EXT);
	File javafile=new File(packagedir,filebase+JAVA_EXT);
	if (!javafile.exists()||javafile.length()==0||javafile.lastModified()<symbolfile.lastModified())
	    return true;

	try
	{
	    BufferedReader br=new BufferedReader(new FileReader(new File(packagedir,filebase+JAVA_EXT)));
	    Matcher matcher=versioninjava.matcher(br.readLine());
	    br.close();
	    if (matcher.find())
		return VersionUtilities.compareVersions(VERSIONSTRING,matcher.group(1))>0;
	    else // no version found in the first line
		return true;

	}
	catch(NullPointerException npe)
	{ // no first line in the java file; regenerate
	    // readLine returns null for a file with no lines, and passing that to matcher throws this
	    // exception.
	    return true;
	}
	catch(IOException ioe)
	{
	    return true;
	}

    }

    // converts the symbol files of dir first, then descends into its subdirectories
    private void
	scanDirRecursively(File dir, String packagename)
	throws IOException
    {
	List subdirs=new LinkedList();
	// Set before any conversion because both isSymbolToJavaNeeded and symbolToJava resolve files
	// through packagedir; each recursive call resets it for its own directory.
	setPackageName(packagename);
	for (Iterator it=Arrays.asList(dir.listFiles()).iterator();it.hasNext();)
	{
	    File f=(File)it.next();
	    // Entries named CVS and entries whose names start with a dot are skipped, files and
	    // directories alike.
	    if (!"CVS".equals(f.getName())&&!f.getName().startsWith("."))
	    {
		if (f.isDirectory())
		    subdirs.add(f);
		if (f.getName().endsWith(SYMBOL_EXT))
		{
		    String filebase=f.getName();
		    // Cuts at the last dot, so "a.b.symbol" gives the base "a.b".
		    filebase=filebase.substring(0,filebase.lastIndexOf('.')); // strip extension
		    if (isSymbolToJavaNeeded(filebase))
			symbolToJava(filebase);
		}
	    }
	}
	for (Iterator it=subdirs.iterator();it.hasNext();)
	{
	    File d=(File)it.next();
	    // Extends the dotted name per level: "" plus util gives util, then util.sub one level
	    // deeper.
	    scanDirRecursively(d,packagename+(packagename.length()==0?"":".")+d.getName());
	}
    }

    public void
	scanSourceTree(File basedir)
	throws IOException
    {
	// The previous base directory and package name are restored afterwards, so a scan leaves the
	// object's settings as they were.
	File oldbasedir=getBaseDir();
	String oldpackagename=getPackageName();
	setBaseDir(basedir);
	scanDirRecursively(basedir,"");
	setBaseDir(oldbasedir);
	setPackageName(oldpackagename);
    }

    public static void
	main(String[] args)
    {
	SymbolToJava stj=new SymbolToJava();
	try
	{
	    // Without arguments the current working directory is scanned.
	    if (args.length==0)
		stj.scanSourceTree(new File("").getAbsoluteFile());
	    else
		for (int i=0;i<args.length;i++)
		    stj.scanSourceTree(new File(args[i]).getAbsoluteFile());
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	}
    }
}
