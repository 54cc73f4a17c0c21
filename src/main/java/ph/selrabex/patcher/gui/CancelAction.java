package ph.selrabex.patcher.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelAction implements ActionListener {
    private final ApplyPatchProgress outer;

    CancelAction(ApplyPatchProgress outer) {
        this.outer = outer;
    }

    public void actionPerformed(ActionEvent e) {
        outer.cancel();
    }
}
