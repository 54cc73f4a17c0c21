/*
 * Starts Patcher as its own JVM in a temporary client folder, with links to the running JDK and to
 * the lib folder. The local list holds four DOWNLOADED patches: one that writes a file, one that
 * fails, one whose zip no longer matches its hash, and one whose hash is not passed. After the run
 * the test checks the saved statuses, the files written and the log.
 */
package ph.selrabex.patcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs the Patcher as its own process in a client folder laid out as the README says. */
    @Test
    public void appliesTheNamedPatchesOfTheLocalListAndSavesWhetherTheyApplied() throws Exception {
        // The folder Patcher was loaded from. lib is expected beside it.
        File classes = new File(Patcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File lib = new File(classes.getParentFile(), "lib");
        File client = tmp.getRoot();
        // Creating symbolic links needs a file system and user that allow them.
        Files.createSymbolicLink(new File(client, "java").toPath(), new File(System.getProperty("java.home")).toPath());
        Files.createSymbolicLink(new File(client, "lib").toPath(), lib.toPath());
        // Folder, file and message names come from the same Patcher.strings resource the program
        // reads, so the test follows its defaults.
        PropertyResourceBundle strings = new PropertyResourceBundle(getClass().getResourceAsStream("/Patcher.strings"));
        File patches = new File(client, strings.getString("Patcher.default.localPatchDir"));
        patches.mkdirs();

        // Each working patch writes a file into ${base.dir}. Whether that file exists afterwards
        // tells whether the patch ran.
        String write = "<echo file='${base.dir}/%s'>done</echo>";
        File good = PatchFiles.zip(new File(patches, "good.zip"), "short=good\n", String.format(write, "good.txt"));
        File bad = PatchFiles.zip(new File(patches, "bad.zip"), "short=bad\n", "<fail message='broken'/>");
        File corrupt = PatchFiles.zip(new File(patches, "corrupt.zip"), "short=corrupt\n", String.format(write, "corrupt.txt"));
        File unnamed = PatchFiles.zip(new File(patches, "unnamed.zip"), "short=unnamed\n", String.format(write, "unnamed.txt"));
        List list = new ArrayList();
        List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classes + File.pathSeparator + new File(lib, "ant.jar"), "ph.selrabex.patcher.Patcher"));
        // The saved list is checked by index later, so the order good, bad, corrupt, unnamed
        // matters. Only the first three hashes go on the command line.
        for (File file : new File[]{good, bad, corrupt, unnamed}) {
            Patch patch = new Patch(file);
            patch.setStatus("DOWNLOADED");
            list.add(patch);
            if (file != unnamed) { command.add(patch.getHash()); }
        }
        File listFile = new File(patches, strings.getString("Patcher.default.localPatchesFile"));
        // The list is saved before corrupt.zip is changed, so its stored hash is that of the
        // original bytes.
        PatchUtils.savePatchList(listFile, list);
        // the download no longer matches its hash
        FileOutputStream out = new FileOutputStream(corrupt, true);
        out.write('x');
        out.close();

        Process patcher = new ProcessBuilder(command).directory(client).redirectErrorStream(true)
            .redirectOutput(new File(client, "out.txt")).start();
        // The process must exit with 0 even though two patches fail.
        assertEquals(0, patcher.waitFor());

        List saved = PatchUtils.loadPatchList(new FileInputStream(listFile));
        // good applied; bad failed at its fail task; corrupt failed without running, since
        // corrupt.txt is absent; unnamed was left as it was.
        assertEquals("APPLIED", ((Patch) saved.get(0)).getStatus());
        assertEquals("FAILED", ((Patch) saved.get(1)).getStatus());
        assertEquals("FAILED", ((Patch) saved.get(2)).getStatus());
        assertEquals("DOWNLOADED", ((Patch) saved.get(3)).getStatus());
        assertTrue(new File(client, "good.txt").exists());
        assertFalse(new File(client, "corrupt.txt").exists());
        assertFalse(new File(client, "unnamed.txt").exists());
        String log = new String(Files.readAllBytes(new File(client, strings.getString("Patcher.default.logFileName")).toPath()));
        // The log must hold the fail task's message and the corrupt-download message.
        assertTrue(log, log.contains("broken") && log.contains(strings.getString("Patcher.CORRUPT_DOWNLOAD")));
    }
}
