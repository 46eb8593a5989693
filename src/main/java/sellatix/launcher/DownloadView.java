/*
 * Shows a Swing dialog that follows one DownloadState. The constructor builds the dialog,
 * registers it as an observer and shows it. Each notification turns the state's name and
 * value/maximum into a label text and a percentage, which are applied on the event dispatch
 * thread. fini() stops the updates and disposes the dialog.
 */
package sellatix.launcher;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A dialog with a progress bar that follows a DownloadState until fini() closes it.
 */
public class DownloadView implements Observer {
    private final DownloadState state;
    private final JDialog dialog;
    private final JLabel label;
    private final JProgressBar bar;

    public DownloadView(DownloadState state) {
        this.state = state;
        dialog = new JDialog();
        dialog.setTitle("Downloading");
        label = new JLabel(state.getName());
        // The bar counts percent from 0 to 100 rather than raw steps, so a long byte count never
        // has to fit its int range.
        bar = new JProgressBar(0, 100);
        bar.setStringPainted(true);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(label, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        dialog.getContentPane().add(panel);
        dialog.setSize(360, 110);
        dialog.setLocationRelativeTo(null);
        // Registering before setVisible means changes made while the dialog is being shown are not
        // missed.
        state.addObserver(this);
        dialog.setVisible(true);
    }

    /**
     * Runs on whichever thread changed the state, typically the transfer's; it only reads the
     * state there and hands the Swing work to the event dispatch thread.
     */
    public void update(Observable o, Object arg) {
        final String name = state.getName();
        long max = state.getMaximum();
        // For example, value 512 of maximum 2048 gives 25; a value past the maximum is capped at
        // 100; a maximum of 0 (unknown) shows 0 and avoids a division by zero.
        final int percent = max > 0 ? (int)Math.min(100, state.getValue() * 100 / max) : 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText(name);
                bar.setValue(percent);
            }
        });
    }

    /**
     * Stops following the state and closes the dialog.
     */
    public void fini() {
        // Unregistering first stops new updates from being queued, and because invokeLater runs
        // tasks in order, the dispose comes after any update already queued.
        state.deleteObserver(this);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.dispose();
            }
        });
    }
}
