/*
 * Applies one restore archive to a base directory behind a progress window: it deletes each source
 * path the archive lists, then extracts each archive entry into the base, counting one step per
 * item. A failure on an item is logged and sets hasError, but the loop continues. At the end it
 * reports success, or reports a warning and offers to save a copy of the log. Strings are loaded
 * inside run, so log and copyLogFile depend on run having started, and the log is closed when run
 * ends.
 */
package ph.selrabex.restore.gui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ph.selrabex.gui.AbstractProgress;
import ph.selrabex.restore.Restore;

public class RestoreProgress extends AbstractProgress {

	private Restore restore;
	private File baseDirectory;

	private PropertyResourceBundle strings;

	private PrintStream log;

	/**
	 * Set by any failed delete or extract; it decides which final message is shown.
	 */
	private boolean hasError;

	public RestoreProgress(File baseDirectory, Restore restore) {
		super();
		this.baseDirectory = baseDirectory;
		this.restore = restore;

		setCancelable(false);
	}

	public void run() {
		try {
			// First, load the resource
			strings = new PropertyResourceBundle(Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("Patcher.strings"));

			open(strings.getString("RestoreProgress.TITLE"), strings.getString("RestoreProgress.MESSAGE"));

			List<String> paramList = restore.getSources();
			List<String> entryList = restore.getFileNameList();

			// One step per source plus one per entry; for example, 3 sources and 40 entries give
			// 43 steps. Failed items are not counted, so the bar then stops short.
			setSize(paramList.size() + entryList.size());

			hasError = false;

			// First, we delete all the files/directories
			for (String fileName : paramList) {
				try {
					// Paths that resolve outside the base directory are rejected before anything
					// is deleted.
					deleteFile(resolveInBase(fileName));
					increment(1);
				} catch (Exception e) {
					log(strings.getString("RestoreProgress.ERROR_DELETING") + ": " + fileName);
					log(e);
					hasError = true;
				}
			}

			// Second, restore the files/directories
			for (String fileName : entryList) {
				try {
					restore.extract(baseDirectory, fileName);
					increment(1);
				} catch (Exception e) {
					log(strings.getString("RestoreProgress.ERROR_EXTRACTING") + ": " + fileName);
					log(e);
					hasError = true;
				}
			}

			if (hasError) {
				popUp(strings.getString("RestoreProgress.RESTORED_WITH_ERROR"), JOptionPane.WARNING_MESSAGE, 0);

				//
				// We try to check if the user wants to save the Log file
				//				

				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
				fileChooser.setDialogTitle(strings.getString("RestoreProgress.SAVE_LOG_AS"));

				// No owner window; this runs on a background thread after the restore dialog is
				// gone.
				int response = fileChooser.showSaveDialog(null);
				if (response == JFileChooser.APPROVE_OPTION) {
					File file = fileChooser.getSelectedFile();
					try {
						copyLogFile(file);
					} catch (Exception e) {
						log(strings.getString("RestoreProgress.ERROR_COPY_ERROR"));
						log(e);
						popUp(strings.getString("RestoreProgress.ERROR_COPY_ERROR") + "\n" + e.getMessage(),
								JOptionPane.ERROR_MESSAGE, 0);
					}
				}
			} else {
				popUp(strings.getString("RestoreProgress.RESTORED_COMPLETED"), JOptionPane.INFORMATION_MESSAGE, 0);
			}
		} catch (Exception e) {
			log(strings.getString("RestoreProgress.ERROR_GENERAL"));
			log(e);
			popUp(strings.getString("RestoreProgress.ERROR_GENERAL") + "\n" + e.getMessage(),
					JOptionPane.ERROR_MESSAGE, 0);
		} finally {
			// The progress window and the log are closed on every path, including a general failure.
			close();
			if (log != null) {
				log.close();
			}
		}
	}

	/**
	 * Canonicalizes the target and walks up its parents, accepting it only if the canonical base
	 * is the target or one of its ancestors. With base /app, "../etc" resolves to /etc, whose
	 * parents /etc and / never equal /app, so it throws. A null base stands for the working
	 * directory. The returned file is the uncanonical one under the base.
	 */
	private File resolveInBase(String fileName) throws IOException {
		File file = new File(baseDirectory, fileName);
		File base = (baseDirectory == null ? new File("") : baseDirectory).getCanonicalFile();
		for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return file;
			}
		}
		throw new IOException("Path is outside of the base directory: " + fileName);
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. A missing file is
	 * skipped, a link is deleted without following it, and a failed delete throws.
	 */
	protected void deleteFile(File file) throws IOException {
		if (!file.exists()) {
			return;
		}

		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] files = file.listFiles();
			for (File subFile : files) {
				deleteFile(subFile);
			}
		}

		if (!file.delete()) {
			throw new IOException("Cannot delete " + file);
		}
	}

	protected void log(Object message) {
		try {
			if (log == null) {
				log = new PrintStream(new BufferedOutputStream(new FileOutputStream(strings
						.getString("RestoreProgress.LOG_FILENAME"), true)), true);
				// The first log call writes a header naming the archive and the time.
				log.println("\nRestoring " + restore.getRestoreFile().getAbsolutePath() + " on " + new Date());
			}

			if (message instanceof Exception) {
				((Exception) message).printStackTrace(log);
			} else {
				log.println(message);
			}
		} catch (IOException e) {
			System.err.println("Error in logging restore output");
			e.printStackTrace();

			String msg = e.getMessage();
			msg = (msg == null ? "" : ":\n" + msg);
			popUp("Error in logging restore output" + msg, JOptionPane.ERROR_MESSAGE, 0);
		}
	}

	/**
	 * Copies the log in 1024-byte chunks; lines already written are on disk, because the log
	 * stream flushes on each println.
	 */
	private void copyLogFile(File file) throws IOException {
		FileInputStream logFileStream = new FileInputStream(strings.getString("RestoreProgress.LOG_FILENAME"));
		FileOutputStream copyStream = null;

		try {
			copyStream = new FileOutputStream(file);
			byte[] data = new byte[1024];

			while (true) {
				int read = logFileStream.read(data);
				if (read == -1) {
					break;
				}

				copyStream.write(data, 0, read);
			}

			copyStream.flush();
		} finally {
			if (copyStream != null) {
				copyStream.close();
			}
			if (logFileStream != null) {
				logFileStream.close();
			}
		}
	}

	/**
	 * Takes the base directory and the archive path as arguments and prints the archive's sources
	 * and notes before running.
	 */
	public static void main(String[] args) throws Throwable {
		File baseDirectory = new File(args[0]);
		File restoreFile = new File(args[1]);

		Restore restore = new Restore(restoreFile);

		RestoreProgress progress = new RestoreProgress(baseDirectory, restore);
		System.out.println("Source: " + restore.getSources());
		System.out.println("Notes: " + restore.getNotes());
		progress.run();
	}

}
