/*
 * Thread that checks every 500 ms whether the progress monitor's dialog timeout has passed since
 * it started, and then disposes the given frame. The timeout is read again on each check.
 */
package ph.selrabex.patcher.gui;

import javax.swing.JFrame;

class PopUpCloser extends Thread {
    private final JFrame popParent;
    private final ApplyPatchProgress progress;

    PopUpCloser(ApplyPatchProgress progress, JFrame popParent) {
        this.progress = progress;
        this.popParent = popParent;
    }

    public void run() {
        long start = System.currentTimeMillis();
        while(System.currentTimeMillis() - start < progress.getDialogTimeout()) {
            try { Thread.sleep(500L); } catch(InterruptedException e) {}
        }
        popParent.dispose();
    }
}
