/*
 * Shows a window that lists restore archives found in the backup folder under a base directory and
 * lets the user apply or delete one. The class is its own single-column table model:
 * getRestoreList scans and caches the archives, and the row count, cell values and every button
 * handler index into that cached list by the selected row. open must run first. It resolves the
 * base directory, asking the user if needed, and checks the LOCK file before draw builds the table
 * and buttons. Applying an archive first backs up the current sources with BackupProgress, then
 * runs RestoreProgress, both on one background thread.
 */
package ph.selrabex.restore.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import ph.selrabex.restore.Backup;
import ph.selrabex.restore.Restore;

public class RestoreDialog extends AbstractTableModel {

	/**
	 * Loaded from the classpath resource "Patcher.strings" when the object is built, which is why
	 * the constructor declares IOException; every user text and file name pattern below is read
	 * from it.
	 */
	private PropertyResourceBundle strings = new PropertyResourceBundle(Thread.currentThread().getContextClassLoader()
			.getResourceAsStream("Patcher.strings"));

	/**
	 * Opened lazily by log() in append mode and left open for the life of the dialog.
	 */
	private PrintStream log;

	/**
	 * Stays null until open builds the frame, so the base-directory chooser and the lock prompt
	 * shown before that have no owner window.
	 */
	private JFrame parent;

	/**
	 * Cached by getBaseDirectory; null means not resolved yet, or the user cancelled the chooser.
	 */
	private File baseDirectory;

	/**
	 * Parses a date out of an archive file name; built lazily in getRestoreName from the backup
	 * file pattern.
	 */
	private SimpleDateFormat restoreNameFormat;
	/**
	 * Turns that parsed date into the label shown in the table.
	 */
	private SimpleDateFormat restoreLabelFormat;

	/**
	 * Built once on first use; the remove button deletes entries from it in place.
	 */
	private List<Restore> restoreList;

	public RestoreDialog() throws IOException {
		super();
	}

	/**
	 * The method used for opening
	 */
	public void open() {
		baseDirectory = getBaseDirectory();
		if (baseDirectory == null) {
			JOptionPane.showMessageDialog(parent, strings.getString("RestoreDialog.BASE_NOT_FOUND"), "Error",
					JOptionPane.PLAIN_MESSAGE);
			return;
		}

		// The cancellable form lets the user abandon opening while another process holds the lock.
		if (checkIconnectRunning(true) == JOptionPane.CANCEL_OPTION) {
			return;
		}

		parent = new JFrame();
		Container container = parent.getContentPane();
		container.setLayout(new BorderLayout());
		parent.setSize(600, 460);
		parent.setResizable(false);
		// Closing disposes only this window and does not end the JVM, so a restore thread already
		// started keeps running.
		parent.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// The icon comes from the system class loader, while strings come from the context class
		// loader.
		URL iconUrl = ClassLoader.getSystemResource(strings.getString("RestoreDialog.ICON"));
		ImageIcon icon = new ImageIcon(iconUrl);
		parent.setIconImage(icon.getImage());

		draw(container);

		parent.setTitle(strings.getString("RestoreDialog.TITLE"));
		parent.validate();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle frame = parent.getBounds();
		// Centers the frame; for example, a 1920x1080 screen and a 600x460 frame give the location
		// (660, 310).
		parent.setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
		parent.setVisible(true);
	}

	/**
	 * Closes this dialog.
	 */
	public void close() {
		// Does nothing if open returned before building the frame.
		if (parent != null) {
			parent.dispose();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		// The first call triggers the directory scan in getRestoreList.
		return getRestoreList().size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		return strings.getString("RestoreDialog.RESTORE_COLUMN");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		// The column index is ignored because there is only one column.
		return getRestoreName(getRestoreList().get(rowIndex));
	}

	/**
	 * Lays out the dialog components in the given container.
	 */
	protected void draw(Container container) {

		final JTextArea desc = new JTextArea();
		desc.setEditable(false);
		desc.setBackground(Color.WHITE);
		desc.setLineWrap(true);
		desc.setWrapStyleWord(true);
		final JScrollPane descSP = new JScrollPane(desc, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		final JTable table = new JTable(this);
		table.setShowGrid(false);
		table.getTableHeader().setVisible(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Notes are refreshed on mouse clicks only; moving the selection with the keyboard leaves
		// the old notes shown.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (table.getSelectedRow() > -1) {
					final Restore restore = getRestoreList().get(table.getSelectedRow());

					try {
						// Notes are read from the archive on each click, so reading can fail with
						// IOException.
						desc.setText(restore.getNotes());
					} catch (IOException ex) {
						log(strings.getString("RestoreDialog.ERROR_READ_NOTES"));
						log(ex);
						JOptionPane.showMessageDialog(parent, strings.getString("RestoreDialog.ERROR_READ_NOTES"),
								"Error", JOptionPane.PLAIN_MESSAGE);
					}
				}

			}
		});
		final JScrollPane tableSP = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		JPanel descPanel = new JPanel(new BorderLayout());
		descPanel.add(new JLabel(strings.getString("RestoreDialog.DESCRIPTION")), BorderLayout.NORTH);
		descPanel.add(descSP, BorderLayout.CENTER);

		// Two rows of equal height: the archive list on top, the notes below.
		JPanel listPanel = new JPanel(new GridLayout(2, 1));
		listPanel.add(tableSP);
		listPanel.add(descPanel);

		JPanel main = new JPanel(new BorderLayout());
		main.add(listPanel, BorderLayout.CENTER);
		// The empty border panels only add margins around the list.
		main.add(new JPanel(), BorderLayout.NORTH);
		main.add(new JPanel(), BorderLayout.SOUTH);
		main.add(new JPanel(), BorderLayout.EAST);
		main.add(new JPanel(), BorderLayout.WEST);

		JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		javax.swing.JButton restoreButton = new javax.swing.JButton();
		restoreButton.setText(strings.getString("RestoreDialog.RESTORE"));
		restoreButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Does nothing when no row is selected.
				if (table.getSelectedRow() > -1) {
					doRestore(getRestoreList().get(table.getSelectedRow()));
				}
			}
		});
		buttonRow.add(restoreButton);

		javax.swing.JButton closeButton = new javax.swing.JButton();
		closeButton.setText(strings.getString("RestoreDialog.CLOSE"));
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				parent.dispose();
			}
		});
		buttonRow.add(closeButton);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		JPanel removePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		javax.swing.JButton removeButton = new javax.swing.JButton();
		removeButton.setText(strings.getString("RestoreDialog.REMOVE"));
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int rowIndex = table.getSelectedRow();
				if (rowIndex > -1) {

					// The prompt uses the same label the table shows.
					String message = "Delete " + getValueAt(rowIndex, 0) + "?";
					int response = JOptionPane.showConfirmDialog(parent, message, "Question",
							JOptionPane.YES_NO_OPTION);
					if (response == JOptionPane.YES_OPTION) {
						// The archive is fetched before it is removed from the list, then the
						// table is notified so that later row indices shift down by one.
						Restore restore = getRestoreList().get(rowIndex);
						restore.getRestoreFile().delete();
						getRestoreList().remove(restore);
						fireTableRowsDeleted(rowIndex, rowIndex);
					}
				}
			}
		});
		removePanel.add(removeButton);
		buttonPanel.add(removePanel);
		buttonPanel.add(buttonRow);

		container.add(main, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.SOUTH);
		container.validate();
	}

	/**
	 * Applies the restore file listed in the parameter.
	 */
	protected void doRestore(final Restore restore) {

		// Applying replaces the current files, so the user must confirm first.
		String message = strings.getString("RestoreDialog.RESTORE_WARNING") + " Apply " + getRestoreName(restore) + "?";
		int response = JOptionPane.showConfirmDialog(parent, message, "Question", JOptionPane.YES_NO_OPTION);
		if (response == JOptionPane.YES_OPTION) {
			// The backup and restore run off the event thread, so their progress windows can
			// update while the work proceeds.
			new Thread() {
				@Override
				public void run() {
					//
					// First check that iConnect is not running
					//

					checkIconnectRunning(false);

					//
					// Get the sources so we can backup the directories specified
					//

					List<String> sourceList = new ArrayList<String>();
					// If the archive's source list cannot be read, the comma-separated default
					// from the bundle is used; for example, "a,b" gives the sources "a" and "b"
					// (the parts are not trimmed).
					try {
						sourceList.addAll(restore.getSources());
					} catch (IOException e) {
						String defaultSources = strings.getString("BackupProgress.DEFAULT_SOURCES");
						log(strings.getString("BackupProgress.ERROR_GET_RESTORE_SOURCES") + " (" + defaultSources + ")");
						log(e);

						String[] sources = defaultSources.split(",");
						for (String source : sources) {
							sourceList.add(source);
						}
					}

					// Backs up the same paths that the restore will delete, so the current state
					// can itself be restored later.
					final Backup backup = new Backup(getBaseDirectory(), sourceList, strings
							.getString("BackupProgress.FILENAME_BACKUP"));

					String notes = "Backup for " + new Date().toString() + "\niConnect Client restored using "
							+ getRestoreName(restore);
					backup.setNotes(notes);

					BackupProgress backupProgress = new BackupProgress(backup);
					// Called directly rather than started, so the backup finishes before the
					// restore begins.
					backupProgress.run();

					RestoreProgress progress = new RestoreProgress(getBaseDirectory(), restore);
					progress.run();
				}
			}.start();

			// The frame is disposed right after the thread starts; the thread does not use it.
			parent.dispose();
		}
	}

	/**
	 * Returns the iConnect base directory, i.e. the directory containing "components". If the current directory is
	 * not one, the user is asked to choose it; returns null if the user cancels.
	 */
	protected File getBaseDirectory() {
		// Tries the working directory first, then keeps asking until the chosen folder qualifies.
		// A cancel leaves the cache null, so the next call asks again.
		if (baseDirectory == null) {
			// First, get the directory names
			FilenameFilter filenameFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return "components".equalsIgnoreCase(name);
				}
			};

			baseDirectory = new File(".");

			while (true) {
				String[] files = baseDirectory.list(filenameFilter);
				// list returns null for a non-directory. Exactly one entry named "components",
				// ignoring case, must exist, so a folder holding both "components" and
				// "Components" is rejected.
				if (files != null && files.length == 1) {
					break;
				}

				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
				fileChooser.setDialogTitle(strings.getString("RestoreDialog.FIND_ICONNECT"));

				int response = fileChooser.showOpenDialog(parent);
				if (response != JFileChooser.APPROVE_OPTION) {
					baseDirectory = null;
					break;
				} else {
					baseDirectory = fileChooser.getSelectedFile();
				}
			}
		}

		return baseDirectory;
	}

	/**
	 * Returns the list of items of Restore
	 */
	protected List<Restore> getRestoreList() {
		if (restoreList == null) {
			restoreList = new ArrayList<Restore>();

			//
			// Get a list of Restore files
			//
			String restoreFileName = strings.getString("BackupProgress.FILENAME_BACKUP").replaceAll("'", "");
			final String extension = restoreFileName.substring(restoreFileName.lastIndexOf('.'));

			File restoreDir = new File(getBaseDirectory(), restoreFileName).getParentFile();
			File[] restoreFiles = restoreDir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(extension);
				}
			});

			// listFiles returns null when the folder is missing, which leaves the list empty.
			if (restoreFiles != null) {
				for (File restoreFile : restoreFiles) {
					restoreList.add(new Restore(restoreFile));
				}
			}

			// Sorts by full path, descending and ignoring case; when names embed a year-month-day
			// date, the newest archive comes first.
			Collections.sort(restoreList, new Comparator<Restore>() {
				public int compare(Restore o1, Restore o2) {
					String file1 = o1.getRestoreFile().getAbsolutePath();
					String file2 = o2.getRestoreFile().getAbsolutePath();
					return -file1.compareToIgnoreCase(file2);
				}
			});
		}

		return restoreList;
	}

	/**
	 * Appends to the log file named in the bundle, relative to the working directory, with
	 * autoflush on; a blank line separates sessions. Exceptions are written as stack traces.
	 */
	protected void log(Object message) {
		try {
			if (log == null) {
				log = new PrintStream(new BufferedOutputStream(new FileOutputStream(strings
						.getString("RestoreProgress.LOG_FILENAME"), true)), true);
				log.println();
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
			JOptionPane.showMessageDialog(parent, "Error in logging restore output" + msg, "Error",
					JOptionPane.PLAIN_MESSAGE);
		}
	}

	/**
	 * Returns the restore name
	 */
	protected String getRestoreName(Restore restore) {
		// Only the part after the last '/' of the backup pattern is kept, because parse sees the
		// bare file name.
		if (restoreNameFormat == null) {
			String restoreFileName = strings.getString("BackupProgress.FILENAME_BACKUP");
			restoreFileName = restoreFileName.substring(restoreFileName.lastIndexOf('/') + 1);
			restoreNameFormat = new SimpleDateFormat(restoreFileName);
		}

		if (restoreLabelFormat == null) {
			restoreLabelFormat = new SimpleDateFormat(strings.getString("RestoreDialog.RESTORE_NAME_FORMAT"));
		}

		File file = restore.getRestoreFile();
		String label = file.getName();

		try {
			// Text left after the date is ignored by parse; a name that does not start with the
			// pattern throws, and the raw file name stays as the label.
			Date date = restoreNameFormat.parse(file.getName());
			label = restoreLabelFormat.format(date);
		} catch (ParseException ex) {
			// Keep the file name as label
		}

		return label;
	}

	/**
	 * Checks if iConnect is currently running. If it is then show a dialog either to retry or quit.
	 * @param cancellable A flag that sets whether the user can cancel this operation
	 * @return This method will return JOptionPane.OK_OPTION or JOptionPane.CANCEL_OPTION
	 */
	protected int checkIconnectRunning(boolean cancellable) {
		// Probes the LOCK file in the base directory; mode "rw" creates it if absent. A null
		// tryLock means another process holds the lock. A lock that is obtained is released at
		// once, since this only checks. The non-cancellable form repeats the message until the
		// lock frees. An IOException is logged and treated as cancel.
		try {
			while (true) {
				RandomAccessFile lockFile = new RandomAccessFile(new File(getBaseDirectory(), "LOCK"), "rw");

				FileLock lock = lockFile.getChannel().tryLock();
				if (lock != null) {
					lock.release();
					lockFile.close();
					break;
				}
				lockFile.close();

				int response = 0;

				if (cancellable) {
					response = JOptionPane.showConfirmDialog(parent, strings.getString("RestoreDialog.ICONNECT_RUNNING"),
							"Error", JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE);
					if (response == JOptionPane.CANCEL_OPTION) {
						return JOptionPane.CANCEL_OPTION;
					}
				} else {
					JOptionPane.showMessageDialog(parent, strings.getString("RestoreDialog.ICONNECT_RUNNING"), "Error",
							JOptionPane.PLAIN_MESSAGE);
				}
			}
		} catch (IOException e) {
			log(strings.getString("RestoreDialog.ERROR_CHECKING_LOCK"));
			return JOptionPane.CANCEL_OPTION;
		}

		return JOptionPane.OK_OPTION;
	}

	/**
	 * Opens the restore dialog.
	 */
	public static void main(String[] args) throws Throwable {
		// A failure while building the dialog, such as a missing strings resource, prints the
		// stack trace and exits with status 1; otherwise Swing keeps the JVM running after open
		// returns.
		try {
			RestoreDialog dialog = new RestoreDialog();
			dialog.open();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

}
