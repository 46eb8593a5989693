/*
 * Stand-in for the network element (NE): the HTTP/1.1 server of the node that the launcher,
 * Bootstrap and CtcHttpRetriever talk to. The real NE can't be had here. It answers only from the
 * files of the folder it is started with:
 *   GET /getSwVersion, /getNeType, /getApiVersion, /getLegalDisclaimer, /<ior name>, /fs/<jar>
 *       the file's bytes, 404 when the file is missing;
 *   GET /fs/<jar>/<entry>, e.g. /fs/LAUNCHER.jar/sellatix/version/LauncherInterfaceVersion.class
 *       the bytes of that entry of the jar, 404 when the jar has no such entry;
 *   GET /pm/<interval>/<history>, /activate, /revert
 *       need "Authorization: Basic" with the user and password given at start (401 otherwise);
 *       pm answers from the file, activate and revert answer 200;
 *   POST with "Expect: 100-continue" and no body
 *       needs the same login (401 otherwise); answers a 200 head with no length: the client
 *       then sends its own request head and the body on the same connection;
 *   POST with a body
 *       stores the body under the folder and answers 200; started with a standby-copy count it
 *       first answers 100 with that count in the body, copies the file to stby/ in that many
 *       parts with one 100 per part, then answers 200.
 *
 * Start: java standin.NeServer <port> <folder> [<user> <password> [<stby count>]]
 * (port 0 picks a free port; the port is printed on the first line).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class NeServer implements Runnable
{
    private final ServerSocket server;
    private final File folder;
    private final String login;
    private final int stbySteps;

    public NeServer(int port, File folder, String user, String password, int stbySteps) throws IOException
    {
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.folder = folder;
        this.login = (user == null) ? null : user + ":" + password;
        this.stbySteps = stbySteps;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public NeServer start()
    {
        Thread t = new Thread(this, "NE accept " + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException
    {
        server.close();
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2) {
            System.err.println("usage: NeServer <port> <folder> [<user> <password> [<stby count>]]");
            System.exit(2);
        }
        NeServer ne = new NeServer(Integer.parseInt(args[0]), new File(args[1]),
            args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null,
            args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("NE stand-in on 127.0.0.1:" + ne.getPort() + " serving " + ne.folder.getAbsolutePath());
        ne.run();
    }

    public void run()
    {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { serve(s); }
                }, "NE " + s.getPort());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s)
    {
        try {
            s.setSoTimeout(120 * 1000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean more = true;
            while (more) {
                HashMap head = new HashMap();
                String line = readLine(in);
                if (line == null || line.length() == 0)
                    break;
                String h;
                while ((h = readLine(in)) != null && h.length() > 0) {
                    int c = h.indexOf(':');
                    if (c > 0)
                        head.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
                }
                String[] req = line.split(" ");
                more = req.length > 2 && req[2].equals("HTTP/1.1") && !"close".equalsIgnoreCase((String)head.get("connection"));
                more &= answer(req[0], req.length > 1 ? req[1] : "/", head, in, out);
                out.flush();
            }
        }
        catch (IOException e) {
            System.out.println("NE: " + e);
        }
        finally {
            try { s.close(); } catch (IOException e) { }
        }
    }

    /** Answers one request; returns false when the connection is to be closed. */
    private boolean answer(String method, String path, HashMap head, InputStream in, OutputStream out) throws IOException
    {
        int q = path.indexOf('?');
        if (q >= 0)
            path = path.substring(0, q);
        String length = (String)head.get("content-length");
        long n = (length == null) ? 0 : Long.parseLong(length);
        System.out.println("NE: " + method + " " + path + (n > 0 ? " (" + n + " bytes)" : "")
            + (head.containsKey("x-ons-session") ? " session=" + head.get("x-ons-session") : "")
            + (head.containsKey("x-ons-database") ? " database=" + head.get("x-ons-database") : ""));
        File f = new File(folder, path);
        if (path.indexOf("..") >= 0) {
            reply(out, 400, "Bad Request", "400 bad path\n".getBytes());
            return false;
        }
        boolean expect = method.equals("POST") && n == 0 && "100-continue".equalsIgnoreCase((String)head.get("expect"));
        boolean guarded = expect || path.startsWith("/pm/") || path.equals("/activate") || path.equals("/revert");
        if (guarded && !authorized((String)head.get("authorization"))) {
            out.write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"NE\"\r\n"
                + "Content-Length: 17\r\n\r\n401 Unauthorized\n").getBytes());
            return true;
        }
        if (method.equals("POST")) {
            if (expect) {
                // go on: the client's own request head and the body follow on this connection
                out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                return true;
            }
            copy(in, f, n);
            if (stbySteps > 0)
                copyToStandby(f, new File(new File(folder, "stby"), path), out);
            reply(out, 200, "OK", new byte[0]);
            return true;
        }
        byte[] entry;
        if (path.equals("/activate") || path.equals("/revert")) {
            reply(out, 200, "OK", (path.substring(1) + " done\n").getBytes());
        }
        else if (f.isFile()) {
            reply(out, 200, "OK", read(f));
        }
        else if ((entry = jarEntry(path)) != null) {
            reply(out, 200, "OK", entry);
        }
        else {
            reply(out, 404, "Not Found", ("404 " + path + " not found\n").getBytes());
        }
        return true;
    }

    /** The bytes of the entry that a path running through a jar file of the folder names, or null. */
    private byte[] jarEntry(String path) throws IOException
    {
        int j = path.indexOf(".jar/");
        if (j < 0 || !new File(folder, path.substring(0, j + 4)).isFile())
            return null;
        JarFile jar = new JarFile(new File(folder, path.substring(0, j + 4)));
        try {
            JarEntry e = jar.getJarEntry(path.substring(j + 5));
            return (e == null) ? null : read(jar.getInputStream(e));
        }
        finally {
            jar.close();
        }
    }

    private boolean authorized(String auth)
    {
        if (login == null || auth == null || !auth.startsWith("Basic "))
            return false;
        try {
            return login.equals(new String(Base64.getMimeDecoder().decode(auth.substring(6).trim())));
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Copies the stored file to the standby folder in stbySteps parts, one 100 reply per part. */
    private void copyToStandby(File f, File stby, OutputStream out) throws IOException
    {
        reply(out, 100, "Continue", (stbySteps + "\n").getBytes());
        out.flush();
        byte[] data = read(f);
        stby.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(stby);
        int part = (data.length + stbySteps - 1) / stbySteps;
        for (int i = 0; i < stbySteps; i++) {
            int from = Math.min(data.length, i * part);
            os.write(data, from, Math.min(data.length, from + part) - from);
            reply(out, 100, "Continue", ("step " + (i + 1) + "\n").getBytes());
            out.flush();
        }
        os.close();
    }

    private static void reply(OutputStream out, int code, String text, byte[] body) throws IOException
    {
        out.write(("HTTP/1.1 " + code + " " + text + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
        out.write(body);
    }

    private static void copy(InputStream in, File f, long n) throws IOException
    {
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        byte[] buf = new byte[8192];
        try {
            while (n > 0) {
                int r = in.read(buf, 0, (int)Math.min(buf.length, n));
                if (r < 0)
                    throw new IOException("body ended " + n + " bytes short");
                os.write(buf, 0, r);
                n -= r;
            }
        }
        finally {
            os.close();
        }
    }

    private static byte[] read(File f) throws IOException
    {
        return read(new FileInputStream(f));
    }

    private static byte[] read(InputStream is) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) > 0)
            bos.write(buf, 0, r);
        is.close();
        return bos.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char)c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }
}
