package biz.wellenex.quarterback.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Class wrapping console presence of the program.
 *
 */
public class ConsoleWrapper implements ProgressIndicator {

    BufferedReader conin = null;
    BufferedWriter conout = null;
    int row; // for line break after a certain permissible length

    public ConsoleWrapper() throws IOException {
	conin = new BufferedReader(new InputStreamReader(System.in));
	conout = new BufferedWriter(new OutputStreamWriter(System.out));
	row = 0;
    }

    public void print(Object o) {
	reInit();
	try {
	    conout.write(o.toString());
	    conout.flush();
	} catch (IOException ioe) {
	}
    }

    public void println(Object o) {
	reInit();
	try {
	    conout.write(o.toString());
	    conout.newLine();
	    conout.flush();
	} catch (IOException ioe) {
	}
    }

    public void println() {
	reInit();
	try {
	    conout.newLine();
	    conout.flush();
	} catch (IOException ioe) {
	}
    }

    // ends a pending progress line before further output
    void reInit() {
	if (row > 0) {
	    try {
		conout.newLine();
		conout.flush();
		row = 0;
	    } catch (IOException ioe) {
	    }
	}

    }

    /** Offer a selection of values to the user.
     * @return index of the selected value in the list or the id of the
     * selected value.
     */
    public int selectMenu(String title, List v) {

	// The title is framed by blank lines, and the numbered entries start below it.
	println("\n" + title + "\n");

	for (int i = 0; i < v.size(); i++) {
	    print((i + 1) + " - ");
	    Object o = v.get(i);

	    // show the display name of the entry
	    if (o instanceof String) {
		println(o.toString());
	    } else if (o instanceof NumberedString) {
		println(((NumberedString) o).getName());
	    }
	}

	println();

	// Repeats until a number from 1 to v.size() is entered; non-numeric or out-of-range input
	// silently prompts again.
	while (true) {
	    try {
		String entered = readInput("> ");
		// readLine returns null at end of stream. Integer.parseInt(null) would throw
		// NumberFormatException and this loop would then spin forever.
		if (entered == null) {
		    throw new IllegalStateException("end of input while awaiting a selection");
		}
		int retval = Integer.parseInt(entered);

		if (retval > 0 && retval <= v.size()) {
		    // Entries are shown from 1 but indexed from 0. For example, entering 3 returns 2, or
		    // the getNr() of that entry if it is a NumberedString.
		    retval--;
		    Object o = v.get(retval);

		    if (o instanceof NumberedString) {
			retval = ((NumberedString) o).getNr();
		    }

		    return retval;
		}

	    } catch (NumberFormatException nfe) {
	    } catch (IOException ioe) {
		throw new IllegalStateException("input error", ioe);
	    }
	}
    }

    public String readInput(String prompt) throws IOException {
	String retval;

	print(prompt);
	retval = conin.readLine();

	return retval;
    }

    /**
     * Asks for a value, offering a default that is returned on empty input.
     */
    public String setValue(String prompt, String defaultvalue) throws IOException {

	if (defaultvalue == null) {
	    defaultvalue = "";
	}

	String retval = readInput(prompt
		+ " [" + defaultvalue + "]: ");
	// End of input (null) and an empty line both yield the default. A null default is shown as
	// "[]" and returned as "".
	return (retval == null || retval.length() == 0) ? defaultvalue : retval;
    }

    public void showProgressStep() {

	try {
	    conout.write(".");
	    conout.flush();
	} catch (IOException ioe) {
	}

	if (row > 80) {
	    println();
	    row = 0;
	}
    }

    public void showMessage(Object o) {
	reInit();
	println(o.toString());
    }

    public void showErrorMessage(Object o) {
	showMessage(o);
    }
}
