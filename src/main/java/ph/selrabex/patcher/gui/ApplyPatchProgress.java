/*
 * Swing progress monitor that applies a list of patches one after another and reports the result.
 * run loads the strings bundle and the pop-up timeout, then advances the progress bar once per
 * patch until the list ends or the user cancels, counting applied and failed patches. It then
 * saves every status through updateLocalPatchList and shows a summary. log both pops up a message
 * and appends it to the Patcher log file, which is opened on first use and closed when run ends.
 * main reads getAppliedPatch afterwards to decide on a restart.
 */
package ph.selrabex.patcher.gui;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.ListIterator;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;

import ph.selrabex.gui.AbstractProgress;
import ph.selrabex.patcher.Patch;
import ph.selrabex.patcher.Patcher;

/**
 * Extends the abstract progress window to display a simple progress monitor
 * for the patch application. A log will in addition be saved.
 */
public final class ApplyPatchProgress extends AbstractProgress {
	
    /**
     * Statuses are changed in place and written back as a whole; patches skipped by a cancel keep
     * their old status.
     */
    private List<Patch> patchList;
    private PropertyResourceBundle strings;
    private PrintStream log;
    private int appliedPatch;
    private long dialogTimeout;

    public ApplyPatchProgress(List<Patch> patchList) {
        super();
        this.patchList = patchList;
    }

    @Override
    public void run() {
        try {
            strings = new PropertyResourceBundle(
                    Thread.currentThread().getContextClassLoader().getResourceAsStream("Patcher.strings"));

            // Falls back to 5000 ms when the bundle key is missing or is not a number.
            try { dialogTimeout = Long.parseLong(strings.getString("ApplyPatchProgress.DIALOG_TIMEOUT")); }
            catch(Exception e) { dialogTimeout = 5000L; }

            Patcher patcher = Patcher.getInstance();

            open(strings.getString("ApplyPatchProgress.TITLE"),
                    strings.getString("ApplyPatchProgress.INSTALL_PROGRESS"));

            setSize(patchList.size());
            setAppliedPatch(0);

            int failedPatch = 0;

            // Cancel is checked only before each patch, so the patch in progress always finishes.
            for(ListIterator itr = patchList.listIterator(); itr.hasNext()
                    && !isCanceled(); ) {
                Patch p = (Patch) itr.next();
                increment(1);
                try {
                    patcher.applyPatch(p);

                    // applyPatch reports a failed build through the status rather than an
                    // exception; exceptions are counted as failures in the catch below.
                    if (Patch.APPLIED == p.getStatus()) {
                        setAppliedPatch(getAppliedPatch() + 1);
                    } else if (Patch.FAILED == p.getStatus()) {
                        failedPatch++;
                    }
                } catch(Exception e) {
                    p.setStatus(Patch.FAILED);
                    failedPatch++;
                    String msg = e.getMessage();
                    msg = msg == null ? "" : msg;
                    log(msg, JOptionPane.ERROR_MESSAGE);
                    e.printStackTrace(this.log);
                }
            }

            close();

            // Saved after the progress window closes; an IOException here skips the summary and
            // goes to the outer handler.
            patcher.updateLocalPatchList(patchList);

            // Example: with 2 of 3 patches applied and 1 failed, an error pop-up shows the count
            // and points to the log.
            log(getAppliedPatch() + " of "
                + patchList.size()
                + " " + strings.getString("ApplyPatchProgress.INSTALLED_PATCH_COUNT")
                + (failedPatch > 0 ? strings.getString("ApplyPatchProgress.SEE_LOG_DETAILS") : ""),
                failedPatch > 0 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
        }
        catch(IOException e) {
            String msg = e.getMessage();
            msg = msg == null ? "" : msg;
            log(msg, JOptionPane.ERROR_MESSAGE);
            e.printStackTrace(log);
        }
        finally {
            close();
            if(log != null) { log.close(); }
        }
    }

    protected void log(String message, int logType) {
        popUp(message, logType, dialogTimeout);

        try {
            if(log == null) {
                // Opened on first use in append mode, on the same file that applyPatch writes.
                log = new PrintStream(new BufferedOutputStream(
                        new FileOutputStream(Patcher.getInstance().
                                getLogFileName(), true)), true);
            }

            log.println(message);
        }
        catch(IOException e) {
            System.err.println("Error in logging patch output");
            e.printStackTrace();

            String msg = e.getMessage();
            msg = msg == null ? "" : ":\n" + msg;
            popUp("Error in logging patch output" + msg, JOptionPane.ERROR_MESSAGE, dialogTimeout);
        }
    }

    /** How long a pop-up stays open, in milliseconds. */
    long getDialogTimeout() {
        return dialogTimeout;
    }

    public int getAppliedPatch() {
        return appliedPatch;
    }

    public void setAppliedPatch(int appliedPatch) {
        this.appliedPatch = appliedPatch;
    }
}
