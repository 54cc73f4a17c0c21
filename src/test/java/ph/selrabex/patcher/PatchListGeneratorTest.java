/*
 * Tests four things: the PatchListGenerator command line, which builds a saved list from zips and
 * prints it; how Patch reads a zip's PATCH_INFO comment; how PatchUtils saves and loads lists
 * through a deserialization filter; and the filtering and ordering helpers.
 */
package ph.selrabex.patcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ph.selrabex.patcher.PatchFiles.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatchListGeneratorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Swaps System.out to capture what main prints. The finally block restores it even when main
     * throws.
     */
    private String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PatchListGenerator.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void makesAPatchListAndShowsIt() throws Exception {
        File a = PatchFiles.zip(tmp.newFile("a.zip"), "short=A\n", "<echo>a</echo>");
        File b = PatchFiles.zip(tmp.newFile("b.zip"), "short=B\n", "<echo>b</echo>");
        String list = new File(tmp.getRoot(), "lists/list.ser").getPath();
        // The first argument is the list file, whose folder does not exist yet; the rest are patch
        // zips. A run with only the list prints it, and a run with no arguments prints the usage
        // line.
        run(list, a.getPath(), b.getPath());

        String shown = run(list);
        // The hash is computed again from the same zip, so it must equal the hash the generator
        // stored.
        assertTrue(shown, shown.contains("Patch [" + new Patch(a).getHash() + "] a.zip - null"));
        assertTrue(shown, shown.contains("Patch [" + new Patch(b).getHash() + "] b.zip - null"));
        assertTrue(run().startsWith("PatchListGenerator <patchListFile>"));
    }

    @Test
    public void readsThePatchInfoComment() throws Exception {
        // component.versions is a comma-separated list of name::version pairs. The entry "broken"
        // has no "::" and is left out of the map.
        Patch patch = new Patch(PatchFiles.zip(tmp.newFile("p.zip"),
            "short=Fix\nlong=Fixes it\npriority=CRITICAL\ncomponent.versions=core::1.2,broken,ui::2.0\n", ""));
        assertEquals("Fix", patch.getShortDescription());
        assertEquals("Fixes it", patch.getLongDescription());
        assertEquals("CRITICAL", patch.getPriority());
        Map<String, String> components = new HashMap<String, String>();
        components.put("core", "1.2");
        components.put("ui", "2.0");
        assertEquals(components, patch.getComponentsMap());

        // Without the comment, the description and the components map are null, not empty.
        Patch plain = new Patch(PatchFiles.zip(tmp.newFile("plain.zip"), null, ""));
        assertNull(plain.getShortDescription());
        assertNull(plain.getComponentsMap());
    }

    @Test
    public void loadsOnlyPatchListsThroughTheFilter() throws Exception {
        File saved = tmp.newFile("list.ser");
        // A list saved by savePatchList loads back equal to the original.
        PatchUtils.savePatchList(saved, new ArrayList(Arrays.asList(new Patch("AB"))));
        assertEquals(Arrays.asList(new Patch("AB")), PatchUtils.loadPatchList(new FileInputStream(saved)));

        // An ArrayList of File written by hand. loadPatchList must reject it with an IOException
        // instead of returning it.
        ByteArrayOutputStream foreign = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(foreign);
        out.writeObject(new ArrayList(Arrays.asList(new File("x"))));
        out.close();
        try {
            PatchUtils.loadPatchList(new ByteArrayInputStream(foreign.toByteArray()));
            fail("java.io.File is outside the filter");
        } catch (IOException expected) {
        }
    }

    @Test
    public void filtersAndOrdersPatches() {
        Patch applied = patch("1", "APPLIED", "PLUGIN", "a");
        Patch available = patch("2", "AVAILABLE", "CRITICAL", "b");
        Patch failed = patch("3", "FAILED", "UPDATE", "c");
        // The patch with a null status is dropped. The result keeps the input order (applied, then
        // failed), not the order of the status array.
        List all = Arrays.asList(applied, available, failed, patch("4", null, null, "d"));
        assertEquals(Arrays.asList(applied, failed), PatchUtils.filterList(all, new String[]{"FAILED", "APPLIED"}));

        // Under STATUS_ORDER, AVAILABLE ranks before APPLIED and FAILED after AVAILABLE. Under
        // PRIORITY_ORDER, CRITICAL ranks before UPDATE and PLUGIN after it. With a null order,
        // applied ranks before available.
        assertTrue(PatchUtils.comparePatch(available, applied, PatchUtils.STATUS_ORDER) < 0);
        assertTrue(PatchUtils.comparePatch(failed, available, PatchUtils.STATUS_ORDER) > 0);
        assertTrue(PatchUtils.comparePatch(available, failed, PatchUtils.PRIORITY_ORDER) < 0);
        assertTrue(PatchUtils.comparePatch(applied, failed, PatchUtils.PRIORITY_ORDER) > 0);
        assertTrue(PatchUtils.comparePatch(applied, available, null) < 0);
    }
}
