/*
 * Exercises CtcHttpRetriever over HTTP against NeServer instances serving a copied NE folder: the
 * version, type, IOR and PM statistics queries, downloads and uploads with DownloadState progress,
 * and the results for a wrong login and a cut connection. Two servers share the folder, ne with no
 * standby steps and stby with three, whose uploads land under stby/. One test loads
 * LauncherInterfaceVersion from a URL into LAUNCHER.jar on the server and compares the class file
 * it leaves in java.io.tmpdir with the jar entry.
 */
package sellatix.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import sellatix.util.DebugManager;
import sellatix.version.AbstractInterfaceVersion;
import sellatix.version.LauncherInterfaceVersion;
import standin.NeServer;

import static org.junit.Assert.*;

/** CtcHttpRetriever against the NE stand-in, and an interface version loaded over http. */
public class RetrieverIT {
    static File folder;
    static NeServer ne, stby;
    static String host;

    @BeforeClass public static void start() throws Exception {
        folder = NeFixture.copy("retriever");
        ne = NeFixture.start(folder, 0);
        // Three standby steps show up later as the progress text "copying to stby 3/3".
        stby = NeFixture.start(folder, 3);
        host = NeFixture.host(ne);
        // Proxy use is switched off for the whole class before any request.
        CtcHttpRetriever.useProxy(false);
    }

    @AfterClass public static void stop() throws Exception {
        ne.close();
        stby.close();
    }

    @Test public void queriesAnswerFromTheNeFiles() throws Exception {
        assertEquals("09.20-009C", CtcHttpRetriever.getSwVersion(host));
        assertEquals("15600", CtcHttpRetriever.getNeType(host));
        assertEquals("IOR:49444c3a6e652f53657373696f6e3a312e30", CtcHttpRetriever.getIOR(host, "ne.ior"));
        // An IOR file the NE does not have gives null rather than an exception.
        assertNull(CtcHttpRetriever.getIOR(host, "no.ior"));
    }

    @Test public void oldNeHasType15454AndItsSwVersionForApiVersion() throws Exception {
        File old = NeFixture.copy("old");
        // Without getNeType and getApiVersion the type falls back to 15454 and the API version to
        // the software version.
        new File(old, "getNeType").delete();
        new File(old, "getApiVersion").delete();
        NeFixture.write(new File(old, "getSwVersion"), "09.10-001A");
        NeServer ne2 = NeFixture.start(old, 0);
        assertEquals("15454", CtcHttpRetriever.getNeType(NeFixture.host(ne2)));
        assertEquals("09.10-001A", CtcHttpRetriever.getApiVersion(NeFixture.host(ne2)));
        ne2.close();
    }

    /** An interface version loaded over http: the NE serves the class out of LAUNCHER.jar. */
    @Test public void interfaceVersionClassComesFromTheNe() throws Exception {
        DebugManager.instance(); // as the programs do first
        // The loader leaves the fetched class at this path; deleting it first means the final
        // comparison checks a file written by this run.
        File local = new File(System.getProperty("java.io.tmpdir"), "sellatix/version/LauncherInterfaceVersion.class");
        local.delete();
        AbstractInterfaceVersion iv = AbstractInterfaceVersion.instance(new URL("http://" + host
            + "/fs/LAUNCHER.jar/sellatix/version/LauncherInterfaceVersion.class"), LauncherInterfaceVersion.class.getClassLoader());
        assertEquals("LAUNCHER.v.460000", iv.getVersion().toString());
        JarFile jar = new JarFile(new File(folder, "fs/LAUNCHER.jar"));
        JarEntry entry = jar.getJarEntry("sellatix/version/LauncherInterfaceVersion.class");
        // getSize is the uncompressed length, and readFully fills exactly that many bytes or
        // throws.
        byte[] inJar = new byte[(int)entry.getSize()];
        new DataInputStream(jar.getInputStream(entry)).readFully(inJar);
        jar.close();
        assertTrue(Arrays.equals(inJar, NeFixture.read(local)));
    }

    @Test public void pmStatsNeedTheLogin() throws Exception {
        String pm = new String(NeFixture.read(new File(folder, "pm/15min/1")));
        // The login is user:password; u:p matches what NeFixture.start gives the server.
        assertEquals(pm, CtcHttpRetriever.getPMStats(host, CtcHttpRetriever.Interval.PM15MIN, 1, "u:p"));
        // |session| prefix and ?database? part are taken out of the login
        assertEquals(pm, CtcHttpRetriever.getPMStats(host, CtcHttpRetriever.Interval.PM15MIN, 1, "|s42|u?db1?:p"));
        // A rejected login yields the status code as text, 401, in place of the data.
        assertEquals("401", CtcHttpRetriever.getPMStats(host, CtcHttpRetriever.Interval.PMDAY, 0, "u:wrong"));
    }

    @Test public void downloadCountsProgressToTheEnd() throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DownloadState ds = new DownloadState("NET.jar");
        // Returns the HTTP status; afterwards both value and maximum of the state equal the file
        // length.
        assertEquals(200, new CtcHttpRetriever().transferContent(new URL("http://" + host + "/fs/NET.jar"), null, os, ds));
        byte[] jar = NeFixture.read(new File(folder, "fs/NET.jar"));
        assertTrue(Arrays.equals(jar, os.toByteArray()));
        assertEquals(jar.length, ds.getValue());
        assertEquals(jar.length, ds.getMaximum());
    }

    @Test public void uploadIsStoredAndCopiedToStandby() throws Exception {
        byte[] data = new byte[5000];
        Arrays.fill(data, (byte)7);
        DownloadState ds = new DownloadState("upload");
        // Uploads take the body stream and its length; the state text then reads name
        // value/maximum.
        assertEquals(200, new CtcHttpRetriever().transferContent(new URL("http://" + host + "/up/a.pkg"),
            "u:p", new ByteArrayInputStream(data), data.length, ds));
        assertTrue(Arrays.equals(data, NeFixture.read(new File(folder, "up/a.pkg"))));
        assertEquals("upload 5000/5000", ds.toString());

        // The same state is reused: the standby server reports its copy steps through it.
        assertEquals(200, new CtcHttpRetriever().transferContent(new URL("http://" + NeFixture.host(stby) + "/up/b.pkg"),
            "u:p", new ByteArrayInputStream(data), data.length, ds));
        assertTrue(Arrays.equals(data, NeFixture.read(new File(folder, "stby/up/b.pkg"))));
        assertEquals("copying to stby 3/3", ds.toString());

        // This form takes only a URL and login, with no body or progress state.
        assertEquals(200, new CtcHttpRetriever().transferContent(new URL("http://" + host + "/activate"), "u:p"));
    }

    @Test public void uploadWithAWrongLoginIs401() throws Exception {
        byte[] data = new byte[100];
        assertEquals(401, new CtcHttpRetriever().transferContent(new URL("http://" + host + "/up/c.pkg"),
            "u:wrong", new ByteArrayInputStream(data), data.length, new DownloadState("upload")));
        // A refused upload must leave no file behind.
        assertFalse(new File(folder, "up/c.pkg").exists());
    }

    @Test public void cutConnectionIsAnIncompleteTransfer() throws Exception {
        // a link that drops after 10 of the 100 bytes announced
        final ServerSocket ss = new ServerSocket(0);
        // One-shot server: reads one chunk of the request, announces 100 bytes, sends 10 and
        // closes.
        new Thread() {
            public void run() {
                try {
                    Socket s = ss.accept();
                    s.getInputStream().read(new byte[4096]);
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
                    s.close();
                } catch (IOException e) { }
            }
        }.start();
        String host = "127.0.0.1:" + ss.getLocalPort();
        // The short body turns into INCOMPLETE_TRANSFER as text instead of data.
        assertEquals("" + CtcHttpRetriever.INCOMPLETE_TRANSFER,
            CtcHttpRetriever.getPMStats(host, CtcHttpRetriever.Interval.PMDAY, 0, "u:p"));
        ss.close();
    }
}
