/*
 * Drives the DebugManager singleton by passing command strings to exec and capturing what it
 * prints through an extra PrintStream, added before the tests and removed after them. Tests cover
 * plain commands and quit, the ! history, presets that reach KDebug objects made later, and the
 * read command; a DebugConsole is also checked to end its thread when its input is empty.
 */
package sellatix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DebugManagerTest {
    private static ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Autoflush makes each println land in out before it is read.
     */
    private static PrintStream ps = new PrintStream(out, true);
    private static DebugManager dbm;

    @BeforeClass public static void start() {
        dbm = DebugManager.instance();
        dbm.addPrintStream(ps);
    }

    @AfterClass public static void stop() {
        dbm.removePrintStream(ps);
    }

    /** Runs a command; gives what it printed, one line per element, without the prompt. */
    private static String run(String cmd) {
        // out is shared by all tests, so it is cleared first; exec returns false for every command
        // that does not end the session.
        out.reset();
        assertFalse(dbm.exec(cmd));
        // Only the prompt "> " at the very end is stripped.
        return out.toString().replaceAll("> $", "");
    }

    @Test public void commandsRunAndQuitEnds() {
        assertEquals("hello\n", run("echo hello"));
        assertTrue(run("Sys mem").startsWith("[Sys] Used= "));
        assertEquals("Syntax error\n", run("bogus"));
        run("Sys setLogLevel FINER");
        assertEquals("Sys-->FINER\n", run("Sys showLogLevel"));
        // An unknown level name leaves the level as it was, still FINER.
        run("Sys setLogLevel nonsense");
        assertEquals("Sys-->FINER\n", run("Sys showLogLevel"));
        out.reset();
        assertTrue(dbm.exec("quit"));
        assertTrue(out.toString().startsWith("Goodbye"));
    }

    @Test public void consoleEndsAtEndOfInput() throws Exception {
        Thread t = new Thread(new DebugConsole(new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream())));
        // As a daemon the thread cannot keep the JVM alive if the console never ends; join waits
        // at most 5 seconds.
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test public void historyRepeatsByRankTextAndLast() {
        run("echo h1");
        run("echo h2");
        assertEquals("->echo h2\nh2\n", run("!!"));
        // !? lists history newest first with its rank, so after h1 and h2 rank 1 is echo h1.
        assertTrue(run("!?").startsWith("[ 0] echo h2\n[ 1] echo h1\n"));
        assertEquals("->echo h1\nh1\n", run("!1"));
        assertEquals("->echo h2\nh2\n", run("!h2"));
        // An unmatched reference prints ->null followed by the history list.
        assertTrue(run("!nomatch").startsWith("->null\n[ 0] echo h2\n"));
    }

    @Test public void presetReachesDebugObjectsMadeLater() {
        // Preset names come back upper-cased, as PRESETTEST.
        run("preset PresetTest FINEST");
        assertTrue(run("showPreset").indexOf("PRESETTEST=FINEST") >= 0);
        KDebug d = new KDebug("PresetTest");
        try {
            assertEquals(LogLevel.FINEST, d.getLogLevel());
        } finally {
            d.dispose();
            run("unpreset PresetTest");
        }
    }

    @Test public void readRunsTheFileSkippingComments() throws Exception {
        File f = File.createTempFile("dbg", ".txt");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("echo read-ok # comment\n\n# echo never\n");
        w.close();
        // Each non-empty line is echoed, a trailing # comment is dropped before running so echo
        // prints read-ok, a line starting with # is echoed but not run, and the empty line gives
        // nothing.
        assertEquals("echo read-ok # comment\nread-ok\n# echo never\n", run("read " + f.getPath()));
    }
}
