package sellatix.launcher;

import java.util.Observable;

/**
 * The progress of one transfer: steps counted against a maximum. Observers (a DownloadView)
 * are notified on every change.
 */
public class DownloadState extends Observable {
    private String name;
    private long maximum = 0;
    private long value = 0;

    public DownloadState(String name) {
        this.name = name;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized long getMaximum() {
        return maximum;
    }

    public synchronized long getValue() {
        return value;
    }

    public void setMaximum(long maximum) {
        synchronized (this) {
            this.maximum = maximum;
        }
        changed();
    }

    public void doStep(int step) {
        synchronized (this) {
            value += step;
        }
        changed();
    }

    /**
     * Starts a new phase of the transfer under a new name.
     */
    public void reset(String name, int maximum) {
        synchronized (this) {
            this.name = name;
            this.maximum = maximum;
            value = 0;
        }
        changed();
    }

    /**
     * Takes the progress to 100%.
     */
    public void doFinalStep() {
        synchronized (this) {
            if (maximum < value) {
                maximum = value;
            }
            value = maximum;
        }
        changed();
    }

    /**
     * Takes the progress to 100%.
     * @param expected the steps the transfer should have counted; 0 or less if unknown
     * @return 0 when the steps counted reach <code>expected</code>, non-zero otherwise
     */
    public int doFinalStep(long expected) {
        int rc;
        synchronized (this) {
            rc = (expected <= 0 || value >= expected) ? 0 : 1;
        }
        doFinalStep();
        return rc;
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }

    public String toString() {
        return name + " " + value + "/" + maximum;
    }
}
