/*
 * Tests the restore dialog end to end: restore points are built on disk in a temporary client
 * folder, the dialog is opened through its main method, and a DialogAnswerer in a
 * try-with-resources block supplies the chosen folder, answers its prompts and collects its
 * messages. The first test drives table selection, notes, removal and restore on the Swing event
 * thread and then checks the files left on disk. The second test has a separate process hold a
 * file lock on the client folder's LOCK file and checks that the dialog then shows only a message.
 */
package ph.selrabex.restore.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ph.selrabex.DialogAnswerer.button;
import static ph.selrabex.DialogAnswerer.find;
import static ph.selrabex.DialogAnswerer.waitFor;
import static ph.selrabex.restore.BackupRestoreTest.read;
import static ph.selrabex.restore.BackupRestoreTest.write;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ph.selrabex.DialogAnswerer;
import ph.selrabex.restore.Backup;
import ph.selrabex.restore.Restore;

public class RestoreDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes content into components/a.txt, stores that one file with content-derived notes, and
     * returns restore/name, which later checks expect to exist.
     */
    private static File point(File base, String name, String content) throws Exception {
        write(new File(base, "components/a.txt"), content);
        Backup backup = new Backup(base, Arrays.asList("components"), "'restore/" + name + "'");
        backup.setNotes("notes of " + content);
        backup.store(new File(base, "components/a.txt"));
        backup.close();
        return new File(base, "restore/" + name);
    }

    /**
     * Returns null when no showing frame has this exact title, which the lock test relies on.
     */
    private static Frame showing(String title) {
        for (Frame frame : Frame.getFrames()) {
            if (frame.isShowing() && title.equals(frame.getTitle())) { return frame; }
        }
        return null;
    }

    @Test
    public void listsTheRestorePointsOfAChosenFolderNewestFirstThenRemovesAndRestoresOne() throws Throwable {
        PropertyResourceBundle strings = new PropertyResourceBundle(getClass().getResourceAsStream("/Patcher.strings"));
        String title = strings.getString("RestoreDialog.TITLE");
        SimpleDateFormat label = new SimpleDateFormat(strings.getString("RestoreDialog.RESTORE_NAME_FORMAT"));
        // The pattern reads month, day, two-digit year, hour and minute, so each backup-…restore
        // name yields a timestamp that is formatted with the dialog's label pattern to predict the
        // table text.
        SimpleDateFormat name = new SimpleDateFormat("MMddyyHHmm");
        File base = tmp.newFolder("client");
        point(base, "backup-0101200900.restore", "oldest");
        point(base, "backup-0615210800.restore", "newer");
        File unnamed = point(base, "manual.restore", "manual");
        // Overwritten after every point is stored, so the final contents tell which content a
        // restore brought back.
        write(new File(base, "components/a.txt"), "current");

        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.YES_OPTION)) {
            user.fileToChoose = base;
            RestoreDialog.main(new String[0]);
            final Frame frame = showing(title);
            final JTable table = find(frame, JTable.class);
            // The point without a timestamp comes first, then the two dated ones, newest first.
            assertEquals(3, table.getRowCount());
            assertEquals("manual.restore", table.getValueAt(0, 0));
            assertEquals(label.format(name.parse("0615210800")), table.getValueAt(1, 0));
            assertEquals(label.format(name.parse("0101200900")), table.getValueAt(2, 0));

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    table.setRowSelectionInterval(1, 1);
                    // Row 1 is the newer point, so its notes must appear in the text area.
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 20, 1, false));
                }
            });
            assertEquals("notes of newer", find(frame, JTextArea.class).getText());

            // Row 0 is the manual point, and the dialog is answered with YES_OPTION, so removal
            // deletes its file and drops the table to two rows.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    table.setRowSelectionInterval(0, 0);
                    button(frame, strings.getString("RestoreDialog.REMOVE")).doClick();
                }
            });
            assertFalse(unnamed.exists());
            assertEquals(2, table.getRowCount());

            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // After removal, row 1 is the oldest point.
                    table.setRowSelectionInterval(1, 1);
                    button(frame, strings.getString("RestoreDialog.RESTORE")).doClick();
                }
            });
            waitFor(() -> user.messages.contains(strings.getString("RestoreProgress.RESTORED_COMPLETED")));
            assertFalse(frame.isShowing());
        }
        // Only the oldest point's content is on disk, so the restore used the selected row.
        assertEquals("oldest", read(new File(base, "components/a.txt")));
        File[] points = new File(base, "restore").listFiles();
        // The two dated points plus one new point made by the restore; the manual point is gone.
        assertEquals(3, points.length);
        for (File point : points) {
            if (!point.getName().matches("backup-(0101200900|0615210800).restore")) {
                // the backup made before the restore holds the files as they were
                File check = tmp.newFolder("check");
                new Restore(point).extract(check, "components/a.txt");
                assertEquals("current", read(new File(check, "components/a.txt")));
            }
        }
    }

    @Test
    public void opensNothingWhileTheClientHoldsItsLock() throws Throwable {
        PropertyResourceBundle strings = new PropertyResourceBundle(getClass().getResourceAsStream("/Patcher.strings"));
        File base = tmp.newFolder("client");
        new File(base, "components").mkdirs();
        // Source for a child process that locks the file given as its first argument, prints a
        // line and waits on its input.
        File holder = write(new File(tmp.getRoot(), "Hold.java"), "public class Hold { public static void main(String[] a)"
            + " throws Exception { java.nio.channels.FileChannel c = new java.io.RandomAccessFile(a[0], \"rw\").getChannel();"
            + " c.lock(); System.out.println(\"locked\"); System.in.read(); } }");
        // The JDK java launcher runs the source file directly and locks the client's LOCK file.
        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            holder.getPath(), new File(base, "LOCK").getPath()).start();
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.CANCEL_OPTION)) {
            // Reading the leading 'l' of the printed line waits until the lock is held, so the
            // dialog cannot start first.
            assertEquals('l', client.getInputStream().read());
            user.fileToChoose = base;
            RestoreDialog.main(new String[0]);
            // The running message is the only one shown, and no dialog frame appears.
            assertEquals(Arrays.asList(strings.getString("RestoreDialog.ICONNECT_RUNNING")), user.messages);
            assertEquals(null, showing(strings.getString("RestoreDialog.TITLE")));
        } finally {
            // Ends the child process in every case, which releases its lock.
            client.destroy();
        }
    }
}
