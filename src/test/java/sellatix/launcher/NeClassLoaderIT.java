/*
 * Calls ClassLoaderFactory in this JVM against two NeServer instances, the second reporting
 * software version 09.30-001A. It checks that a request for the same jar, version and type returns
 * the same loader object, that NET.jar classes come from the NET loader while IF.jar classes come
 * from its parent, that a shared-folder loader picks up a new URL later, and that a NET.jar whose
 * version differs from its IF.jar parent is refused.
 */
package sellatix.launcher;

import java.io.File;

import org.junit.Test;
import sellatix.util.DebugManager;
import standin.NeServer;

import static org.junit.Assert.*;

/** The class loader API on jars an NE serves. */
public class NeClassLoaderIT {
    @Test public void loadersAreMadeOncePerJarVersionAndType() throws Exception {
        DebugManager.instance(); // as the programs do first
        File a = NeFixture.copy("loaderA");
        File b = NeFixture.copy("loaderB");
        // getSwVersion is the file the server answers the version query from, so NE B now reports
        // another version than NE A.
        NeFixture.write(new File(b, "getSwVersion"), "09.30-001A");
        NeServer neA = NeFixture.start(a, 0), neB = NeFixture.start(b, 0);
        String hostA = NeFixture.host(neA), hostB = NeFixture.host(neB);
        try {
            ClassLoader ifA = ClassLoaderFactory.getClassLoader(hostA,
                new CachedJarFactory("http://" + hostA, "IF", "15600", hostA), ClassLoader.getPlatformClassLoader());
            ClassLoader netA = ClassLoaderFactory.getClassLoader(hostA,
                new CachedJarFactory("http://" + hostA, "NET", "15600", hostA), ifA);
            assertSame(netA, ClassLoaderFactory.getClassLoader(hostA,
                new CachedJarFactory("http://" + hostA, "NET", "15600", hostA), ifA));
            assertSame(netA, netA.loadClass("sellatix.cms.ClientMain").getClassLoader());
            assertSame(ifA, netA.loadClass("sellatix.cms.iface.LoaderChain").getClassLoader());

            // a shared-folder loader made for an NE is found again to add URLs to
            System.setProperty("ctc.clurlSH", new File(a, "fs/IF.jar").toURI().toString());
            // The SH factory has no base URL, type or host; its URL comes from ctc.clurlSH, and
            // changing the property before addToClassLoader adds NET.jar to the same loader.
            CachedJarFactory sh = new CachedJarFactory(null, "SH", null, null);
            ClassLoader shared = ClassLoaderFactory.getClassLoader(hostA, sh, null);
            System.setProperty("ctc.clurlSH", new File(a, "fs/NET.jar").toURI().toString());
            assertNull(shared.getResource("sellatix/cms/ClientMain.class"));
            assertSame(shared, ClassLoaderFactory.addToClassLoader(hostA, sh, null));
            assertNotNull(shared.getResource("sellatix/cms/ClientMain.class"));

            // The cached file name joins jar, NE version and NE type: ctc-IF-09.30-001A-15600.jar.
            String cached = ClassLoaderFactory.downloadThisJarfile(null, "IF.jar", hostB);
            assertTrue(cached, cached.endsWith("ctc-IF-09.30-001A-15600.jar") && new File(cached).isFile());
            try {
                // NET.jar from B under A's IF loader pairs 09.30-001A with 09.20-009C, which must
                // throw.
                ClassLoaderFactory.getClassLoader(hostB, new CachedJarFactory("http://" + hostB, "NET", "15600", hostB), ifA);
                fail();
            } catch (CmsClassLoader.IncompatibleException e) {
                assertEquals("NET.jar/09.30-001A is incompatible with IF.jar/09.20-009C", e.getMessage());
            }
        } finally {
            neA.close();
            neB.close();
        }
    }
}
