/*
 * Checks DownloadState.doFinalStep: after 4 of 10 steps it returns 1 and fills the value to 10,
 * while a repeated call, or a state whose maximum was never set, returns 0.
 */
package sellatix.launcher;

import org.junit.Test;

import static org.junit.Assert.*;

public class DownloadStateTest {
    @Test public void finalStepReportsShortTransfersAndFillsTheBar() {
        DownloadState ds = new DownloadState("x");
        ds.setMaximum(10);
        ds.doStep(4);
        assertEquals(1, ds.doFinalStep(10));
        assertEquals(10, ds.getValue());
        assertEquals(0, ds.doFinalStep(10));
        assertEquals(0, new DownloadState("y").doFinalStep(0));
    }
}
