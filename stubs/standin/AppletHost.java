/*
 * Stand-in for the browser's applet viewer (Java 17 has none). It does only the host's part for
 * CtcLauncherApplet: an AppletStub answering NodeName and the other parameters given on the
 * command line, a frame holding the applet, then init() and start().
 *
 * Start: java standin.AppletHost <node> [<name>=<value> ...]
 * e.g.   java standin.AppletHost 127.0.0.1:8080 ctc.launcher.debug=true
 */
package standin;

import sellatix.launcher.CtcLauncherApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;

public class AppletHost implements AppletStub
{
    private final HashMap params = new HashMap();
    private final URL base;

    public AppletHost(String node, String[] nameValues) throws MalformedURLException
    {
        params.put("NodeName", node);
        for (int i = 0; i < nameValues.length; i++) {
            int eq = nameValues[i].indexOf('=');
            params.put(nameValues[i].substring(0, eq), nameValues[i].substring(eq + 1));
        }
        base = new URL("http://" + node + "/");
    }

    public static void main(String[] args) throws Exception
    {
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        CtcLauncherApplet applet = new CtcLauncherApplet();
        applet.setStub(new AppletHost(args[0], rest));
        JFrame frame = new JFrame("CTC Launcher - " + args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        applet.init();
        frame.setSize(480, 360);
        frame.setVisible(true);
        applet.start();
        frame.validate();
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String)params.get(name); }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }
}
