/*
 * Tests ClassLoaderFactory, CmsClassLoader and FileDeleteMonitor with small jars built in a
 * temporary folder and named through ctc.clurl system properties, which take the place of the base
 * URL and cache. They cover several cases: a shared-folder loader is reused, extended and removed;
 * a main class set by property wins over the manifest; URLs are looked up by name-version and then
 * by name, and versions must agree with the parent; a throwing delete listener does not block
 * others; and a deleted cached jar is announced on the event bus. The tests share JVM properties
 * and singletons, so each uses its own jar name.
 */
package sellatix.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import sellatix.util.BusEvent;
import sellatix.util.DebugManager;
import sellatix.util.EventBus;
import sellatix.util.FileDeleteListener;
import sellatix.util.FileDeleteMonitor;
import sellatix.util.JarFileDeleteEvent;

import static org.junit.Assert.*;

public class ClassLoaderFactoryTest {
    /**
     * Each test gets a fresh folder, removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Put in the test jars; as a main class it records its argument. */
    public static class Main {
        /**
         * Leaves its argument in a system property, so a test can tell that this main ran and with
         * what.
         */
        public static void main(String[] args) { System.setProperty("ctc.test.main", args[0]); }
    }

    @BeforeClass public static void start() {
        // Sets a short polling interval, so the monitor sees deletions within the waits below; it
        // takes effect only if set before the monitor's first use.
        System.setProperty("ctc.deleteMonitorInterval", "1"); // before FileDeleteMonitor is first used
        DebugManager.instance();
    }

    /** A jar of Main and a resource "name.txt", with an optional Main-Class. */
    private String jar(String name, String mainClass) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        File f = new File(tmp.getRoot(), name);
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(f), m);
        // The class file is copied from the test classpath, so Main can be loaded from the jar
        // itself.
        String entry = Main.class.getName().replace('.', '/') + ".class";
        jos.putNextEntry(new JarEntry(entry));
        InputStream in = Main.class.getResourceAsStream("/" + entry);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) jos.write(buf, 0, n);
        in.close();
        // An empty resource named after the jar lets getResource show which jars a loader holds.
        jos.putNextEntry(new JarEntry(name + ".txt"));
        jos.close();
        return f.toURI().toURL().toString();
    }

    @Test public void sharedFolderLoaderIsMadeOnceAddedToAndRemoved() throws Exception {
        System.setProperty("ctc.clurlIF", jar("IF.jar", null));
        // With no base URL, version or host, the jar comes only from ctc.clurlIF, keyed by the
        // bare name "IF".
        CachedJarFactory jf = new CachedJarFactory(null, "IF", null, null);
        ClassLoader cl = ClassLoaderFactory.getClassLoader(null, jf, null);
        assertSame(cl, cl.loadClass(Main.class.getName()).getClassLoader());
        // The same factory yields the same loader again.
        assertSame(cl, ClassLoaderFactory.getClassLoader(null, jf, null));

        System.setProperty("ctc.clurlIF", jar("IF2.jar", null));
        assertNull(cl.getResource("IF2.jar.txt"));
        // Once the property names IF2, addToClassLoader adds it to the existing loader instead of
        // making a new one.
        assertSame(cl, ClassLoaderFactory.addToClassLoader(null, jf, null));
        assertNotNull(cl.getResource("IF2.jar.txt"));

        ClassLoaderFactory.removeClassLoader(cl);
        // After removal the old loader no longer finds resources, and getClassLoader builds a new
        // one.
        assertNull("removed loader still open", cl.getResource("IF2.jar.txt"));
        assertNotSame(cl, ClassLoaderFactory.getClassLoader(null, jf, null));
    }

    @Test public void mainClassPropertyOverridesTheManifest() throws Throwable {
        System.setProperty("ctc.clurlMC", jar("MC.jar", "no.Such"));
        CmsClassLoader cl = (CmsClassLoader)ClassLoaderFactory.getClassLoader(null,
            new CachedJarFactory(null, "MC", null, null), null);
        // The property key is ctc.mainclass plus the jar file name "MC.jar"; its class wins over
        // the manifest's no.Such.
        System.setProperty("ctc.mainclassMC.jar", Main.class.getName());
        cl.invokeMain(new String[] {"ran"});
        assertEquals("ran", System.getProperty("ctc.test.main"));
        System.clearProperty("ctc.mainclassMC.jar");
        // Once the property is cleared, the manifest's Main-Class applies and the missing class
        // comes back with its name as the message.
        try {
            cl.invokeMain(new String[] {"again"});
            fail();
        } catch (ClassNotFoundException e) {
            assertEquals("no.Such", e.getMessage());
        }
    }

    @Test public void urlsComeByKeyThenBasekeyAndVersionsMustMatch() throws Exception {
        String v1 = jar("INC-1.jar", null);
        String any = jar("INC.jar", null);
        // One property is keyed by name-version ("INC-1", as getPropertyKey builds it) and one by
        // the bare name.
        System.setProperty("ctc.clurlINC-1", v1);
        System.setProperty("ctc.clurlINC", any);
        CmsClassLoader parent = new CmsClassLoader(new CachedJar(null, "INC", "1", null), null);
        // Version 1 finds only its own URL and does not also take the bare-name one.
        assertEquals("[" + v1 + "]", Arrays.asList(parent.getURLs()).toString());
        // Version 2 has no ctc.clurlINC-2, so it falls back to ctc.clurlINC.
        assertEquals(any, new CmsClassLoader(new CachedJar(null, "INC", "2", null), null).getURLs()[0].toString());
        // The same version as the parent is accepted; version 2 against a parent of version 1 is
        // rejected, as CachedJar.isCompatibleWith compares trimmed versions.
        new CmsClassLoader(new CachedJar(null, "INC", "1", null), parent);
        try {
            new CmsClassLoader(new CachedJar(null, "INC", "2", null), parent);
            fail();
        } catch (CmsClassLoader.IncompatibleException e) {
            assertEquals("INC.jar/2 is incompatible with INC.jar/1", e.getMessage());
        }
        // a jar without a key takes none of the ctc.clurl URLs
        assertEquals(0, new CmsClassLoader(new CachedJar(null, null, null, null), null).getURLs().length);
    }

    @Test public void aListenerThatThrowsStopsNoOtherWatch() throws Exception {
        final File gone = new File(tmp.getRoot(), "gone");
        final File[] got = new File[2];
        // Signals that it was called and then throws.
        FileDeleteListener bad = new FileDeleteListener() {
            public void fileDeleted(File f) {
                synchronized (got) { got[0] = f; got.notify(); }
                throw new IllegalStateException("listener fails");
            }
        };
        FileDeleteListener good = new FileDeleteListener() {
            public void fileDeleted(File f) { synchronized (got) { got[1] = f; got.notify(); } }
        };
        try {
            FileDeleteMonitor.instance().addListener(bad, gone);
            // gone is never created, so the monitor reports it as deleted at once.
            synchronized (got) { if (got[0] == null) got.wait(15000); }
            // good is added after bad has already thrown, and it must still be told, within 15
            // one-second waits.
            FileDeleteMonitor.instance().addListener(good, gone);
            synchronized (got) { for (int i = 0; i < 15 && got[1] == null; i++) got.wait(1000); }
        } finally {
            // Removed in finally, so the listeners do not stay on the singleton monitor for other
            // tests.
            FileDeleteMonitor.instance().removeListener(bad, gone);
            FileDeleteMonitor.instance().removeListener(good, gone);
        }
        assertEquals(gone, got[1]);
    }

    @Test public void deletedCachedJarIsAnnouncedOnceGoneEvenInAFolderWithASpace() throws Exception {
        String tmpdir = System.getProperty("java.io.tmpdir");
        // A folder with a space in its name puts a space into the cached path and its file URL.
        File cache = tmp.newFolder("a cache");
        // CachedJar reads java.io.tmpdir on each call, so the property stays redirected until the
        // loader is built and is then restored.
        System.setProperty("java.io.tmpdir", cache.getPath());
        // Its cached name is ctc-DEL-1-15454.jar: prefix, name, version and NE type joined by '-',
        // under the redirected folder.
        CachedJar jar = new CachedJar("http://ne", "DEL", "1", "15454");
        File cached = new File(jar.getCachedName());
        jar("DEL.jar", null);
        // The jar is moved to where CachedJar expects its cached copy, so the loader uses it
        // without a download.
        assertTrue(new File(tmp.getRoot(), "DEL.jar").renameTo(cached));
        CmsClassLoader cl = new CmsClassLoader(jar, null);
        System.setProperty("java.io.tmpdir", tmpdir);
        final BusEvent[] got = new BusEvent[1];
        Observer o = new Observer() {
            public void update(Observable bus, Object be) {
                // other tests' jars go too
                JarFileDeleteEvent e = (JarFileDeleteEvent)((BusEvent)be).getEvent();
                if (e.getJarType().equals("DEL.jar"))
                    synchronized (got) { got[0] = (BusEvent)be; got.notify(); }
            }
        };
        EventBus.instance().addObserver(o, CmsClassLoader.JAR_FILE_DELETED);
        try {
            // A 2.5 s quiet period first shows that no event is sent while the file exists.
            synchronized (got) { got.wait(2500); }
            assertNull("JAR_DELETED while the jar is there", got[0]);
            // After the deletion, the event is waited for for up to 15 s.
            assertTrue(cached.delete());
            synchronized (got) { if (got[0] == null) got.wait(15000); }
        } finally {
            EventBus.instance().deleteObserver(o);
        }
        assertNotNull("no JAR_DELETED event", got[0]);
        assertEquals("JAR_DELETED", got[0].getSource());
        // isMyJar matches the event to the loader that holds this jar.
        assertTrue(cl.isMyJar((JarFileDeleteEvent)got[0].getEvent()));
    }
}
