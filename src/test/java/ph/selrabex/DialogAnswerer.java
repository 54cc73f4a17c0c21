/*
 * Stands in for the user in GUI tests. The constructor starts a daemon thread that, about every
 * 200 ms, runs one pass on the Swing event thread over the dialogs being shown. Each option pane
 * gets the fixed answer and its message is recorded; each file chooser is approved with
 * fileToChoose, or cancelled when that is null. find and button search a component tree, and
 * waitFor polls a condition. Tests open it in try-with-resources so that close ends the loop.
 */
package ph.selrabex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper standing in for the user: while it runs, it answers each pop-up that opens with one
 * option, and approves each file chooser with a set file (or cancels it).
 */
public class DialogAnswerer implements AutoCloseable {
    /**
     * Written on the event thread and read by the test thread, so a copy-on-write list lets the
     * test read it without locking.
     */
    public final List<String> messages = new CopyOnWriteArrayList<String>();
    /**
     * Set by the test thread between steps and read on the event thread, hence volatile; null
     * makes the next chooser cancel.
     */
    public volatile File fileToChoose;
    private volatile boolean running = true;

    public DialogAnswerer(final int option) {
        Thread thread = new Thread() {
            public void run() {
                while (running) {
                    try {
                        // invokeAndWait puts each pass on the event thread, where Swing components
                        // may be touched. If it throws, including on interrupt, the sleep is
                        // skipped and the loop tries again at once.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() { answer(option); }
                        });
                        Thread.sleep(200);
                    } catch (Exception e) {
                        // try again
                    }
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if a test never calls close.
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(int option) {
        for (Window window : Window.getWindows()) {
            // Option panes and file choosers both show inside a JDialog, so other windows and
            // hidden dialogs are passed over.
            if (!(window instanceof JDialog) || !window.isShowing()) { continue; }
            JOptionPane pane = find(window, JOptionPane.class);
            JFileChooser chooser = find(window, JFileChooser.class);
            // An option pane is checked before a chooser. Setting its value with the Integer
            // option closes the pane's dialog, and the show call that opened it returns that
            // option. String.valueOf records a null message as "null".
            if (pane != null) {
                messages.add(String.valueOf(pane.getMessage()));
                pane.setValue(Integer.valueOf(option));
            } else if (chooser != null && fileToChoose != null) {
                chooser.setSelectedFile(fileToChoose);
                chooser.approveSelection();
            } else if (chooser != null) {
                chooser.cancelSelection();
            }
        }
    }

    /**
     * Depth-first, in component order, and the component itself counts. The first match wins, and
     * null means there is no match anywhere in the tree.
     */
    public static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) { return type.cast(component); }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    /**
     * Matches the exact button text. text must not be null, since text.equals is called on it.
     */
    public static JButton button(Component component, String text) {
        if (component instanceof JButton && text.equals(((JButton) component).getText())) { return (JButton) component; }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JButton found = button(child, text);
                if (found != null) { return found; }
            }
        }
        return null;
    }

    /**
     * Checks the condition before each 100 ms sleep and gives up with an AssertionError after
     * about 60 seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
        }
    }

    /**
     * Only clears the flag, so a pass that is already running still finishes.
     */
    public void close() {
        running = false;
    }
}
