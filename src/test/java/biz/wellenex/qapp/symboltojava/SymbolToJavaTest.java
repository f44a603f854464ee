/*
 * Runs the symbol-file code generator end to end: it writes two small symbol files into a
 * temporary tree, calls SymbolToJava.main on the tree's root, compiles the Java sources produced
 * next to each symbol file, then loads one generated class and checks its lookups in both
 * directions. The generated class is reached through its public static instance field and used as
 * a ChatSymbolHolder, so the class loader must share that interface with the test.
 */
package biz.wellenex.qapp.symboltojava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import biz.wellenex.quarterback.gjsa.ChatSymbolHolder;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class SymbolToJavaTest {

    @Test
    public void generatedClassMapsSymbolsToNumbersAndBack() throws Exception {
        File root = Files.createTempDirectory("symbols").toFile();
        File pkg = new File(root, "demo/proto");
        pkg.mkdirs();
        FileWriter w = new FileWriter(new File(pkg, "DemoSymbols.symbol"));
        // The file mixes the cases the reader has to cope with: a comment line, two bracketed
        // settings, a pair with and one without the equals sign, a blank line and a negative
        // number.
        w.write("// demo symbols\n[version=2.1.3]\n[keylist=true]\nHELLO = 10\nGOODBYE 20\n\nNEGATIVE = -5\n");
        w.close();
        w = new FileWriter(new File(root, "RootSymbols.symbol")); // in the root: the class has no package
        w.write("ONE = 1\n");
        w.close();

        // The only argument is the root directory; the generated .java files are then looked for
        // beside their .symbol files.
        SymbolToJava.main(new String[] {root.getPath()});

        File java = new File(pkg, "DemoSymbols.java");
        // The test class path is passed so the generated sources can resolve the library types
        // they refer to; a result of 0 means both files compiled, which is the whole check for the
        // class without a package.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), java.getPath(), new File(root, "RootSymbols.java").getPath()));
        // The test's own loader is the parent, so the ChatSymbolHolder seen by the generated class
        // is the same one the cast below uses.
        URLClassLoader cl = new URLClassLoader(new URL[] {root.toURI().toURL()}, getClass().getClassLoader());
        Class c = cl.loadClass("demo.proto.DemoSymbols");
        ChatSymbolHolder csh = (ChatSymbolHolder) c.getField("instance").get(null);

        assertEquals(10, csh.symbolToNumeric("HELLO"));
        assertEquals(20, csh.symbolToNumeric("GOODBYE"));
        assertEquals(-5, csh.symbolToNumeric("NEGATIVE"));
        // Lookups that miss give -1 for an unknown symbol and null for an unknown number.
        assertEquals(-1, csh.symbolToNumeric("UNKNOWN"));
        assertEquals("GOODBYE", csh.numericToSymbol(20));
        assertNull(csh.numericToSymbol(30));
        assertEquals("DemoSymbols", csh.getSymbolSetName());
        // The version comes from the bracketed version setting, split at the dots into 2, 1, 3.
        assertArrayEquals(new int[] {2, 1, 3}, csh.getSymbolSetVersion());
        // The expected order is 20, 10, -5, not the order in which the file lists the symbols.
        assertArrayEquals(new int[] {20, 10, -5}, (int[]) c.getMethod("getAllSymbols").invoke(csh));
    }
}
