/*
 * Tests Preferences over ini files written into a JUnit temporary folder: lookup order across an
 * included file, the file itself and system properties, typed getters, sorted storing, reload
 * after a file change and creation of a missing file. Because every test calls newInstance with
 * its own file, the class first takes the ctc.ini.file path (default target/test.ctcrc) and calls
 * newInstance with it again after all tests.
 */
package sellatix.util;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class PreferencesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private static String iniFile;

    @BeforeClass public static void start() {
        DebugManager.instance();
        iniFile = System.getProperty("ctc.ini.file", "target/test.ctcrc");
    }

    @AfterClass public static void restore() {
        Preferences.newInstance(iniFile);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    @Test public void fileIncludeAndSystemPropertiesAreReadInOrder() throws Exception {
        File inc = write("inc", "a.x=inc\na.y=inc\n");
        Preferences p = Preferences.newInstance(write("rc", "CTC.include=" + inc.getPath()
            + "\na.x=file\na.n=7\na.bad=seven\na.b=true\na.arr=p\\n\\nq\n").getPath());
        assertEquals("file", p.getProperty("a", "x", null));
        assertEquals("inc", p.getProperty("a", "y", null));
        assertEquals(7, p.getInt("a", "n", 0));
        assertEquals(3, p.getInt("a", "bad", 3));
        assertTrue(p.getBoolean("a", "b", false));
        assertEquals(Arrays.asList(new String[] {"p", "q"}),
            Arrays.asList(p.getPropertyArray("a", "arr", null)));
        // A system property with the same key overrides the file until it is cleared.
        System.setProperty("a.x", "sys");
        try {
            assertEquals("sys", p.getProperty("a", "x", null));
        } finally {
            System.clearProperty("a.x");
        }
    }

    @Test public void storeWritesOwnEntriesSorted() throws Exception {
        File inc = write("inc", "a.y=inc\n");
        File rc = write("rc", "z.last=1\nCTC.include=" + inc.getPath() + "\n");
        Preferences p = Preferences.newInstance(rc.getPath());
        p.setPropertyArray("a", "arr", new String[] {"p", "q"});
        p.setInt("m", "mid", 2);
        p.store();
        String text = new String(java.nio.file.Files.readAllBytes(rc.toPath()));
        assertTrue(text, text.startsWith("#CTC Preferences File\n"));
        // Only the file's own entries are written, sorted by key, with CTC.include kept and a.y
        // from the included file left out; the array is joined with \n.
        assertTrue(text, text.endsWith("CTC.include=" + inc.getPath() + "\na.arr=p\\nq\nm.mid=2\nz.last=1\n"));
    }

    @Test public void aReplacedInstanceLeavesNewerSettingsAlone() throws Exception {
        File rc = write("rc", "a.x=old\n");
        // Backdating by 10 seconds makes the file clearly older than anything stored during this
        // test.
        rc.setLastModified(rc.lastModified() - 10000);
        Preferences.newInstance(rc.getPath());
        Preferences p = Preferences.newInstance(rc.getPath());
        p.setProperty("a", "x", "new");
        p.store();
        // Repeated gc and finalization give the first, replaced instance a chance to run any
        // finalizer; a.x=new must still be in the file afterwards.
        for (int i = 0; i < 3; i++) { System.gc(); System.runFinalization(); }
        String text = new String(java.nio.file.Files.readAllBytes(rc.toPath()));
        assertTrue(text, text.indexOf("a.x=new") > 0);
    }

    @Test public void missingFileIsCreatedAndChangedFileReloaded() throws Exception {
        File rc = new File(tmp.getRoot(), "new.ctcrc");
        Preferences p = Preferences.newInstance(rc.getPath());
        // newInstance creates a missing file at once.
        assertTrue(rc.exists());
        assertNull(p.getProperty("a", "x", null));
        write("new.ctcrc", "a.x=later\n");
        // Moving the modification time 5 seconds ahead makes sure checkForFileChange sees a newer
        // time even where timestamps are coarse.
        rc.setLastModified(rc.lastModified() + 5000);
        p.checkForFileChange();
        assertEquals("later", p.getProperty("a", "x", null));
    }
}
