/*
 * Console front end for messages, progress dots, prompts and numbered menus, reading lines from
 * System.in and writing through a buffered writer to System.out. row counts the dots
 * showProgressStep has put on the current line; every text output first calls reInit, which ends
 * such a dot line so the text starts on a fresh line. Write errors on the console are silently
 * ignored.
 */
package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

/** Use for displaying Messages, progress and questions to the user */

public class ConsoleWrapper implements ProgressIndicator{


    BufferedReader conin=null;
    BufferedWriter conout=null;

    /**
     * Number of progress dots on the current line; zero means the cursor is at a line start.
     */
    int row;

   public ConsoleWrapper()   throws java.io.IOException  {

     conin = new BufferedReader (new InputStreamReader(System.in));
     conout = new BufferedWriter (
        new OutputStreamWriter (System.out));

     row = 0;
    }

    public void print (Object o) {
        reInit();
        try {
            conout.write (o.toString ());
            conout.flush ();
        } catch (IOException e) {}
    }

    public void println (Object o) {
        reInit();
        try {
            conout.write (o.toString ());
            conout.newLine ();
            conout.flush ();
        } catch (IOException e) {}
    }

    public void println () {
        reInit();
        try {
            conout.newLine ();
            conout.flush ();
        } catch (IOException e) {}
    }

    /**
     * Ends a pending dot line with a newline and resets the count.
     */
    void reInit() {
        if (row>0) {
            try {
                conout.newLine ();
                conout.flush();
                row=0;
            }
            catch (IOException e) {}
        }
    }


    /** Prompts for a selection from a menu.
     *  @return the 'number' of the selection.
     *  If entry is not a NumberedString, the index of the menu-entry is
     *  returned
     */

    public int selectMenu (String title, Vector options) {

        // The leading "\n" plus the newline println writes put blank lines around the title.
        println ("\n"+title + "\n");
        for (int i=0; i<options.size(); i++) {
            print ((i+1)+" - ");
            Object o = options.get (i);

            // Entries that are neither String nor NumberedString print only their number, and the
            // next entry continues on that line.
            if (o instanceof String) println (o.toString ());
            else
                if (o instanceof NumberedString)
                    println (((NumberedString)o).getName ());
        }
        println ();

        int retval;
        // Loops until a number from 1 to options.size() is entered; non-numeric input just prompts
        // again, and end of input throws IllegalStateException.
        for (;;) {
            try {
                String entered = readInput ("> ");
                if (entered==null)
                    throw new IllegalStateException ("end of input");
                retval = Integer.parseInt (entered);
                if (retval>0 && retval <= options.size() )
                    break;
            } catch (NumberFormatException nfe) {
            } catch (IOException ie) {
                throw new IllegalStateException ("input error", ie);
            }
        }

        // Turns the 1-based choice into an index: entering 2 on a String entry returns 1, on a
        // NumberedString it returns that entry's getNr().
        retval--;
        Object o = options.get (retval);
        if (o instanceof NumberedString)
            retval =  ((NumberedString)o).getNr();

        return retval;
    }

    public String readInput (String prompt) throws IOException {
        print (prompt);
        // Null at end of input.
        String retval = conin.readLine ();

        return retval;
    }

    public String setValue (String prompt, String defaultvalue)
         throws IOException {

        if (defaultvalue==null) defaultvalue ="";
        // With prompt "Port" and default "80" this shows "Port [80]: "; an empty entry or end of
        // input returns "80".
        String retval = readInput (prompt+" ["+defaultvalue+"]: ");

        if (retval==null || retval.length()==0) return defaultvalue;
        return retval;
    }

    public void showProgressStep () {
        try {
            conout.write (".");
            conout.flush ();
            row++;
        } catch (IOException e) {}
        // Wraps after the 81st dot.
        if (row>80) {
            println ();
            row=0;
        }
    }

    public void showMessage (Object o) {
        reInit();
        println (o.toString());
    }

    public void showErrorMessage (Object o) {
        // Errors are shown exactly like ordinary messages.
        showMessage (o);
    }
}
