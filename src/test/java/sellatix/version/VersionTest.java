/*
 * Checks the sellatix.version classes: loading an interface version class from a jar through a
 * chosen parent class loader, the rules that combine two compatibility answers, parsing of version
 * strings in each VersionFormatEnum format, ordering of comparables built from different formats,
 * and BuildInfo reading its manifest. Each case is fixed input with an expected result, so the
 * tests also serve as worked examples of these formats.
 */
package sellatix.version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import sellatix.util.DebugManager;

import static org.junit.Assert.*;

public class VersionTest {
    /**
     * Gives each test its own empty folder, deleted after it, for the jars it writes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void start() {
        DebugManager.instance();
    }

    /**
     * Builds LAUNCHER.jar from the compiled LauncherInterfaceVersion and its nested
     * build-information class, then loads it through a parent that refuses those classes.
     */
    @Test public void interfaceVersionIsLoadedFromTheJarOnce() throws Exception {
        File jar = new File(tmp.getRoot(), "LAUNCHER.jar");
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
        String[] names = {"LauncherInterfaceVersion", "LauncherInterfaceVersion$LauncherBuildInformation"};
        byte[] buf = new byte[8192];
        for (int i = 0; i < names.length; i++) {
            jos.putNextEntry(new JarEntry("sellatix/version/" + names[i] + ".class"));
            // The resource name is relative to this class's package, sellatix/version, matching
            // the entry name written above.
            InputStream in = getClass().getResourceAsStream(names[i] + ".class");
            // read returns -1 at end of stream, which ends the copy.
            for (int n; (n = in.read(buf)) > 0; ) jos.write(buf, 0, n);
            in.close();
        }
        jos.close();
        // the parent lacks the class, so it must come from the jar
        ClassLoader parent = new ClassLoader(getClass().getClassLoader()) {
            // The prefix test also rejects the nested class, whose name is the outer one's
            // followed by $.
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith(LauncherInterfaceVersion.class.getName()))
                    throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        // The URL is the jar's file URL with the class entry's path appended, not a jar: URL.
        URL url = new URL(jar.toURI().toURL() + "/sellatix/version/LauncherInterfaceVersion.class");
        AbstractInterfaceVersion iv = AbstractInterfaceVersion.instance(url, parent);
        // A second call with the same URL and parent returns the same object, so instances are
        // cached.
        assertSame(iv, AbstractInterfaceVersion.instance(url, parent));
        assertEquals("LAUNCHER.v.460000", iv.getVersion().toString());
        // The jar copy is compatible with the version class loaded the normal way, although the
        // two come from different loaders.
        assertTrue(iv.isCompatibleWith(new LauncherInterfaceVersion()));
        try {
            AbstractInterfaceVersion.instance(new URL("file:/x/sellatix/version/X.class"), parent);
            fail();
        } catch (MalformedURLException e) {
        }
    }

    /** An interface version that answers a fixed compatibility. */
    static class Fixed extends AbstractInterfaceVersion {
        /**
         * The answer returned for any other version; every other member returns null or false.
         */
        final Compatibility c;
        Fixed(Compatibility c) { this.c = c; }
        public Object getVersion() { return null; }
        public IBuildInformation getBuildInformation() { return null; }
        public boolean isNewerThan(AbstractInterfaceVersion iv) { return false; }
        public boolean isSameVersionAs(AbstractInterfaceVersion iv) { return false; }
        public Compatibility getCompatibilityWith(AbstractInterfaceVersion iv) { return c; }
    }

    /**
     * Only the two fixed answers decide the result, since getCompatibilityWith ignores its
     * argument.
     */
    private static boolean compatible(Compatibility here, Compatibility there) {
        return new Fixed(here).isCompatibleWith(new Fixed(there));
    }

    /**
     * The cases show FORCE_INCOMPATIBLE here outranks FORCE_COMPATIBLE there, FORCE_COMPATIBLE
     * there overrides INCOMPATIBLE here, UNKNOWN on either side with COMPATIBLE on the other
     * counts as compatible, and COMPATIBLE against INCOMPATIBLE does not.
     */
    @Test public void compatibilityRules() {
        assertFalse(compatible(Compatibility.FORCE_INCOMPATIBLE, Compatibility.FORCE_COMPATIBLE));
        assertTrue(compatible(Compatibility.INCOMPATIBLE, Compatibility.FORCE_COMPATIBLE));
        assertTrue(compatible(Compatibility.COMPATIBLE, Compatibility.UNKNOWN));
        assertTrue(compatible(Compatibility.UNKNOWN, Compatibility.COMPATIBLE));
        assertFalse(compatible(Compatibility.COMPATIBLE, Compatibility.INCOMPATIBLE));

        JreProxyInterfaceVersion jre = new JreProxyInterfaceVersion();
        assertTrue(jre.isCompatibleWith(new JreProxyInterfaceVersion()));
        // Setting 1.4 on one side makes two otherwise equal JRE proxy versions incompatible; the
        // finally restores RECOMMENDED_VERSION even if the assertion fails.
        jre.setVersion(new JreVersion("1.4"));
        try {
            assertFalse(jre.isCompatibleWith(new JreProxyInterfaceVersion()));
        } finally {
            jre.setVersion(JreVersion.RECOMMENDED_VERSION);
        }
    }

    private static String parse(VersionFormatEnum f, String s) {
        return VersionFormatFactory.parseIntoString(f, s);
    }

    /**
     * INTERNAL pads "4" to "040000" and cuts "1234567" to its first six digits; NE and DOTTED need
     * the dotted form, so "0460" and "4" give the empty string; the ELE property names yield the
     * same "046000" as NE "04.60-12".
     */
    @Test public void versionFormats() {
        assertEquals("040000", parse(VersionFormatEnum.INTERNAL, "4"));
        assertEquals("123456", parse(VersionFormatEnum.INTERNAL, "1234567"));
        assertEquals("046000", parse(VersionFormatEnum.NE, "04.60-12"));
        assertEquals("", parse(VersionFormatEnum.NE, "0460"));
        assertEquals("460000", parse(VersionFormatEnum.ELEJAR, "ELE_46.jar"));
        assertEquals("046000", parse(VersionFormatEnum.ELEJAR_CACHING_PROPERTY,
            "ctc.launcher.ctc-jar-ele-04.60"));
        assertEquals("046000", parse(VersionFormatEnum.ELE_MULTI_CLASSPATH_PROPERTY, "ctc.clurlELE-04.60"));
        assertEquals("", parse(VersionFormatEnum.DOTTED, "0460"));
        assertEquals("", parse(VersionFormatEnum.DOTTED, "4"));
    }

    /**
     * The NE form "04.60-12" equals the undotted "0460", so the part after the dash plays no role
     * in equality, while 04.60 sorts before 04.70; a non-numeric layer version "x.y" becomes
     * Integer.MIN_VALUE.
     */
    @Test public void comparablesOrderBySequenceAcrossFormats() {
        Comparable ne = ComparableFactory.createNeComparable("ne", "04.60-12");
        assertEquals(ne, ComparableFactory.createComparable("ne", "0460"));
        assertTrue(ne.compareTo(ComparableFactory.createNeComparable("ne", "04.70-01")) < 0);
        assertEquals(Integer.MIN_VALUE,
            ((InternalLayerVersion)ComparableFactory.createComparable("if", "x.y")).getLayerVersion());
    }

    @Test public void buildInfoReadsTheManifestAndSanitizes() throws Exception {
        // another jar's manifest comes first on the path
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The decoy value "other" would appear in the version field if BuildInfo read the first
        // manifest on the path.
        m.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "other");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "other");
        File other = new File(tmp.getRoot(), "other.jar");
        new JarOutputStream(new FileOutputStream(other), m).close();
        URL classes = AbstractInterfaceVersion.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above, so BuildInfo is loaded and
        // initialized afresh from classes, with other.jar searched first.
        Class bi = new URLClassLoader(new URL[] {other.toURI().toURL(), classes}, null).loadClass("sellatix.util.BuildInfo");
        // The expected values show BuildInfo skips the other jar's manifest.
        assertEquals("04.60-010A-20.10", bi.getField("version").get(null));
        assertEquals("2026-12-17 12:00", bi.getField("date").get(null));
        Method sanitize = bi.getMethod("sanitize", new Class[] {String.class});
        // sanitize turns the leading "04.60" into "4.6.0" and keeps the whole input in
        // parentheses; text before the number, as "Version ", is kept, and "4.6" without a build
        // suffix comes back unchanged.
        assertEquals("4.6.0 (04.60-010A-20.10)", sanitize.invoke(null, new Object[] {"04.60-010A-20.10"}));
        assertEquals("Version 10.5.0 (10.50-010A)", sanitize.invoke(null, new Object[] {"Version 10.50-010A"}));
        assertEquals("4.6", sanitize.invoke(null, new Object[] {"4.6"}));
    }
}
