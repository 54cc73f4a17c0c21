package ph.selrabex.patcher.gui;

import javax.swing.JFrame;

class PopUpCloser extends Thread {
    private final JFrame popParent;
    private final ApplyPatchProgress outer;

    PopUpCloser(ApplyPatchProgress outer, JFrame popParent) {
        this.outer = outer;
        this.popParent = popParent;
    }

    public void run() {
        long start = System.currentTimeMillis();
        while(System.currentTimeMillis() - start < outer.getDialogTimeout()) {
            try { Thread.sleep(500L); } catch(InterruptedException e) {}
        }
        popParent.dispose();
    }
}
