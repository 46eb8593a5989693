/*
 * Starts separate JVMs with the launcher jars of a copied NE folder and checks their exit codes
 * and printed output. One NeServer, started once for the class, serves that folder. Each test
 * builds a class path from jars in fs/ and calls java, which uses launch to build the command line
 * and environment, then reads the merged output before waiting for the exit. Every run names its
 * own cache folder under the copied NE folder, used as user.home and java.io.tmpdir, so jars
 * cached by one run are seen only by later runs given the same name.
 */
package sellatix.launcher;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import standin.NeServer;

import static org.junit.Assert.*;

/** Bootstrap, CTMBootstrap and the launcher application started as users start them. */
public class LaunchIT {
    static File folder, fs;
    static NeServer ne;
    static String host;

    @BeforeClass public static void start() throws Exception {
        folder = NeFixture.copy("launch");
        fs = new File(folder, "fs");
        ne = NeFixture.start(folder, 0);
        host = NeFixture.host(ne);
    }

    @AfterClass public static void stop() throws Exception {
        ne.close();
    }

    /** Runs java with the jars of fs/ and the options a user sets in JDK_JAVA_OPTIONS; returns exit code + output. */
    static String java(String cache, String cp, String[] args, String[] env) throws Exception {
        // Output is read to end of stream before waiting, so a child that fills its pipe cannot
        // stall. The result is the exit code, a newline, then all output, which is why tests check
        // startsWith("0\n").
        Process p = launch(cache, cp, args, env);
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // waitFor with a timeout returns false if the child still runs after 60 seconds, so the
        // test fails instead of hanging.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue() + "\n" + out;
    }

    static Process launch(String cache, String cp, String[] args, String[] env) throws Exception {
        File tmp = new File(folder, cache);
        tmp.mkdirs();
        // Layout is java, -cp, class path, then args, so JVM options such as -D in args must come
        // before the main class name.
        String[] cmd = new String[args.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = cp;
        System.arraycopy(args, 0, cmd, 3, args.length);
        // Merging stderr into stdout lets the single stream read in java() hold both.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Map e = pb.environment();
        // The java launcher reads JDK_JAVA_OPTIONS and prepends it to the command-line options.
        // The add-exports open JDK-internal packages to the unnamed module,
        // IgnoreUnrecognizedVMOptions lets -XX options unknown to this JVM pass, and user.home and
        // java.io.tmpdir point at the per-run cache folder.
        e.put("JDK_JAVA_OPTIONS", "--add-exports=java.base/sun.net.www.http=ALL-UNNAMED"
            + " --add-exports=java.base/sun.net.www.protocol.http=ALL-UNNAMED --add-exports=java.base/sun.net=ALL-UNNAMED"
            + " --add-exports=java.base/sun.security.provider=ALL-UNNAMED -XX:+IgnoreUnrecognizedVMOptions"
            + " -Djava.awt.headless=true -Dctc.download.showui=false -Duser.home=" + tmp + " -Djava.io.tmpdir=" + tmp);
        // env holds name and value pairs at even and odd positions; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < env.length; i += 2) e.put(env[i], env[i + 1]);
        return pb.start();
    }

    static String jar(String name) {
        return new File(fs, name).getPath();
    }

    @Test public void bootstrapDownloadsTheJarsOnceAndRunsNetMain() throws Exception {
        // The asserted lines check the exit code, the argument the NET.jar client got, and which
        // CmsClassLoader, named by jar and NE version, defined each class.
        String cp = jar("vbjorb.jar") + File.pathSeparator + jar("LAUNCHER.jar");
        String out = java("boot", cp, new String[] {"sellatix.launcher.Bootstrap", host}, new String[0]);
        assertTrue(out, out.startsWith("0\n"));
        assertTrue(out, out.indexOf("NET.jar client started with 1 argument(s):\n  args[0] = " + host) > 0);
        assertTrue(out, out.indexOf("ElementFactory parent: CmsClassLoader IF.jar 09.20-009C") > 0);
        assertTrue(out, out.indexOf("sellatix.cms.ClientMain loaded by:\n  CmsClassLoader NET.jar 09.20-009C\n  CmsClassLoader IF.jar") > 0);
        assertTrue(out, out.indexOf("LoaderChain loaded by CmsClassLoader IF.jar") > 0);

        // the NE no longer serves them: the second start takes the cached copies
        File away = new File(folder, "away");
        // With NET.jar moved out of fs/, the second run can only succeed from the copy cached in
        // the same boot folder; the finally block moves it back for later tests.
        assertTrue(new File(fs, "NET.jar").renameTo(away));
        try {
            out = java("boot", cp, new String[] {"sellatix.launcher.Bootstrap", host}, new String[0]);
            assertTrue(out, out.indexOf("NET.jar client started") > 0);
        } finally {
            away.renameTo(new File(fs, "NET.jar"));
        }
    }

    @Test public void bootstrapOfAnUnreachableNodeExits1() throws Exception {
        // Nothing is expected to listen on port 1, so no class loader can be built and Bootstrap
        // must exit with 1 and that exact last line.
        String out = java("down", jar("LAUNCHER.jar"), new String[] {"sellatix.launcher.Bootstrap", "127.0.0.1:1"}, new String[0]);
        assertTrue(out, out.startsWith("1\n"));
        assertTrue(out, out.endsWith("Fatal error: cannot create NET class loader\n"));
    }

    @Test public void ctmBootstrapRunsTheChainFromSharedUrls() throws Exception {
        // CTMBootstrap gets the jar URLs from the ctc.clurlIF and ctc.clurlNET properties instead
        // of an NE, and its loaders then show null where a version would be.
        String out = java("ctm", jar("LAUNCHER.jar"), new String[] {"-Dctc.clurlIF=" + new File(fs, "IF.jar").toURI(),
            "-Dctc.clurlNET=" + new File(fs, "NET.jar").toURI(), "sellatix.launcher.CTMBootstrap", "x"}, new String[0]);
        assertTrue(out, out.indexOf("  args[0] = x\n") > 0);
        assertTrue(out, out.indexOf("ClientMain loaded by:\n  CmsClassLoader NET.jar null\n  CmsClassLoader IF.jar null") > 0);
    }

    @Test public void telnetdOfBothBootstrapsTakesThePasswordPreference() throws Exception {
        String[][] starts = {{"sellatix.launcher.Bootstrap", host}, {"-Dctc.clurlIF=" + new File(fs, "IF.jar").toURI(),
            "-Dctc.clurlNET=" + new File(fs, "NET.jar").toURI(), "sellatix.launcher.CTMBootstrap", "x"}};
        for (int i = 0; i < starts.length; i++) {
            // Binding port 0 and closing the socket gives a port that was free a moment ago, for
            // the telnet server of the child.
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            String[] args = new String[starts[i].length + 2];
            args[0] = "-Dctc.telnet.port=" + port;
            // Each run gets its own password, pw0 then pw1, so a successful login proves that
            // child read the property.
            args[1] = "-Dctc.telnet.password=pw" + i;
            System.arraycopy(starts[i], 0, args, 2, starts[i].length);
            Process p = launch("telnet" + i, jar("vbjorb.jar") + File.pathSeparator + jar("LAUNCHER.jar"), args, new String[0]);
            try {
                Socket s = null;
                // Retries every 200 ms while the child starts; once t passes 100, that is on the
                // 102nd refusal, the ConnectException is rethrown.
                for (int t = 0; s == null; t++) {
                    try { s = new Socket("127.0.0.1", port); } catch (ConnectException e) { if (t > 100) throw e; Thread.sleep(200); }
                }
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                assertEquals("Please enter password:  ", r.readLine());
                s.getOutputStream().write(("pw" + i + "\r\n").getBytes());
                // The first argument is only the failure message: the main class of that run,
                // index 0 of {Bootstrap, host} or index 2 of the four CTMBootstrap arguments.
                assertEquals(starts[i][starts[i].length - 2], "CTC Debug front-end", r.readLine());
                s.close();
            } finally {
                // Waiting after destroy makes sure the child is gone and its port released before
                // the next iteration.
                p.destroy();
                p.waitFor();
            }
        }
    }

    @Test public void launcherStartsBootstrapInAnXterm() throws Exception {
        // stands in for xterm: logs its arguments, then runs the command after -e
        File bin = new File(folder, "bin");
        File log = new File(folder, "xterm.log");
        // The script first overwrites the log with its own arguments, then skips up to and past -e
        // and execs the rest appending to the same log, so the test sees both the command the
        // launcher built and the output of the Bootstrap it started.
        NeFixture.write(new File(bin, "xterm"), "#!/bin/sh\necho \"$@\" > \"$XTERM_LOG\"\n"
            + "while [ \"$1\" != -e ]; do shift; done; shift\nexec \"$@\" >> \"$XTERM_LOG\" 2>&1\n");
        new File(bin, "xterm").setExecutable(true);
        // bin goes first on PATH so this xterm is found; CTC_HEAP 64 and CTC_EXTRA_CLASSPATH_FIRST
        // /first must reappear as -Xmx64m, -XX:MaxPermSize=64m and the leading /first class-path
        // entry.
        String out = java("launcher", jar("LAUNCHER.jar"), new String[] {"-Dctc.launcher.bypassJreCheck=true",
            "sellatix.launcher.CtcLauncherApplet", host}, new String[] {"PATH", bin + File.pathSeparator + System.getenv("PATH"),
            "XTERM_LOG", log.getPath(), "CTC_HEAP", "64", "CTC_EXTRA_CLASSPATH_FIRST", "/first"});
        assertTrue(out, out.startsWith("0\n"));
        String tmp = new File(folder, "launcher").getPath();
        String xterm = "";
        // The launcher JVM may end before Bootstrap in the xterm has printed, so the log is reread
        // every 500 ms, up to 20 times (about 10 seconds), until the NET.jar line shows.
        for (int i = 0; i < 20 && xterm.indexOf("NET.jar client started") < 0; i++, Thread.sleep(500))
            xterm = new String(NeFixture.read(log));
        // The launcher must start the same java with the two jars copied into its cache folder
        // under names carrying the NE version, /first ahead of them.
        assertTrue(xterm, xterm.startsWith("-iconic -sb -sl 4096 -e " + System.getProperty("java.home") + "/bin/java -classpath /first:"
            + tmp + "/ctc-vbjorb-09.20-009C.jar:" + tmp + "/ctc-LAUNCHER-09.20-009C.jar -Dctc.orb.jarfile=vbjorb.jar -Xmx64m"
            + " -XX:MaxPermSize=64m sellatix.launcher.Bootstrap " + host + "\n"));
        assertTrue(xterm, xterm.indexOf("NET.jar client started") > 0);
    }
}
