/*
 * Test fixtures. patch builds a Patch from a hash and sets three fields. zip writes a patch
 * archive whose patch.xml is an Ant project; it loads patcher.properties from ${patch.target.dir}
 * and wraps the given body in its default target "apply".
 */
package ph.selrabex.patcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: makes patches, and patch zips holding a patch.xml and a "# PATCH_INFO #" archive comment. */
public class PatchFiles {
    public static Patch patch(String hash, String status, String priority, String shortDescription) {
        Patch patch = new Patch(hash);
        patch.setStatus(status);
        patch.setPriority(priority);
        patch.setShortDescription(shortDescription);
        return patch;
    }

    /**
     * info becomes key=value lines under the "# PATCH_INFO #" header. Passing null leaves the
     * archive without a comment.
     */
    public static File zip(File file, String info, String targetBody) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            zip.putNextEntry(new ZipEntry("patch.xml"));
            zip.write(("<project default='apply'><property file='${patch.target.dir}/patcher.properties'/>"
                + "<target name='apply'>" + targetBody + "</target></project>").getBytes("UTF-8"));
            if (info != null) { zip.setComment("# PATCH_INFO #\n" + info); }
        } finally {
            // The zip comment and directory are written when the stream closes. Closing in finally
            // also releases the file when a write fails.
            zip.close();
        }
        return file;
    }
}
