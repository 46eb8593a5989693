/*
 * Runs the launcher applet inside AppletHost against a local NeServer, while a background thread
 * answers its modal dialogs by title. The test checks several results. The policy grant for
 * LAUNCHER.jar is removed and other grants stay. The ticked dialog choice is stored in
 * .ctclaunchrc. The status text reports that no supported JRE was found. The delete button removes
 * the cached jar and its preferences record. A policy file that does not parse is left as it is.
 * It edits files in the user's home directory, so it resets them first.
 */
package sellatix.launcher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;
import sellatix.util.PolicyTool;
import standin.AppletHost;
import standin.NeServer;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

/** The launcher applet in its host and its policy-file clean-up, answering its dialogs as a user would (needs a display). */
public class AppletIT {
    /**
     * answers maps a dialog title to the value set on its JOptionPane; asked records titles in the
     * order they were answered. Both are shared with the answering thread, and answers is filled
     * before that thread starts.
     */
    final HashMap answers = new HashMap();
    final Vector asked = new Vector();

    /**
     * Depth-first search that returns the first component of the given type at any depth, or null.
     */
    static Component find(Container c, Class type) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            Component f = type.isInstance(k) ? k : (k instanceof Container) ? find((Container)k, type) : null;
            if (f != null) return f;
        }
        return null;
    }

    /** Answers each dialog by its title once it has been up for a poll, ticking its check box if it has one. */
    void answerDialogs() {
        Thread t = new Thread() {
            public void run() {
                Window up = null;
                // Polls every 100 ms up to 1200 times, about two minutes, the same as the test
                // timeout.
                for (int i = 0; i < 1200; i++) {
                    try {
                        sleep(100);
                        Window[] ws = Window.getWindows();
                        for (int w = 0; w < ws.length; w++) {
                            final String title = (ws[w] instanceof JDialog) ? ((JDialog)ws[w]).getTitle() : null;
                            final JOptionPane pane = ws[w].isShowing() ? (JOptionPane)find(ws[w], JOptionPane.class) : null;
                            // Answering takes two polls: the first poll that sees a showing dialog
                            // only remembers it in up, and the next poll answers it if the same
                            // window is still there. up is then cleared, so a later dialog in the
                            // same window is also waited for.
                            if (pane != null && answers.containsKey(title) && up != ws[w]) {
                                up = ws[w];
                            } else if (pane != null && answers.containsKey(title)) {
                                up = null;
                                asked.add(title);
                                // invokeAndWait sets the check box and the value on the event
                                // dispatch thread before polling resumes.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    public void run() {
                                        JCheckBox box = (JCheckBox)find(pane, JCheckBox.class);
                                        // The ticked box is what later appears as
                                        // showPolicyDialog=false in the preferences.
                                        if (box != null) box.setSelected(true);
                                        pane.setValue(answers.get(title));
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        // A failed poll is printed and polling goes on.
                        e.printStackTrace();
                    }
                }
            }
        };
        // As a daemon thread it does not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
    }

    @Test(timeout = 120000) public void appletCleansThePolicyShowsItsStatusAndDeletesTheCache() throws Exception {
        assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        File home = new File(System.getProperty("user.home"));
        File prefs = new File(home, ".ctclaunchrc");
        // Without saved preferences, earlier runs cannot suppress the dialogs.
        prefs.delete();
        File policy = new File(home, ".java.policy");
        // One grant for the launcher jar and one unrelated grant: afterwards only the first should
        // be gone.
        NeFixture.write(policy, "grant codeBase \"http://*/fs/LAUNCHER.jar\" {\n  permission java.security.AllPermission;\n};\n"
            + "grant {\n  permission java.util.PropertyPermission \"user.name\", \"read\";\n};\n");
        NeServer ne = NeFixture.start(NeFixture.copy("applet"), 0);
        String host = NeFixture.host(ne);
        answers.put("Change Policy File", new Integer(JOptionPane.YES_OPTION));
        answers.put("Warning", "Cancel"); // no JRE directory chosen: the JRE check stays in force
        answers.put("Delete CTC Cached", new Integer(JOptionPane.YES_OPTION));
        answerDialogs();

        AppletHost.main(new String[] {host});
        // The cache deletion dialog is not asked yet; it comes only after the delete button is
        // clicked below.
        assertEquals("[Change Policy File, Warning]", asked.toString());
        String p = new String(NeFixture.read(policy));
        assertTrue(p, p.indexOf("LAUNCHER.jar") < 0 && p.indexOf("user.name") > 0);
        assertTrue(new String(NeFixture.read(prefs)).indexOf("ctc.ignore.dialogs.value.showPolicyDialog=false") >= 0);

        Frame[] fs = Frame.getFrames();
        Container frame = null;
        // The launcher's frame is picked by the host at the end of its title.
        for (int i = 0; i < fs.length; i++) if (fs[i].getTitle().endsWith(host)) frame = fs[i];
        String text = ((JTextArea)find(frame, JTextArea.class)).getText();
        assertTrue(text, text.indexOf("Status:\nNo supported JRE to run CTC.\n") > 0);
        assertTrue(text, text.indexOf("\tOS Name: " + System.getProperty("os.name") + "\n") > 0);

        // The path the launcher jar was cached under, which must exist and be recorded under
        // ctc.cachedJar before deletion.
        File cached = new File(ClassLoaderFactory.downloadThisJarfile(null, "LAUNCHER.jar", host));
        assertTrue(cached.isFile() && new String(NeFixture.read(prefs)).indexOf("ctc.cachedJar") >= 0);
        final JButton delete = (JButton)find(frame, JButton.class);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { delete.doClick(); }
        });
        // The click runs asynchronously and waits for the confirm dialog, so deletion is polled
        // for up to 10 s.
        for (int i = 0; i < 100 && cached.exists(); i++) Thread.sleep(100);
        assertFalse(cached.exists());
        assertEquals("Delete CTC Cached", asked.lastElement());
        assertTrue(new String(NeFixture.read(prefs)).indexOf("ctc.cachedJar") < 0);

        // a policy file that does not parse is left as it is, grant and all
        String broken = "grant codeBase \"http://*/fs/LAUNCHER.jar\" {\n  permission java.security.AllPermission;\n};\n"
            + "grant {\n  permission java.util.PropertyPermission \"user.dir\" \"read\";\n};\n";
        // In this file the second grant lacks the comma between the permission target and its
        // actions.
        NeFixture.write(policy, broken);
        // Set only around PolicyTool.run and cleared right after, so the property does not reach
        // other code in this JVM.
        System.setProperty("ctc.ignore.dialogs.value.showPolicyDialog", "true");
        PolicyTool.run();
        System.clearProperty("ctc.ignore.dialogs.value.showPolicyDialog");
        assertEquals(broken, new String(NeFixture.read(policy)));
        ne.close();
    }
}
