/*
 * Reads a backup archive: its NOTES and SOURCES metadata entries, the names of the stored entries
 * without those two, and single entries extracted beneath a target directory. Every method that
 * reads the archive opens and closes its own ZipFile, so the only state kept is the archive path,
 * and calls may come in any order. Inside the class, getContent reports a missing entry with a
 * NullPointerException, which contentToString turns into null.
 */
package ph.selrabex.restore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Restore {

	private File restoreFile;

	public Restore(File restoreFile) {
		this.restoreFile = restoreFile;
	}
	
	public String getNotes() throws IOException {
		String content = contentToString("NOTES");
		// When the archive has no NOTES entry, a placeholder text is returned instead.
		if (content == null) {
			content = "-- EMPTY --";
		}
		return content;
	}
	
	public List<String> getSources() throws IOException {
		List<String> fileList = new ArrayList<String>();
		String content = contentToString("SOURCES");
		// Without a SOURCES entry the result is an empty list; otherwise each line becomes one
		// source path.
		if (content != null) {
			BufferedReader reader = new BufferedReader(new StringReader(content));
			String line = reader.readLine();
			while (line != null) {
				fileList.add(line);
				line = reader.readLine();
			}
		}
		return fileList;
	}
	
	public List<String> getFileNameList() throws IOException {
		List<String> fileList = new ArrayList<String>();
		ZipFile zipFile = new ZipFile(restoreFile);
		Enumeration<? extends ZipEntry> enu = zipFile.entries();
		while(enu.hasMoreElements()) {
			ZipEntry entry = enu.nextElement();
			if (!"NOTES".equals(entry.getName()) &&
					!"SOURCES".equals(entry.getName())) {
				fileList.add(entry.getName());
			}
		}
		zipFile.close();
		return fileList;
	}
	
	public void extract(File baseDirectory, String name) throws IOException {
		File file = new File(baseDirectory, name);
		// Names that resolve outside the target, such as "../x", are refused before anything is
		// created.
		if (!isInsideDirectory(baseDirectory, file)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		// Names ending in "/" are directory entries, so only the directory is made.
		if (name.endsWith("/")) {
			file.getAbsoluteFile().mkdirs();
		} else {
			file.getAbsoluteFile().getParentFile().mkdirs();
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				getContent(name, outStream);
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison, and a null base means
	 * the current directory. Adding the separator keeps /data2/x from matching base /data.
	 */
	private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException {
		File base = (baseDirectory == null) ? new File("") : baseDirectory;
		String basePath = base.getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	protected String contentToString(String entryName) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			getContent(entryName, outStream);
			// The bytes are decoded with the platform default charset.
			return new String(outStream.toByteArray());
		} catch (NullPointerException e) {
			// ignore (i.e. zipEntry might be missing)
			return null;
		}
	}

	protected void getContent(String entryName, OutputStream outStream) throws IOException {
		ZipFile zipFile = new ZipFile(restoreFile);
		try {
			ZipEntry entry = zipFile.getEntry(entryName);
			if (entry != null) {
				InputStream inStream = zipFile.getInputStream(entry);
				if (inStream != null) {
					try {
						byte data[] = new byte[1024];
						int read;
						while ((read=inStream.read(data)) != -1) {
							outStream.write(data, 0, read);
						}
						outStream.flush();
						// Returning here skips the final throw, so the exception is reached only
						// when the entry or its stream is missing.
						return;
					} finally {
						inStream.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
		throw new NullPointerException(entryName);
	}

	public File getRestoreFile() {
		return restoreFile;
	}
}
