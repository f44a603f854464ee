/*
 * Runs LaTeXRunner against small shell scripts standing in for latex, on its own thread, and
 * checks the state, run count and page numbers it reports and the property events it fires. The
 * first script asks for a rerun only on its first pass, so the runner has to stop after two passes
 * with three pages seen. The second script prints one page and then sleeps, and the test asks the
 * runner to stop once that page is reported. Both scripts need /bin/sh.
 */
package de.cyteria.helpsetmaker.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LaTeXRunnerTest {

    /** A stand-in latex command: the first pass asks for a rerun, the second does not. */
    static File fakeLatex(File dir) throws Exception {
        File script = new File(dir, "fakelatex");
        FileWriter w = new FileWriter(script);
        // The script prints its second argument and working directory, then page markers; a marker
        // file left in the working directory separates the first pass, which ends with the rerun
        // warning, from the second, which prints page 3 instead.
        w.write("#!/bin/sh\n"
                + "echo \"This is fakelatex, running on $2 in $(pwd)\"\n"
                + "echo '[1{/some/map}] [2]'\n"
                + "if [ ! -f pass1.done ]; then touch pass1.done;"
                + " echo 'LaTeX Warning: Label(s) may have changed. Rerun to get cross-references right.';"
                + " else echo '[3]'; fi\n");
        w.close();
        // The script is started as a command, so it must be executable.
        script.setExecutable(true);
        return script;
    }

    @Test(timeout = 30000)
    public void rerunsUntilTheOutputIsSettledAndCountsPages() throws Exception {
        File dir = Files.createTempDirectory("latexrun").toFile();
        File input = new File(dir, "master.ltx");
        input.createNewFile();
        // The last argument -1 is what getLastPage reports until a run has counted pages.
        LaTeXRunner runner = new LaTeXRunner(fakeLatex(dir).getPath(), input, -1);
        final List events = Collections.synchronizedList(new ArrayList());
        final List lines = Collections.synchronizedList(new ArrayList());
        runner.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                events.add(evt.getPropertyName());
                if ("latexLine".equals(evt.getPropertyName())) lines.add(evt.getNewValue());
            }
        });
        assertEquals(LaTeXRunner.NOTSTARTED, runner.getState());
        assertEquals(-1, runner.getLastPage());

        Thread t = new Thread(runner);
        t.start();
        // run is done on a separate thread and joined, so every state and page check below sees
        // the finished run.
        t.join();

        assertEquals(LaTeXRunner.FINISHED, runner.getState());
        // Two passes: the first ended with the rerun warning, the second did not.
        assertEquals(2, runner.getRunCount());
        assertEquals(3, runner.getCurrentPage());
        assertEquals(3, runner.getLastPage());
        assertEquals(2, Collections.frequency(events, "startPass"));
        // This line shows the runner passes the input file name as second argument and runs latex
        // in the input's directory; the canonical path is used because pwd reports the directory
        // with links resolved.
        assertTrue(lines.toString(), lines.contains("This is fakelatex, running on master.ltx in " + dir.getCanonicalPath()));
    }

    @Test(timeout = 30000)
    public void stoppedRunEndsInterrupted() throws Exception {
        File dir = Files.createTempDirectory("latexstop").toFile();
        File script = new File(dir, "slowlatex");
        FileWriter w = new FileWriter(script);
        // exec makes sleep replace the shell, so stopping the process ends the sleep too.
        w.write("#!/bin/sh\necho '[1]'\nexec sleep 20\n");
        w.close();
        script.setExecutable(true);
        final LaTeXRunner runner = new LaTeXRunner(script.getPath(), new File(dir, "x.ltx"), 5);
        runner.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // The stop is asked for from the listener as soon as the first page is reported,
                // while the pass is still running.
                if ("currentPage".equals(evt.getPropertyName())) runner.stopGracefully();
            }
        });
        Thread t = new Thread(runner);
        t.start();
        t.join();
        assertEquals(LaTeXRunner.INTERRUPTED, runner.getState());
        assertEquals(1, runner.getRunCount());
        // The run was stopped before it finished, so the last page stays at the 5 given to the
        // constructor.
        assertEquals(5, runner.getLastPage());
    }
}
