/*
 * Runs a Backup behind a progress display and the dialogs from AbstractProgress, taking texts and
 * settings from the "Patcher.strings" resource bundle, which is loaded once per class. run asks
 * for confirmation, then on each attempt opens the progress, stores every file while counting one
 * step per file, closes the archive and reports completion. On failure it logs the error and
 * offers a retry, up to maxRetry attempts. main turns the --base, --notes and --files options into
 * a Backup and runs it on the calling thread.
 */
package ph.selrabex.restore.gui;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.JOptionPane;

import ph.selrabex.gui.AbstractProgress;
import ph.selrabex.restore.Backup;

public class BackupProgress extends AbstractProgress {
	
	private Backup backup;
	
	private static PropertyResourceBundle strings;
	private static PrintStream logStream;

	static {
		try {
			strings = new PropertyResourceBundle(
				Thread.currentThread().getContextClassLoader().getResourceAsStream("Patcher.strings"));
			// The log file named in the bundle is opened in append mode with automatic flushing,
			// so lines are kept across runs.
			logStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(
				strings.getString("Patcher.default.logFileName"), true)), true);
		} catch (IOException e) {
			e.printStackTrace();
			// Without the log file, logging goes to standard error.
			logStream = System.err;
		}
	}

	public BackupProgress(Backup backup) {
		this.backup = backup;
	}
	
	public void run() {
		File backupFile = null;
		try {
			// These defaults are used when the bundle key is missing or does not parse as a
			// number.
			long dialogTimeout = 30000;
			try {
				dialogTimeout = Long.parseLong(strings.getString(
					"BackupProgress.DIALOG_TIMEOUT"));
			} catch (Exception e) {
				// ignore
			}

			int maxRetry = 3;
			try {
				maxRetry = Integer.parseInt(strings.getString(
					"BackupProgress.RETRIES"));
			} catch (Exception e) {
				// ignore
			}
			int retry;
			int response = popUp(strings.getString("BackupProgress.CONFIRM_BACKUP"),
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, JOptionPane.YES_OPTION, dialogTimeout);
			if (response == JOptionPane.YES_OPTION) {
				// The loop ends through break on success, or by rethrowing when the user declines
				// a retry or the last attempt fails.
				for (retry = 1; retry <= maxRetry; retry++) {
					try {
						open(strings.getString("BackupProgress.TITLE"),
							strings.getString("BackupProgress.LABEL"));

						List<File> fileList = backup.getFilesForBackup();
						setSize(fileList.size());
						for (File file: fileList) {
							// A file that vanished after the list was built is logged and skipped,
							// but it still counts as a step so that the progress reaches the size
							// set above.
							if (file.exists()) {
								backup.store(file);
							} else {
								logStream.println(file.getAbsolutePath() + " does not exist");
							}
							increment(1);
						}
						backup.close();
						popUp(strings.getString("BackupProgress.COMPLETED_BACKUP"),
							JOptionPane.INFORMATION_MESSAGE, dialogTimeout);
						break;
					} catch (Exception e) {
						logStream.println(strings.getString("BackupProgress.ERROR_BACKUP"));
						// On the last attempt the error is rethrown without asking, so at most
						// maxRetry attempts run.
						if (retry != maxRetry) {
							e.printStackTrace(logStream);
							response = popUp(strings.getString("BackupProgress.RETRY_BACKUP"),
								JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, JOptionPane.YES_OPTION, dialogTimeout);
							if (response != JOptionPane.YES_OPTION) {
								throw e;
							}
							if (backupFile != null && backupFile.exists()) {
								// delete backup file
								backupFile.delete();
							}
						} else {
							throw e;
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure leaves run as a RuntimeException, and finally closes the progress
			// display in all cases.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			close();
		}
	}

	public static void main(String[] args) {
		// At least three arguments are required, e.g. --base dir file.
		if (args != null && args.length > 2) {
			boolean syntaxError = false;
			List<String> list = new ArrayList<String>();
			File baseDirectory = null;
			String notes = "Backup for " + new Date().toString();
			for (int i=0;i<args.length;i++) {
				// These patterns contain no regex metacharacters, so matches acts as an exact
				// comparison.
				if (args[i].matches("--base")) {
					i++;
					if (args.length == i) {
						syntaxError = true;
						break;
					} else {
						baseDirectory = new File(args[i]);
						if (!baseDirectory.exists()) {
							System.err.println(baseDirectory.getAbsolutePath() + " does not exists");
							System.exit(1);
						}
					}
				} else if (args[i].matches("--notes")) {
					i++;
					if (args.length == i) {
						syntaxError = true;
						break;
					} else {
						// User notes are appended below the default line, with the literal escapes
						// \n and \t turned into real newline and tab characters.
						notes = notes + "\n" + args[i].replace("\\n", "\n").replace("\\t", "\t");
					}
				} else if (args[i].matches("--files")) {
					i++;
					if (args.length != i) {
						// One --files value may hold several names separated by whitespace, and
						// empty pieces from repeated spaces are dropped; a trailing --files with
						// no value adds nothing.
						String[] files = args[i].split("\\s");
						for (String fileName: files) {
							if (!fileName.isEmpty()) {
								list.add(fileName);
							}
						}
					}
				} else {
					// Any argument that is not an option, or the value of an option, is taken as a
					// source.
					list.add(args[i]);
				}
			}
			if (!syntaxError) {
				Backup backup = new Backup(baseDirectory, list,
					strings.getString("BackupProgress.FILENAME_BACKUP"));
				backup.setNotes(notes);
				BackupProgress b = new BackupProgress(backup);
				b.run();
					
				return;
			}
		}
		System.err.println("Backup files");
		System.err.println("  SYNTAX: " + BackupProgress.class.getName()
				+ " --base <base directory> [--notes <comments>] < file/directory> ...");
		System.exit(1);
	}
}
