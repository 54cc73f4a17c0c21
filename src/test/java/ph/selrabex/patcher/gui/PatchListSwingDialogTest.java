/*
 * Tests PatchListSwingDialog in three ways. In each mode, draw sorts the list it was given in
 * place and sets the window title. makeSummary builds a multi-line text. A full run in install
 * mode uses a real Patcher, with DialogAnswerer confirming pop-ups and choosing files while click
 * presses buttons on the event thread: import a zip, remove it, import another, try to install
 * with nothing checked, then install the checked row.
 */
package ph.selrabex.patcher.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ph.selrabex.DialogAnswerer.button;
import static ph.selrabex.DialogAnswerer.find;
import static ph.selrabex.DialogAnswerer.waitFor;
import static ph.selrabex.patcher.PatchFiles.patch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ph.selrabex.DialogAnswerer;
import ph.selrabex.patcher.Patch;
import ph.selrabex.patcher.PatchFiles;
import ph.selrabex.patcher.Patcher;

public class PatchListSwingDialogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected titles, button labels and messages come from the same resource the dialog reads.
     */
    private final PropertyResourceBundle strings;

    public PatchListSwingDialogTest() throws Exception {
        strings = new PropertyResourceBundle(getClass().getResourceAsStream("/Patcher.strings"));
    }

    @Test
    public void sortsAndTitlesEachModeAndSummarizesAPatch() throws Exception {
        Patch plugin = patch("1", "DOWNLOADED", "PLUGIN", "a");
        Patch critical = patch("2", "DOWNLOADED", "CRITICAL", "b");
        Patch failed = patch("3", "FAILED", "UPDATE", "c");
        Patch update = patch("4", "DOWNLOADED", "UPDATE", "d");
        // Each row holds the mode, the title key suffix and the order the list must have after
        // draw. Download puts critical first and plugin last. Install puts the failed patch first.
        // Review gives plugin, critical, failed, update.
        Object[][] modes = {
            {PatchListSwingDialog.FOR_DOWNLOAD, "TITLE_DOWNLOAD", Arrays.asList(critical, failed, update, plugin)},
            {PatchListSwingDialog.FOR_INSTALL, "TITLE_INSTALL", Arrays.asList(failed, plugin, critical, update)},
            {PatchListSwingDialog.FOR_REVIEW_INSTALLED, "TITLE_INSTALLED", Arrays.asList(plugin, critical, failed, update)}};
        for (Object[] mode : modes) {
            // A fresh list in the same starting order each time, since draw reorders the list it
            // was given.
            List list = new ArrayList(Arrays.asList(update, failed, critical, plugin));
            PatchListSwingDialog dialog = new PatchListSwingDialog(list, (Integer) mode[0]);
            // Draws into a panel that is never shown, so no window opens.
            dialog.draw(new JPanel());
            assertEquals(strings.getString("PatchListSwingDialog." + mode[1]), dialog.getTitle());
            assertEquals(mode[2], list);
        }

        // Worked sizes: 2500 bytes shows as "2 kb", and 400 bytes, under one kb, still shows as "1
        // kb".
        critical.setSize(2500);
        critical.setTimestamp(new Date(0));
        critical.setLongDescription("Fixes the start");
        PatchListSwingDialog dialog = new PatchListSwingDialog(new ArrayList(), PatchListSwingDialog.FOR_INSTALL);
        // Size, priority, status and downloaded timestamp lines, then a blank line, then the long
        // description.
        assertEquals(strings.getString("PatchListSwingDialog.TABLE_SIZE") + ": 2 kb\n"
            + strings.getString("PatchListSwingDialog.TABLE_PRIORITY") + ": CRITICAL\n"
            + strings.getString("PatchListSwingDialog.TABLE_STATUS") + ": DOWNLOADED\n"
            + strings.getString("PatchListSwingDialog.TABLE_TIMESTAMP_DOWNLOADED") + ": " + critical.getTimestamp()
            + "\n\nFixes the start", dialog.makeSummary(critical));
        critical.setSize(400);
        assertTrue(dialog.makeSummary(critical).startsWith(strings.getString("PatchListSwingDialog.TABLE_SIZE") + ": 1 kb\n"));
    }

    /**
     * Runs on the event thread: when row is 0 or more it ticks that row's first column, then it
     * presses the button with the localized label. It returns at once, so callers wait for the
     * effect with waitFor.
     */
    private void click(final PatchListSwingDialog dialog, final int row, final String button) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (row >= 0) { find(dialog.parent, JTable.class).setValueAt(Boolean.TRUE, row, 0); }
                button(dialog.parent, strings.getString("PatchListSwingDialog." + button)).doClick();
            }
        });
    }

    /** Imports, removes and chooses patches in install mode, the way the client opens the dialog. */
    @Test
    public void importsRemovesAndReturnsTheCheckedPatches() throws Exception {
        // A path relative to the working folder. Deleting the saved list makes Patcher.main start
        // with an empty local list.
        File patchDir = new File(strings.getString("Patcher.default.localPatchDir"));
        new File(patchDir, strings.getString("Patcher.default.localPatchesFile")).delete();
        // main sets up the instance that getInstance returns.
        Patcher.main(new String[0]);
        Patcher patcher = Patcher.getInstance();
        File first = PatchFiles.zip(tmp.newFile("first.zip"), "short=first\n", "");
        File second = PatchFiles.zip(tmp.newFile("second.zip"), "short=second\n", "");

        // Every confirmation is answered yes and its message recorded.
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.YES_OPTION)) {
            final PatchListSwingDialog dialog = new PatchListSwingDialog(patcher.getUnappliedPatches(), PatchListSwingDialog.FOR_INSTALL);
            // open blocks until the dialog closes, so it runs on its own thread and is joined at
            // the end.
            Thread window = new Thread(dialog::open);
            window.start();
            waitFor(() -> dialog.parent != null && dialog.parent.isShowing());

            // The chooser approves first.zip. The import copies it into the patch folder and adds
            // it to the local list as DOWNLOADED.
            user.fileToChoose = first;
            click(dialog, -1, "IMPORT");
            waitFor(() -> find(dialog.parent, JTable.class).getRowCount() == 1);
            assertTrue(new File(patchDir, "first.zip").exists());
            assertEquals("DOWNLOADED", ((Patch) patcher.getLocalPatchList().get(0)).getStatus());

            // Ticking row 0 and pressing remove drops the row and marks the patch DELETED in the
            // local list.
            click(dialog, 0, "REMOVE");
            waitFor(() -> find(dialog.parent, JTable.class).getRowCount() == 0);
            assertEquals("DELETED", ((Patch) patcher.getLocalPatchList().get(0)).getStatus());

            user.fileToChoose = second;
            click(dialog, -1, "IMPORT");
            waitFor(() -> find(dialog.parent, JTable.class).getRowCount() == 1);
            // Install with no row ticked only shows NO_PATCH_SELECTED, and the dialog stays open.
            click(dialog, -1, "INSTALL");
            waitFor(() -> user.messages.contains(strings.getString("PatchListSwingDialog.NO_PATCH_SELECTED")));
            // With row 0 ticked, install closes the dialog and open returns. The join gives it up
            // to 30 seconds.
            click(dialog, 0, "INSTALL");
            window.join(30000);
            // The chosen patch equals one built again from second.zip.
            assertEquals(Arrays.asList(new Patch(second)), dialog.getSelectedPatches());
        }
    }
}
