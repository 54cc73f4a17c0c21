/*
 * Builds one ZIP archive inside a base directory from a list of files and directories named either
 * relative to that base or by absolute paths under it. Callers collect the files with
 * getFilesForBackup, pass each one to store, then call close. The first stored entry creates the
 * archive, named by formatting the current time with the date pattern, and later calls reuse the
 * same open stream. close appends a SOURCES entry listing the original sources and a NOTES entry,
 * then finishes the archive.
 */
package ph.selrabex.restore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backup {

	private File baseDirectory;
	private SimpleDateFormat dateFormat;
	private List<File> sourceList;
	private String notes;
	private ZipOutputStream zipStream;

	public Backup(File baseDirectory, List<String> sourceList, String backupFileNameFormat) {
		List<File> sourceFileList = new ArrayList<File>(sourceList.size());
		for (String source: sourceList) {
			// Stripping the base path lets absolute and relative arguments resolve the same way,
			// e.g. base /data with source "/data/logs" gives "/logs", and new File(/data, "/logs")
			// is /data/logs.
			source = source.replace(baseDirectory.getAbsolutePath(), "");
			sourceFileList.add(new File(baseDirectory, source));
		}
		this.baseDirectory = baseDirectory;
		this.sourceList = sourceFileList;
		// The pattern is applied only when the first entry is stored, and it may contain quoted
		// literal text and subfolders, as main's pattern does.
		this.dateFormat = new SimpleDateFormat(backupFileNameFormat);
	}
	
	/**
	 * Sources that do not exist are skipped without notice, and directories are expanded
	 * recursively into their files.
	 */
	public List<File> getFilesForBackup() throws IOException {
		List<File> forBackupList = new ArrayList<File>();
		for (File file: sourceList) {
			if (file.exists()) {
				if (file.isDirectory()) {
					forBackupList.addAll(getFilesToBackup(file));
				} else {
					forBackupList.add(file);
				}
			}
		}
		return forBackupList;
	}
	
	public void store(File file) throws IOException {
		int substringIndex = baseDirectory.getAbsolutePath().length() + 1;
		String entryName = file.getAbsolutePath().substring(substringIndex);
		entryName = entryName.replace(baseDirectory.getAbsolutePath(), "");
		// Only empty directories reach this point from getFilesToBackup, and they are stored as
		// entries ending in "/".
		if (file.isDirectory()) {
			storeDirectory(entryName);
		} else {
			FileInputStream in = new FileInputStream(file);
			try {
				store(in, entryName);
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}
	}

	/**
	 * If nothing was stored, the archive was never created, and this does nothing.
	 */
	public void close() throws IOException {
		if (zipStream != null) {
			zipStream.setComment(getNotes());
			StringBuffer argsBuffer = new StringBuffer();
			for (File source: sourceList) {
				// Each source is written relative to the base directory, one per line, so the
				// archive records what was asked for as well as the files it holds.
				int substringIndex = baseDirectory.getAbsolutePath().length() + 1;
				String name = source.getAbsolutePath().substring(substringIndex);
				name = name.replace(baseDirectory.getAbsolutePath(), "");
				argsBuffer.append(name);
				argsBuffer.append("\n");
			}
			store(new ByteArrayInputStream(argsBuffer.toString().getBytes()), "SOURCES");
			// Blank or missing notes are replaced by a default line that includes the current
			// time.
			if (getNotes() == null || "".equals(getNotes().trim())) {
				String note = "Restore point on " + new Date();
				store(new ByteArrayInputStream(note.getBytes()), "NOTES");
			} else {
				store(new ByteArrayInputStream(getNotes().getBytes()), "NOTES");
			}
			zipStream.close();
		}
	}

	protected void storeDirectory(String entryName) throws IOException {
		// A null stream writes an empty entry, and the trailing slash marks it as a directory in
		// the ZIP format.
		store(null, entryName + "/");
	}
	
	/**
	 * This method does not close the input stream, so the caller keeps ownership of it.
	 */
	protected void store(InputStream inStream, String entryName) throws IOException {
		if (zipStream == null) {
			File backupFile = new File(baseDirectory, dateFormat.format(new Date()));
			// Parent folders are created first because the formatted name may include
			// subdirectories, such as "restore/".
			backupFile.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(backupFile);
			zipStream = new ZipOutputStream(fos);
			zipStream.setMethod(ZipOutputStream.DEFLATED);
			zipStream.setLevel(Deflater.BEST_COMPRESSION);
		}
		ZipEntry entry = new ZipEntry(entryName);
		try {
			zipStream.putNextEntry(entry);
			if (inStream != null) {
				byte data[] = new byte[1024];
				int read;
				while ((read=inStream.read(data)) != -1) {
					zipStream.write(data, 0, read);
				}
				zipStream.flush();
			}
		} finally {
			// The entry is closed in finally so that the next putNextEntry starts a fresh entry,
			// even after a read failure.
			zipStream.closeEntry();
		}
	}
	
	/**
	 * Files are flattened into one list, and an empty directory is returned as itself so that it
	 * can still be archived as a directory entry.
	 */
	protected List<File> getFilesToBackup(File directory) throws IOException {
		List<File> fileList = new ArrayList<File>();
		if (directory.listFiles().length > 0) {
			for (File file: directory.listFiles()) {
				if (file.isDirectory()) {
					fileList.addAll(getFilesToBackup(file));
				} else {
					fileList.add(file);
				}
			}
		} else {
			fileList.add(directory);
		}
		return fileList;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public File getBaseDirectory() {
		return baseDirectory;
	}
	
	public List<File> getSourceList() {
		return sourceList;
	}

	/**
	 * args[0] is the base directory and every later argument is a source; the archive name uses a
	 * timestamp with minute resolution.
	 */
	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 2) {
			System.err.println("Backup files");
			System.err.println("  SYNTAX: Backup <base directory> < file/directory> ...");
			System.exit(1);
		}
		List<String> list = new ArrayList<String>();
		for (int i=1;i<args.length;i++) {
			list.add(args[i]);
		}
		Backup b = new Backup(new File(args[0]), list, "'restore/backup-'MMddyyHHmm'.restore'");
		b.setNotes("Manual backup on " + (new Date().toString()));
		List<File> fileList = b.getFilesForBackup();
		for (File file: fileList) {
			b.store(file);
		}
		b.close();
	}
}
