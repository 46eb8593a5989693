/*
 * Starts CTC for one node from a browser applet or from the command line, and shows the outcome in
 * a status panel. The browser calls init(), then start(), then destroy(). init() loads preferences
 * and debug settings, may install a security manager, and builds the CtcRuntime and AppletPanel.
 * start() launches only if the panel has no problem flag set, then prints the status and
 * environment. launch() reports failures through errorDialog, which either shows a dialog or
 * replaces the panel's label text. destroy() may stop the launched process and always deletes the
 * runtime's batch files.
 */
package sellatix.launcher;

import sellatix.util.BuildInfo;
import sellatix.util.CtcRuntime;
import sellatix.util.CtcSecurityManager;
import sellatix.util.DebugManager;
import sellatix.util.PolicyTool;
import sellatix.util.Preferences;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Applet that starts CTC for the node named by the NodeName parameter
 * and shows the launch status and the Java and system environment.
 */
public class CtcLauncherApplet extends JApplet
{
    /**
     * Set by initializePreferences(), so it is null until main() or init() has run; init() relies
     * on it for its debug streams and key presets.
     */
    private static DebugManager dbm = null;
    private String nodeName;
    private CtcRuntime ctcRuntime;
    /**
     * Written by launch() from the Windows look-and-feel check and not read again in this class.
     */
    private boolean windows = false;
    /**
     * Holds the process returned by CtcRuntime.exec() so that destroy() can stop it; it stays null
     * if launch() fails before exec returns.
     */
    private Process launcherProc = null;
    /**
     * When false, init() installs CtcSecurityManager and errorDialog() writes to the panel label
     * instead of opening a dialog box.
     */
    private boolean anApplication = false;
    private Container contentPane = null;
    private AppletPanel ctcAppPanel = null;

    private static final String CTC_DEBUG_PARM = "ctc.launcher.debug";
    private static final String CTC_DEBUG_FILE = "ctc.launcher.dbFile";
    private static final String CTC_DEBUG_KEYS = "ctc.launcher.dbKeys";

    /** @param args String[] Arguments for this application */
    public static void main(String args[])
    {
        initializePreferences();
        // args[0] is required as the node address; with no arguments this line throws before
        // anything is started.
        CtcRuntime ctr = new CtcRuntime(args[0]);
        try
        {
            ctr.exec();
            try
            {
                // Waits ten seconds after exec before exiting the JVM; an interrupt only shortens
                // the wait, and exit status 0 is used even when exec threw.
                Thread.sleep(10000);
            }
            catch(InterruptedException ie){}
        }
        catch(IOException e)
        {
            e.printStackTrace(System.err);
        }
        System.exit(0);
    }

    /**
     * The first thing to do is to initialize the preferences so
     * this is a common method for the main and the init methods.
     */
    private static void initializePreferences()
    {
        /* Initialize the preference manager */
        String home = System.getProperty("user.home");
        String sep = System.getProperty("file.separator");
        // A "/" separator selects ~/.ctclaunchrc, and any other separator selects CTCLauncher.ini
        // in the user's home directory.
        if (sep.equals("/"))
            System.setProperty("ctc.ini.file", home + sep + ".ctclaunchrc");
        else
            System.setProperty("ctc.ini.file", home+sep+"CTCLauncher.ini");
        // The ini-file property is set before these two instance() calls are made.
        dbm = DebugManager.instance();
        Preferences.instance();
    }

    /**
    * Applet/Application initialization
    * @param ipAddr String Node IP Address or resolvable host name
    */
    public void initialize(String ipAddr)
    {
        if ( DEBUG )
            out.println("-> initialize( " + ipAddr + " )");
        setNodeName(ipAddr);
    }

    public void init()
    {
        initializePreferences();
        // DEBUG is read first so that the trace lines later in init() already honour it; DEBUG is
        // static, so once true it stays true for the JVM.
        String propVal = getProp(CTC_DEBUG_PARM);
        if ( propVal != null && propVal.compareToIgnoreCase("true") == 0 )
            DEBUG = true;
        if ( DEBUG )
            out.println("-> init( )");
        propVal = getProp(CTC_DEBUG_FILE);
        // A non-empty file name opens a FileOutputStream that truncates any existing file; with no
        // file name, debug output goes to System.out only when DEBUG is on.
        if ( propVal != null && !propVal.equals("") )
        {
            try
            {
                dbm.addPrintStream(
                    new PrintStream(new FileOutputStream(propVal))
                );
            }
            catch (FileNotFoundException x)
            {
                if ( DEBUG )
                    out.println("Unable to start CTC debugger, write to " +
                        propVal + " failed.");
            }
        } else {
            if ( DEBUG )
                dbm.addPrintStream(System.out);
        }
        propVal = getProp(CTC_DEBUG_KEYS);
        if (propVal != null)
        {
            // Each comma-separated key produces two commands; for example "net,ui" sends "preset
            // net", "net set", "preset ui" and "ui set", followed by a single "showPreset".
            // StringTokenizer skips empty tokens such as those in "a,,b".
            StringTokenizer st = new StringTokenizer(propVal, ",");
            while (st.hasMoreTokens())
            {
                String k = st.nextToken();
                dbm.exec("preset " + k);
                dbm.exec(k + " set");
            }
            dbm.exec("showPreset");
        }

        /*
         * If the Launcher has been embedded in another application
         * e.g. CTC, a SecurityManager must NOT be installed
         */
        if ( !anApplication )
        {
            System.setSecurityManager(new CtcSecurityManager());
        }

        // The same NodeName value is given to both the runtime and initialize(), so a missing
        // parameter reaches both as null.
        String ipAddr = getParameter("NodeName");
        ctcRuntime = new CtcRuntime(ipAddr);

        contentPane = getContentPane();
        // The panel reads the Java and OS properties in its constructor and sets its problem flag
        // if that read is denied, which start() checks later.
        ctcAppPanel = new AppletPanel(this, ctcRuntime);
        contentPane.add(ctcAppPanel);
        contentPane.setBackground(Color.white);

        initialize(ipAddr);

        ctcAppPanel.setCtcRuntime(ctcRuntime);
    }

    /** Called by the browser when the applet should be started */
    public void start()
    {
        if ( DEBUG )
            out.println("-> start( )");
        // launch() always sets the problem flag when it ends, so a later start() on the same panel
        // skips launching and only appends the status again.
        if ( !ctcAppPanel.appletProblem() )
        {
            PolicyTool.run();
            launch();
        }
        // Runs whether or not a launch happened; each call appends another copy of the status
        // block to the text area.
        ctcAppPanel.display();
    }

    /** Called by the browser when this applet is stopped */
    public void stop()
    {
        if (DEBUG)
        {
            out.println("-> stop( )");
        }
    }

    /** Called by the browser when this applet is removed from the html applet tag */
    public void destroy()
    {
        if (DEBUG)
            out.println("-> destroy( )");
        // The process is stopped only on Windows 9x; on other systems the launched CTC keeps
        // running after the applet is removed. Batch files are deleted in either case.
        if(CtcRuntime.isWin9x() && launcherProc != null)
        {
            if (DEBUG)
                out.println("destroy( ): destroying CTC process");
            launcherProc.destroy();
        }
        ctcRuntime.deleteBatchFiles();
        if (DEBUG)
        {
            out.println("Exiting void destroy( )");
        }
    }

    /**
     * Sets the node name.
     * @param nodeName String Node IP Address or resolvable host name
     */
    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    /**
     * Display an error dialog box.
     *
     * @param s String. A message to display in the dialog box.
     */
    public void errorDialog(String s)
    {
        // In applet mode the message replaces the label text, and start() then prints that text
        // through display().
        if (anApplication)
            JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE);
        else
        {
            if (DEBUG)
            {
                out.println("Error: " + s);
            }
            setLabelText(s);
        }
    }

    /**
     * Sets the look and feel and starts the CTC process, reporting
     * any failure in the status panel.
     */
    public void launch()
    {
        if (DEBUG)
            out.println("-> launch( )");
        // Ensure that the proxy is not used
        CtcHttpRetriever.useProxy(false);
        // The label is set to a failure message before trying, so it stays as "CTC launch failed"
        // if an error is shown only as a dialog in application mode.
        setLabelText("CTC launch failed");
        try
        {
            // Uses the Windows look and feel wherever it reports itself as supported, and the
            // Metal look and feel otherwise.
            windows = (new WindowsLookAndFeel()).isSupportedLookAndFeel();
            if ( windows )
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
            else
                UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
            launcherProc = ctcRuntime.exec();
            setLabelText("Started CTC; reload/refresh to restart");
            // Only writes a debug trace; the process is not stopped.
            stop();
        }
        catch (SecurityException e)
        {
            if (DEBUG)
                e.printStackTrace(out);
            errorDialog("Unable to launch CTC due to applet security restrictions.\n\n" +
                "Please review the installation instructions to make sure\n" +
                "that the CTC launcher is given the permissions it needs.\n\n" +
                "Note that you must exit and re-start your browser in order\n" +
                "for the new permissions to take effect.");
        }
        catch (NoRouteToHostException e)
        {
            if (DEBUG)
                e.printStackTrace(out);
            errorDialog("The host name (e.g., for the network element)\n" +
                "was successfully resolved to its address, but\n" +
                "no route can be found through the network to\n" +
                "reach the address.");
        }
        catch (UnknownHostException e)
        {
            if (DEBUG)
                e.printStackTrace(out);
            errorDialog("The host name of the network element cannot\n" +
                "be resolved to an address.");
        }
        catch (Exception e)
        {
            if (DEBUG)
                e.printStackTrace(out);
            // Uses toString() when the message is null; for example, a bare NullPointerException
            // is shown as "java.lang.NullPointerException".
            errorDialog((e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        // Runs after a success and after every caught failure, so after any launch attempt
        // appletProblem() returns true.
        setAppletProblem(true);
        if (DEBUG)
            out.println("Exiting void launch( )");
    }

    private void setLabelText(String ltext)
    {
       ctcAppPanel.setLabel(ltext);
    }

    private void setAppletProblem(boolean value)
    {
        ctcAppPanel.setProblem(value);
    }

    private String getProp(String pname)
    {
        // Values are looked up in this order: system property, then applet parameter, then
        // Preferences. The first non-null value found is used.
        String value = System.getProperty(pname);
        if ( value == null )
        {
            try
            {
                // Any exception here is swallowed, so value stays null and the lookup moves on to
                // Preferences.
                value = getParameter(pname);
            }
            catch ( Exception x )
            {
                if ( DEBUG )
                    out.println("getProp: " + x.getMessage());
            }
        }
        if ( value == null )
        {
            // The name is split at its first dot; for example, "ctc.launcher.debug" becomes
            // section "ctc" and key "launcher.debug". Names with no dot skip Preferences.
            int idx = pname.indexOf('.');
            if ( idx != -1 )
            {
                String section = pname.substring(0,idx);
                String key = pname.substring(idx + 1);
                value = Preferences.instance().getProperty(section, key, null);
            }
        }
        return value;
    }

    /**
     * Toggles 'true' to output debugging information with stack traces.
     */
    private static boolean DEBUG = false;
    /**
     * Target for this class's trace lines and stack traces, which are kept apart from the
     * DebugManager streams.
     */
    private static PrintStream out = System.out;

    /**
     * Panel showing the launch status, the environment and a button
     * to delete the CTC cache.
     */
    protected static class AppletPanel extends JPanel
    {
        private String _javaVersion;
        private String _javaHome;
        private String _javaVmName;
        private String _javaVmVersion;
        private String _javaVmVendor;
        private String _osName;
        private String _osVendor;
        private String _osVersion;
        private String _labelText;
        private CtcRuntime _runtime;
        private String _fileSep;
        private String _version;

        private JTextArea textArea;
        private JButton cacheButton;
        private boolean _appletProblem;
        private final CtcLauncherApplet applet;


        /**
         * The environment values are read once here, so display() always shows what was true when
         * the panel was constructed.
         */
        public AppletPanel(CtcLauncherApplet cla, CtcRuntime runtime)
        {
            applet = cla;
            _appletProblem = false;
            _runtime = runtime;
            _version = BuildInfo.version;
            setBackground(Color.white);

            Controller controller = new Controller();
            cacheButton = new JButton("Delete CTC Cache");
            cacheButton.addActionListener(controller);
            cacheButton.setBackground(Color.white);

            add(cacheButton);

            // 15 rows by 35 columns, with word wrap on, so long error messages wrap in the display
            // instead of scrolling sideways.
            textArea = new JTextArea(15,35);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setTabSize(4);
            add(textArea);
            try
            {
                _fileSep = System.getProperty("file.separator");
                _javaVersion = System.getProperty("java.version");
                _javaHome = System.getProperty("java.home");
                _javaVmName = System.getProperty("java.vm.name");
                _javaVmVersion = System.getProperty("java.vm.version");
                _javaVmVendor = System.getProperty("java.vm.vendor");
                _osName = System.getProperty("os.name");
                _osVendor = System.getProperty("os.vendor");
                _osVersion = System.getProperty("os.version");
            }
            catch (AccessControlException exc)
            {
                // A denied read leaves that field and every field after it null, and display()
                // then prints them as "null".
                exc.printStackTrace(System.err);
                _appletProblem = true;
                // _labelText is still null during construction, so it is set to an empty string
                // before concatenation. Because start() skips launch() when the flag is set, this
                // text lasts until display().
                if (_labelText == null) _labelText = "";
                _labelText = _labelText.concat("Access Control Exception. ");
            }
        }

        public boolean appletProblem()
        {
            return _appletProblem;
        }

        public void setLabel(String value)
        {
            _labelText = value;
        }

        public void setProblem(boolean value)
        {
            _appletProblem = value;
        }

        public void setCtcRuntime(CtcRuntime runtime)
        {
            _runtime = runtime;
        }

        public void setCTCVersion(String sv)
        {
            _version = sv;
        }

        public void display()
        {
            textArea.append("\nCisco Transport Controller " + _version + " Status:\n");
            // A label never set prints as "null".
            textArea.append(_labelText + "\n");
            textArea.append("\nJava Environment:\n");
              textArea.append("\tJava Version: " + _javaVersion + "\n");
              textArea.append("\tJava Home: " + _javaHome + "\n");
              textArea.append("\tJava VM Name: " + _javaVmName + "\n");
              textArea.append("\tJava VM Version: " + _javaVmVersion + "\n");
              textArea.append("\tJava VM Vendor: " + _javaVmVendor + "\n");
            textArea.append("\nSystem Environment:\n");
              textArea.append("\tOS Name: "+ _osName +"\n");
              textArea.append("\tOS Vendor: " + _osVendor + "\n");
              textArea.append("\tOS Version: "+ _osVersion +"\n");
        }

        private class Controller implements ActionListener
        {
            // Respond to cacheButton
            public void actionPerformed(ActionEvent ae)
            {
                // With a null parent the dialog is not tied to the panel's window.
                int ans = JOptionPane.showConfirmDialog(
                    null,
                    "WARNING: Deleting the CTC cache may cause any CTC\n" +
                    "running on this system to behave in an unexpected manner.\n\n" +
                    "OK to continue?",
                    "Delete CTC Cached",
                    JOptionPane.YES_NO_OPTION
                );
                // Only an explicit Yes deletes the cache; No, or closing the dialog, leaves it
                // alone. The deletion uses the runtime most recently passed to setCtcRuntime().
                if (ans == JOptionPane.YES_OPTION)
                    _runtime.deleteCache();
            } // end actionPerformed
        } // end inner class Controller
    } // end AppletPanel
} // end CtcLauncherApplet
