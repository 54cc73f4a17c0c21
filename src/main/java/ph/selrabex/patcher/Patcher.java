/*
 * Keeps a local list of patches and applies downloaded ones. main reads the directory, list-file,
 * library and log settings from the Patcher.strings bundle and writes base.dir and patch.dir into
 * the property file. It then marks the patches named by argument hashes as pending install, hands
 * all pending ones to ApplyPatchProgress, and restarts the application when at least one was
 * applied. Every list operation reloads the list file through getLocalPatchList, and
 * updateLocalPatchList writes it back, so the file on disk is the shared state. applyPatch checks
 * the hash, unpacks the archive, runs its patch.xml in a separate Ant process and appends
 * everything to the log file.
 */
package ph.selrabex.patcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;

import ph.selrabex.patcher.gui.ApplyPatchProgress;

/**
 * Patcher singleton class.
 */
public class Patcher {
    /**
     * Created eagerly, but its settings stay null until main calls the setters, so the other
     * methods depend on main having run first.
     */
    protected static Patcher instance = new Patcher();

    /**
     * Loaded in main; importUnappliedPatch and applyPatch read it, so calling them before main
     * throws NullPointerException.
     */
    protected static PropertyResourceBundle strings;

    /**
     * Key prefix for default settings in the strings bundle, e.g. Patcher.default.libPath.
     */
    private static String PREFIX = "Patcher.default.";

    /**
     * Set once in main; propertyFileName holds an absolute path, while the others are used exactly
     * as the bundle gives them.
     */
    private String localPatchDir, localPatchListFile, libPath,
        logFileName, propertyFileName;

    /**
     * @param args hashes of the local list's patches to mark for install
     */
    public static void main(String[] args) throws Exception {
        // Loaded through the context class loader so the bundle is found on the classpath; every
        // later setting comes from it.
        strings = new PropertyResourceBundle(Thread.currentThread().getContextClassLoader().getResourceAsStream("Patcher.strings"));

        instance.setLibPath(strings.getString(PREFIX + "libPath"));
        instance.setLocalPatchDir(strings.getString(PREFIX + "localPatchDir"));
        instance.setLocalPatchListFile(strings.getString(PREFIX + "localPatchesFile"));
        instance.setLogFileName(strings.getString(PREFIX + "logFileName"));

        File dir = new File(instance.getLocalPatchDir());
        // Created up front because the property file and the list file are written into this
        // directory.
        if(!dir.exists()) { dir.mkdirs(); }

        File propFile = new File(dir, strings.getString(PREFIX + "propertyFileName"));
        instance.setPropertyFileName(propFile.getAbsolutePath());

        // Existing properties are loaded first, so keys other than base.dir and patch.dir survive
        // the rewrite below.
        Properties p = new Properties();
        if(propFile.exists()) {
            FileInputStream in = new FileInputStream(propFile);
            try { p.load(in); }
            finally { in.close(); }
        }

        FileOutputStream out = new FileOutputStream(propFile);
        // Records the current working directory as base.dir and the absolute patch directory as
        // patch.dir.
        p.setProperty("base.dir", new File("").getAbsolutePath());
        p.setProperty("patch.dir", dir.getAbsolutePath());
        p.store(out, "");
        out.flush();
        out.close();

        // mark the patches of the local list whose hashes are passed as command line args for install
        List localPatchList = instance.getLocalPatchList();
        if(args != null && args.length > 0) {
            for(int i = 0; i < args.length; i++) {
                // A Patch built from the hash alone acts as a lookup key; indexOf matches it
                // against list entries with equals, and unknown hashes are ignored.
                Patch patch = new Patch(args[i]);
                int index = localPatchList.indexOf(patch);
                if(index != -1) {
                    // The list's own entry is marked, not the key, so the full patch data reaches
                    // the filter below.
                    patch = (Patch) localPatchList.get(index);
                    patch.setStatus(Patch.PENDING_INSTALL);
                }
            }
        }

        // Patches already pending install in the saved list are applied as well, not only those
        // named on the command line.
        List pendingList = PatchUtils.filterList(localPatchList, new String[]{Patch.PENDING_INSTALL});

        if (pendingList.size() > 0) {
            ApplyPatchProgress app = new ApplyPatchProgress(pendingList);
            app.run();

            // Restarts only after at least one patch was applied; System.exit ends this process
            // once the relaunch command has been started.
            if (app.getAppliedPatch() > 0) {
                instance.restart();
                System.exit(0);
            }
        }
    }

    public static Patcher getInstance() {
        return instance;
    }

    /**
     * Merges subList into the saved list: a patch equal to an existing entry replaces it at the
     * same index, which keeps the order, and any other patch is appended. If subList holds
     * duplicates, the last one wins, because the second lookup finds the first one's slot.
     */
    public void updateLocalPatchList(List subList) throws IOException {
        List patchList = getLocalPatchList();
        Iterator itr = subList.iterator();

        while(itr.hasNext()) {
            Patch p = (Patch) itr.next();
            int i = patchList.indexOf(p);

            if(i == -1) { patchList.add(p); }
            else {
                patchList.remove(i);
                patchList.add(i, p);
            }
        }

        // The whole merged list is written back, which makes the list file the only persistent
        // state.
        PatchUtils.savePatchList(new File(getLocalPatchDir(), getLocalPatchListFile()), patchList);
    }

    /**
     * These three views reload the file on each call and differ only in the statuses they pass to
     * PatchUtils.filterList.
     */
    public List getUndownloadedPatches() throws IOException {
        return PatchUtils.filterList(getLocalPatchList(), new String[]{Patch.PENDING_DOWNLOAD, Patch.AVAILABLE});
    }

    public List getUnappliedPatches() throws IOException {
        return PatchUtils.filterList(getLocalPatchList(), new String[]{Patch.PENDING_INSTALL, Patch.DOWNLOADED, Patch.FAILED});
    }

    public List getAppliedPatches() throws IOException {
        return PatchUtils.filterList(getLocalPatchList(), new String[]{Patch.APPLIED});
    }

    /**
     * Registers a patch file as downloaded. Unless force is set, the file is rejected when its
     * hash matches an applied patch. A file outside the patch directory is copied into it together
     * with its modification time, and that time becomes the patch timestamp.
     */
    public Patch importUnappliedPatch(File patchFile, boolean force) throws IOException {
        File propFile = new File(getLocalPatchDir(), strings.getString(PREFIX + "propertyFileName"));
        Patch patch = new Patch(patchFile);

        if(!force) {
            Iterator itr = getAppliedPatches().iterator();
            while(itr.hasNext()) {
                Patch p = (Patch) itr.next();
                if(p.getHash().equals(patch.getHash())) {
                    throw new IllegalArgumentException("Patch file already applied.");
                }
            }
        }

        // Compared with the property file's parent, which is the patch directory, so a file
        // already there is not copied onto itself.
        if(!patchFile.getParentFile().getAbsolutePath().equals(
                propFile.getParentFile().getAbsolutePath())) {
            File movedPatchFile = new File(getLocalPatchDir(), patchFile.getName());

            FileInputStream in = new FileInputStream(patchFile);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(movedPatchFile);
                // Copies byte by byte and leaves the source file in place.
                for(int b = in.read(); b != -1; b = in.read()) { out.write(b); }
                out.flush();
                movedPatchFile.setLastModified(patchFile.lastModified());
                // Reached only when the copy finished; on a failed copy the exception propagates
                // and no list entry is written.
                patchFile = movedPatchFile; // we have a successful move
            }
            finally {
                if(out != null) { out.close(); }
                if(in != null) { in.close(); }
            }
        }

        patch.setStatus(Patch.DOWNLOADED);
        patch.setTimestamp(new Date(patchFile.lastModified()));
        // An existing entry equal to this patch is replaced, so importing it again resets it to
        // DOWNLOADED.
        updateLocalPatchList(Arrays.asList(new Patch[]{patch}));
        return patch;
    }

    /**
     * Checks the archive in the patch directory against its hash, unpacks it to <name>.work and
     * runs workDir/patch.xml in a child JVM through the Ant launcher, with patch.target.dir set to
     * the patch directory. The exit code decides between APPLIED and FAILED. The status is set
     * only on the Patch object, so callers must save it with updateLocalPatchList.
     */
    public void applyPatch(Patch patch) throws IOException {
        File patchFile = new File(getLocalPatchDir(), patch.getFileName());

        // On a mismatch the method stops before anything is unpacked or run.
        if(!PatchUtils.hash(new BufferedInputStream(
                new FileInputStream(patchFile))).equals(patch.getHash())) {
            throw new IOException(strings.getString("Patcher.CORRUPT_DOWNLOAD"));
        }

        File workDir = new File(getLocalPatchDir(), patchFile.getName() + ".work");

        // Opened in append mode with autoflush, so every run adds a dated section to the same log.
        PrintStream log = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(getLogFileName(), true)), true);
        try {
            log.println();
            log.println(new Date());
            log.println("Applying patch (" + patch.getHash() + ")");

            // Sends the output of the in-process Ant tasks, unpack and delete, into the same log.
            BuildLogger logger = new DefaultLogger();
            logger.setOutputPrintStream(log);
            logger.setErrorPrintStream(log);

            Project project = new Project();
            project.addBuildListener(logger);

            Expand expand = new Expand();
            expand.setProject(project);
            expand.setSrc(patchFile);
            expand.setDest(workDir);
            expand.execute();

            // The child Ant build writes its log here through -l; after the process ends, this
            // content is copied into the main log.
            File logFile = File.createTempFile("patcher", "log");
            logFile.deleteOnExit();

            Process process;

            // On Windows the command is a single string with quoted paths. Elsewhere it is an
            // argument array, so paths need no quoting and the semicolon separators of the lib
            // path become colons.
            if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
                process = Runtime.getRuntime().exec("java/bin/java -jar lib/ant-launcher.jar " + "-lib " + getLibPath() + " -f \"" + workDir + "/patch.xml\" -l " + logFile +
                    " -Dpatch.target.dir=\"" + new File(getLocalPatchDir()).getAbsolutePath() + "\"");
            } else {
                String[] processCommand = {"java/bin/java", "-jar", "lib/ant-launcher.jar", "-lib", getLibPath().replace(";", ":"), "-f", workDir + "/patch.xml", "-l", logFile.toString(),
                    "-Dpatch.target.dir=" + new File(getLocalPatchDir()).getAbsolutePath()};
                process = Runtime.getRuntime().exec(processCommand);
            }
            
            boolean success = false;
            // An exit code of zero is the only sign of success; an interrupt becomes an
            // IOException, which the catch below logs and rethrows.
            try { success = (process.waitFor() == 0); }
            catch (InterruptedException e) { throw new IOException(e.getMessage()); }

            BufferedReader in  = new BufferedReader(new FileReader(logFile));
            try { pipe(in, log); }
            finally { in.close(); }

            // The child's error output and then its standard output are appended after the build
            // log.
            pipe(new BufferedReader(new InputStreamReader(
                process.getErrorStream())), log);
            pipe(new BufferedReader(new InputStreamReader(
                process.getInputStream())), log);

            patch.setStatus(success ? Patch.APPLIED : Patch.FAILED);
            // Only an applied patch gets a new timestamp; a failed patch keeps its old one.
            if(success) { patch.setTimestamp(new Date()); }

            // The work directory is removed after both success and failure, but an IOException
            // thrown earlier skips this step.
            Delete delete = new Delete();
            delete.setProject(project);
            delete.setDir(workDir);
            delete.execute();

            log.println();
        }
        catch(IOException e) { log.println(e.getMessage()); e.printStackTrace(log); throw e; }
        finally { log.close(); }
    }

    /**
     * Reads the list file again on every call, and a missing file gives an empty list. Callers
     * therefore get a new list each time, and changes are lost unless they are saved.
     */
    public List getLocalPatchList() throws IOException {
        File patchListFile = new File(getLocalPatchDir(), getLocalPatchListFile());

        List list = null;
        if(patchListFile.exists()) {
            list = PatchUtils.loadPatchList(new FileInputStream(patchListFile));
        }
        else {
            list = new ArrayList();
        }

        return list;
    }

    /**
     * Starts launcher.jar with --restart and the start program from the working directory, without
     * waiting for it; main exits right afterwards.
     */
    protected void restart() throws Exception {
        File javaFile = new File("java/bin/java");
        String cmd = javaFile.getAbsolutePath() + " -jar launcher.jar --restart ";

        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
            cmd += "iconnect.exe";
            Runtime.getRuntime().exec(cmd);
        } else {
            String currentDir = System.getProperty("user.dir");
            String[] processCommand = {javaFile.getAbsolutePath(), "-jar", "launcher.jar", "--restart", currentDir + "/iconnect.sh"};
            Runtime.getRuntime().exec(processCommand);
        }
    }

    public String getLocalPatchDir() {
        return localPatchDir;
    }

    public String getLocalPatchListFile() {
        return localPatchListFile;
    }

    public String getLibPath() {
        return libPath;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public String getPropertyFileName() {
        return propertyFileName;
    }

    protected void setLocalPatchDir(String localPatchDir) {
        this.localPatchDir = localPatchDir;
    }

    protected void setLocalPatchListFile(String localPatchFile) {
        this.localPatchListFile = localPatchFile;
    }

    protected void setLibPath(String libPath) {
        this.libPath = libPath;
    }

    protected void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    protected void setPropertyFileName(String propertyFileName) {
        this.propertyFileName = propertyFileName;
    }
    /**
     * Copies lines until the end of the stream; the reader is not closed here.
     */
    private void pipe(BufferedReader in, PrintStream out) throws IOException {
        for(String line = null; true; ) {
            if((line = in.readLine()) == null) { break; }
            out.println(line);
        }
    }
}
