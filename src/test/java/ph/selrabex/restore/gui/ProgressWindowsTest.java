/*
 * Tests the BackupProgress and RestoreProgress entry points, with DialogAnswerer answering every
 * pop-up and recording its text. The cases are a confirmed backup, retry prompts when the backup
 * folder or the log cannot be written, and a restore that deletes the sources, extracts the
 * archive, keeps paths outside the base and link targets, and saves its log through a file
 * chooser.
 */
package ph.selrabex.restore.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ph.selrabex.restore.BackupRestoreTest.read;
import static ph.selrabex.restore.BackupRestoreTest.write;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ph.selrabex.DialogAnswerer;
import ph.selrabex.restore.Backup;
import ph.selrabex.restore.Restore;

public class ProgressWindowsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final PropertyResourceBundle strings;

    public ProgressWindowsTest() throws Exception {
        strings = new PropertyResourceBundle(getClass().getResourceAsStream("/Patcher.strings"));
    }

    @Test
    public void backupProgressAsksThenWritesTheBackup() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "components/a.txt"), "a");
        write(new File(base, "components/sub/b.txt"), "b");
        write(new File(base, "top.txt"), "top");
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.YES_OPTION)) {
            // The notes argument holds a backslash and a "t", which must come out as a tab. The
            // --files value splits on spaces, and the bare argument after it is one more file.
            BackupProgress.main(new String[]{"--base", base.getPath(), "--notes", "first\\tline",
                "--files", "components/a.txt components/sub", "top.txt"});
            // Exactly two pop-ups, in order: the confirmation, then the completion message.
            assertEquals(Arrays.asList(strings.getString("BackupProgress.CONFIRM_BACKUP"),
                strings.getString("BackupProgress.COMPLETED_BACKUP")), user.messages);
        }
        Restore restore = new Restore(new File(base, "restore").listFiles()[0]);
        assertEquals(Arrays.asList("components/a.txt", "components/sub", "top.txt"), restore.getSources());
        // Notes start with "Backup for " and end with the given notes on a new line.
        assertTrue(restore.getNotes().startsWith("Backup for ") && restore.getNotes().endsWith("\nfirst\tline"));
        assertTrue(restore.getFileNameList().containsAll(Arrays.asList("components/a.txt", "components/sub/b.txt", "top.txt")));
    }

    @Test
    public void backupProgressOffersARetryOnFailure() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "components/a.txt"), "a");
        // A plain file named restore stands where the backups folder must go, so the backup cannot
        // be written.
        write(new File(base, "restore"), "a file where the backups' folder belongs");
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.YES_OPTION)) {
            try {
                BackupProgress.main(new String[]{"--base", base.getPath(), "--files", "components"});
                fail("the backup cannot be written");
            } catch (RuntimeException expected) {
            }
            String retry = strings.getString("BackupProgress.RETRY_BACKUP");
            // With yes as every answer, two retry prompts follow the confirmation before main
            // throws.
            assertEquals(Arrays.asList(strings.getString("BackupProgress.CONFIRM_BACKUP"), retry, retry), user.messages);
        }
    }

    /** The backup window loaded anew, with settings that name a folder as its log file. */
    @Test
    public void backupProgressOffersARetryWhenItsLogCannotBeOpened() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "components/a.txt"), "a");
        write(new File(base, "restore"), "a file where the backups' folder belongs");
        File settings = tmp.newFolder("settings");
        // Properties files are read as ISO-8859-1. The log file name is replaced with a folder,
        // which cannot be opened as a file.
        String text = new String(getClass().getResourceAsStream("/Patcher.strings").readAllBytes(), "ISO-8859-1");
        write(new File(settings, "Patcher.strings"), text.replace("logFileName=patcher.log", "logFileName=" + settings));
        URL classes = BackupProgress.class.getProtectionDomain().getCodeSource().getLocation();
        // Listing the settings folder first makes its Patcher.strings take precedence. The
        // platform class loader as parent means BackupProgress and its classes are loaded again
        // and pick up these settings.
        ClassLoader loader = new URLClassLoader(new URL[]{settings.toURI().toURL(), classes}, ClassLoader.getPlatformClassLoader());
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // The context class loader is set too, so resource lookups made through it find the
        // changed strings.
        Thread.currentThread().setContextClassLoader(loader);
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.YES_OPTION)) {
            try {
                // Called by reflection on the newly loaded class, so what main throws comes
                // wrapped in an InvocationTargetException.
                loader.loadClass(BackupProgress.class.getName()).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[]{"--base", base.getPath(), "--files", "components"});
                fail("the backup cannot be written");
            } catch (InvocationTargetException expected) {
            }
            String retry = strings.getString("BackupProgress.RETRY_BACKUP");
            assertEquals(Arrays.asList(strings.getString("BackupProgress.CONFIRM_BACKUP"), retry, retry), user.messages);
        } finally {
            // Restored in finally so later tests use the normal class loader.
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    @Test
    public void restoreProgressDeletesTheSourcesThenExtractsAndKeepsWhatLiesOutsideTheBase() throws Throwable {
        File base = tmp.newFolder("base");
        write(new File(base, "components/a.txt"), "a");
        File pinned = write(new File(base, "pinned.txt"), "pinned");
        // The sources include a path outside the base and a file that is made undeletable below.
        // Each file from getFilesForBackup is stored before close.
        Backup backup = new Backup(base, Arrays.asList("components", "../outside.txt", "pinned.txt"), "'point.restore'");
        backup.setNotes("before the update");
        for (File file : backup.getFilesForBackup()) {
            backup.store(file);
        }
        backup.close();
        // Changes made after the backup: an edited file, an added file, and a link from inside the
        // base to a folder outside it.
        write(new File(base, "components/a.txt"), "changed");
        write(new File(base, "components/added.txt"), "added");
        File outside = write(new File(tmp.getRoot(), "outside.txt"), "outside");
        File elsewhere = write(new File(tmp.getRoot(), "elsewhere/kept.txt"), "kept");
        Files.createSymbolicLink(new File(base, "components/link").toPath(), elsewhere.getParentFile().toPath());
        // an immutable file, which even root cannot delete, where the file system allows it
        boolean canPin = new ProcessBuilder("chattr", "+i", pinned.getPath()).start().waitFor() == 0;
        File savedLog = new File(tmp.getRoot(), "saved.log");

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        // OK answers every pop-up, and the chooser saves the log to savedLog.
        try (DialogAnswerer user = new DialogAnswerer(JOptionPane.OK_OPTION)) {
            user.fileToChoose = savedLog;
            // The arguments are the base and the archive to restore.
            RestoreProgress.main(new String[]{base.getPath(), new File(base, "point.restore").getPath()});
            // The only pop-up is the restored-with-errors message.
            assertEquals(Arrays.asList(strings.getString("RestoreProgress.RESTORED_WITH_ERROR")), user.messages);
        } finally {
            System.setOut(stdout);
            // The pin is cleared in finally so the temporary folder can be deleted.
            new ProcessBuilder("chattr", "-i", pinned.getPath()).start().waitFor();
        }
        // main prints the sources and notes to stdout.
        assertEquals("Source: [components, ../outside.txt, pinned.txt]\nNotes: before the update\n", out.toString());
        // The sources were deleted, then extracted: a.txt is back, added.txt is gone, the file
        // outside is untouched and the link's target survives.
        assertEquals("a", read(new File(base, "components/a.txt")));
        assertFalse(new File(base, "components/added.txt").exists());
        assertEquals("outside", read(outside));
        assertEquals("kept", read(elsewhere));
        // the log file gathers every restore: what follows this one's header
        String log = read(savedLog).substring(read(savedLog).indexOf(base.getPath()));
        assertTrue(log.contains("Path is outside of the base directory: ../outside.txt"));
        // When the file could be pinned, its failed deletion must be logged.
        assertTrue(!canPin || log.contains(strings.getString("RestoreProgress.ERROR_DELETING") + ": pinned.txt"));
    }
}
