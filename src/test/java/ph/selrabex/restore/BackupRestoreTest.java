/*
 * Tests Backup and Restore. A command-line backup goes into base/restore and is extracted into a
 * clean folder. Blank notes get a default, and an archive without notes gets a placeholder.
 * extract refuses an entry whose path leaves the base.
 */
package ph.selrabex.restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupRestoreTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with ProgressWindowsTest. write creates the parent folders and writes UTF-8.
     */
    public static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void backupFromTheCommandLineRestoresIntoACleanBase() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "components/a.txt"), "a");
        write(new File(base, "components/sub/b.txt"), "b");
        new File(base, "components/empty").mkdirs();
        write(new File(base, "top.txt"), "top");

        // The base comes first, then the sources. top.txt is given as an absolute path inside the
        // base and is stored relative, as "top.txt".
        Backup.main(new String[]{base.getPath(), "components", new File(base, "top.txt").getAbsolutePath()});

        File[] backups = new File(base, "restore").listFiles();
        assertEquals(1, backups.length);
        // Exactly one archive, named "backup-", ten digits, ".restore".
        assertTrue(backups[0].getName().matches("backup-\\d{10}\\.restore"));
        Restore restore = new Restore(backups[0]);
        assertEquals(Arrays.asList("components", "top.txt"), restore.getSources());
        assertTrue(restore.getNotes().startsWith("Manual backup on "));

        File clean = tmp.newFolder("clean");
        // Extracting every listed name rebuilds the files, including the empty folder.
        for (String name : restore.getFileNameList()) {
            restore.extract(clean, name);
        }
        assertEquals("a", read(new File(clean, "components/a.txt")));
        assertEquals("b", read(new File(clean, "components/sub/b.txt")));
        assertEquals("top", read(new File(clean, "top.txt")));
        assertTrue(new File(clean, "components/empty").isDirectory());
        // nothing keeps the archive open
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalFile().equals(backups[0].getCanonicalFile()));
        }
    }

    @Test
    public void blankNotesGetTheDefaultAndMissingNotesAPlaceholder() throws Exception {
        File base = tmp.newFolder("base");
        write(new File(base, "a.txt"), "a");
        // The quoted pattern gives the archive the fixed name blank.restore.
        Backup backup = new Backup(base, Arrays.asList("a.txt"), "'blank.restore'");
        // Notes of only whitespace are replaced by the default, which starts with "Restore point
        // on ".
        backup.setNotes("  ");
        backup.store(new File(base, "a.txt"));
        backup.close();
        assertTrue(new Restore(new File(base, "blank.restore")).getNotes().startsWith("Restore point on "));

        // A zip holding a single entry and no notes or sources. Restore reports "-- EMPTY --" and
        // an empty source list.
        File bare = tmp.newFile("bare.restore");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bare));
        zip.putNextEntry(new ZipEntry("a.txt"));
        zip.close();
        assertEquals("-- EMPTY --", new Restore(bare).getNotes());
        assertTrue(new Restore(bare).getSources().isEmpty());
    }

    @Test
    public void extractRefusesAnEntryOutsideTheBase() throws Exception {
        // The entry name climbs out of the base. extract must throw an IOException and write
        // nothing in the parent folder.
        File evil = tmp.newFile("evil.restore");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(evil));
        zip.putNextEntry(new ZipEntry("../escaped.txt"));
        zip.write('x');
        zip.close();
        File base = tmp.newFolder("base");
        try {
            new Restore(evil).extract(base, "../escaped.txt");
            fail("../ leaves the base");
        } catch (IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }
}
