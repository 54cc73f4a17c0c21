/*
 * Action listener that forwards every action event it receives to the cancel method of the given
 * progress monitor.
 */
package ph.selrabex.patcher.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelAction implements ActionListener {
    private final ApplyPatchProgress progress;

    CancelAction(ApplyPatchProgress progress) {
        this.progress = progress;
    }

    public void actionPerformed(ActionEvent e) {
        progress.cancel();
    }
}
