/*
 * Shows the user a list of patches in a Swing window and returns the ones they tick, with its
 * title, labels, sort order and actions chosen by one of three mode constants. The constructor
 * loads the string bundle and hands the list to the inner table model, which sorts it and keeps a
 * parallel list of Boolean tick flags. open() builds the frame through draw() and polls until the
 * frame stops showing. After that, getSelectedPatches() holds the result. In install mode, rows
 * can also be removed or imported through the Patcher singleton, and both paths keep the tick
 * flags the same length as the patch list.
 */
package ph.selrabex.patcher.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import ph.selrabex.patcher.Patch;
import ph.selrabex.patcher.PatchUtils;
import ph.selrabex.patcher.Patcher;

/**
 * Displays a list of patches and allows these patches to be selected.
 */
public class PatchListSwingDialog {

	/**
	 * Mode values given to the constructor; they choose the title, button labels, sort order,
	 * timestamp label and the status a removed patch receives.
	 */
	public static final int FOR_DOWNLOAD = 1;
	public static final int FOR_INSTALL = 2;
	public static final int FOR_REVIEW_INSTALLED = 3;
	/**
	 * Filled from the "Patcher.strings" resource, and every visible label is looked up here by
	 * key, so a missing key makes getString throw MissingResourceException.
	 */
	protected static PropertyResourceBundle strings;

	protected TableModel model;
	protected JFrame parent;
	protected boolean disposed;
	/**
	 * Result of the dialog: it stays empty unless OK is pressed with at least one row ticked, and
	 * Close resets it to empty.
	 */
	private List selectedPatches = new ArrayList(0);
	private int mode;
	private String title;
	/**
	 * Set only while the import file chooser is open, so that dispose() can cancel a chooser still
	 * on screen.
	 */
	private JFileChooser chooser;

	/**
	 * The given list is not copied; the model sorts it in place, so the caller's list ends up in
	 * display order.
	 */
	public PatchListSwingDialog(List patchList, int mode)
		throws IOException {
		InputStream in =
			Thread
				.currentThread()
				.getContextClassLoader()
				.getResourceAsStream(
				"Patcher.strings");
		try {
			this.strings = new PropertyResourceBundle(in);
		} finally {
			in.close();
		}
		// Mode must be stored before setPatchList runs, because the model's comparator reads it
		// while sorting.
		this.mode = mode;
		model = new TableModel();
		model.setPatchList(patchList);
	}

	/**
	 * Opens a window containing the patches and blocks until the
	 * window is closed.
	 */
	public void open() {
		parent = new JFrame();
		parent.getContentPane().setLayout(new BorderLayout());
		parent.setSize(600, 460);
		parent.setResizable(false);
		// DISPOSE_ON_CLOSE makes the window's close box end the polling loop below, just as OK and
		// Close do.
		parent.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		draw(parent.getContentPane());
		parent.setTitle(getTitle());
		parent.validate();
		//Center the dialog on the screen.
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle frame = parent.getBounds();
		// Centres the frame; for example, a 1920x1080 screen and the 600x460 frame give the
		// location (660, 310).
		parent.setLocation((screen.width - frame.width) / 2, (screen.height - frame.height) / 2);
		parent.setVisible(true);

		//Block until the dialog is closed
		while (parent.isShowing()) {
			try {
				// Interrupts are swallowed, so only the frame ceasing to show ends the wait.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Returns the title of the dialog.
	 */
	public String getTitle() {
		// Null until draw() has chosen it from the mode; open() reads it only after draw().
		return title;
	}

	/**
	 * Returns the list of patches that were selected.
	 */
	public List getSelectedPatches() {
		return selectedPatches;
	}

	/**
	 * Returns true if the dialog has been disposed.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Draws the dialog controls.
	 */
	protected void draw(Container container) {
		//Setup the description text area
		JTextArea desc = new JTextArea();
		desc.setEditable(false);
		desc.setBackground(Color.WHITE);
		desc.setLineWrap(true);
		desc.setWrapStyleWord(true);
		JScrollPane descSP =
			new JScrollPane(
				desc,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		//Setup the patches table
		final JTable table = new JTable(model);
		// Column 0 holds the tick flags; the checkbox editor and BooleanRenderer show them as
		// boxes, and the model allows edits only in this column.
		table.getColumnModel().getColumn(0).setCellEditor(
			new DefaultCellEditor(new JCheckBox()));
		table.getColumnModel().getColumn(0).setCellRenderer(new BooleanRenderer());
		table.getColumnModel().getColumn(0).setResizable(false);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		table.getColumnModel().getColumn(1).setMaxWidth(400);
		table.getColumnModel().getColumn(2).setMaxWidth(80);
		table.getColumnModel().getColumn(3).setMaxWidth(100);
		table.setShowGrid(false);
		table.getTableHeader().setVisible(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A mouse click shows the summary of the row under the pointer in the description area.
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(new Point(e.getX(), e.getY()));
				desc.setText(makeSummary((Patch) model.getPatchList().get(row)));
			}
		});
		// Key releases refresh the summary for keyboard navigation; a row of -1, meaning nothing
		// is selected, is skipped.
		table.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				int row = table.getSelectedRow();
				if (row >= 0) {
					desc.setText(makeSummary((Patch) model.getPatchList().get(row)));
				}
			}
		});
		JScrollPane tableSP =
			new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Setup the main panel containing the table and description text
		// area
		JPanel descPanel = new JPanel(new BorderLayout());
		descPanel.add(new JLabel(strings.getString("PatchListSwingDialog.TABLE_DESCRIPTION")), BorderLayout.NORTH);
		descPanel.add(descSP, BorderLayout.CENTER);
		// A two-row grid gives the table and the description area equal heights.
		JPanel listPanel = new JPanel(new GridLayout(2, 1));
		listPanel.add(tableSP);
		listPanel.add(descPanel);
		JPanel main = new JPanel(new BorderLayout());
		main.add(listPanel, BorderLayout.CENTER);
		// The empty panels on the four sides act only as margins.
		main.add(new JPanel(), BorderLayout.NORTH);
		main.add(new JPanel(), BorderLayout.SOUTH);
		main.add(new JPanel(), BorderLayout.EAST);
		main.add(new JPanel(), BorderLayout.WEST);

		// Setup the dialog title
		switch(mode) {
			case FOR_INSTALL:
				title = strings.getString(
					"PatchListSwingDialog.TITLE_INSTALL");
				break;
			case FOR_REVIEW_INSTALLED:
				title = strings.getString(
					"PatchListSwingDialog.TITLE_INSTALLED");
				break;
			case FOR_DOWNLOAD:
				title = strings.getString(
					"PatchListSwingDialog.TITLE_DOWNLOAD");
				break;
		}

		//Setup the buttons
		JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		String buttonLabel = "";
		JButton ok = new JButton();
		switch (mode) {
			case FOR_DOWNLOAD :
				buttonLabel =
					strings.getString(
						"PatchListSwingDialog.DOWNLOAD");
				break;
			case FOR_INSTALL :
				buttonLabel =
					strings.getString(
						"PatchListSwingDialog.INSTALL");
				break;
			case FOR_REVIEW_INSTALLED :
				buttonLabel =
					strings.getString(
						"PatchListSwingDialog.REINSTALL");
				// In review mode the button is shown but disabled, so this dialog cannot return a
				// selection.
				ok.setEnabled(false);
				break;
		}
		ok.setText(buttonLabel);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the ticks at the moment of the press, and closes only when at least one
				// row is ticked, which is what lets open() return with a result.
				selectedPatches = model.getSelectedPatchList();
				if (selectedPatches.size() > 0) {
					dispose();
				}
				else {
					JOptionPane.showMessageDialog(
						null,
						strings.getString("PatchListSwingDialog.NO_PATCH_SELECTED"),
						"Warning",
						JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		buttonRow.add(ok);
		JButton close = new JButton();
		close.setText(strings.getString("PatchListSwingDialog.CLOSE"));
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancelling clears the selection, so the caller receives an empty list rather
				// than the patches ticked so far.
				selectedPatches = new ArrayList(0);
				dispose();
			}
		});
		buttonRow.add(close);
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		JPanel editPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// The remove button exists only in install mode, so its label here is always the REMOVE
		// string.
		if (mode == FOR_INSTALL) {
			JButton remove = new JButton();
			remove.setText(strings.getString((mode == FOR_INSTALL) ? 
				"PatchListSwingDialog.REMOVE" : "PatchListSwingDialog.UNINSTALL"));
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						List selected = model.getSelectedPatchList();
						if (selected.size() > 0) {
							if (mode == FOR_REVIEW_INSTALLED) {
								int rep = JOptionPane.showConfirmDialog(
									null,
									strings.getString("PatchListSwingDialog.CONFIRM_UNINSTALL"),
									"Question",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
								if (rep == JOptionPane.NO_OPTION) {
									selectedPatches = new ArrayList(0);
									dispose();
									return;
								}
							}
							// Marks and drops the ticked rows; an IOException from updating the
							// local patch list is reported as an error dialog.
							removeSelected(selected);
						} else {
							JOptionPane.showMessageDialog(
								null,
								strings.getString("PatchListSwingDialog.NO_PATCH_SELECTED"),
								"Error",
								JOptionPane.ERROR_MESSAGE);
						}
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(
							null,
							strings.getString("PatchListSwingDialog.ERROR_UPDATING_LIST"),
							"Error",
							JOptionPane.ERROR_MESSAGE);
					}
				}
			});
			editPanel.add(remove);
		}
		if (mode == FOR_INSTALL) {
			JButton add = new JButton();
			add.setText(strings.getString("PatchListSwingDialog.IMPORT"));
			add.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						chooser = new JFileChooser();
						chooser.setFileFilter(new FileFilter() {
									public boolean accept(File file) {
										// Directories stay visible so the user can browse; files
										// are shown only when their name ends with the configured
										// patch extension.
										return file.isDirectory()
													|| file.getName().endsWith(
														strings.getString("Patcher.default.patchExtension"));
									}
									public String getDescription() {
										return strings.getString("PatchListSwingDialog.FILE_FILTER_DESC");
									}
								});
						int returnVal = chooser.showOpenDialog(parent);
						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = chooser.getSelectedFile();
							if (file != null) {
								try {
									importPatch(file);
								} catch (IOException ex) {
									JOptionPane.showMessageDialog(
										null,
										strings.getString("PatchListSwingDialog.ERROR_IMPORTING_PATCH"),
										"Error",
										JOptionPane.ERROR_MESSAGE);
								}
							}
						}
					} finally {
						// Clears the field once the chooser has closed, so a later dispose() does
						// not cancel a chooser that is no longer in use.
						if (chooser != null) {
							chooser = null;
						}
					}
				}
			});
			editPanel.add(add);
		}
		buttonPanel.add(editPanel);
		buttonPanel.add(buttonRow);

		container.add(main, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.SOUTH);
		container.validate();
	}

	/**
	 * Disposes of the dialog.
	 */
	protected void dispose() {
		// parent is null if dispose() runs before open() has built the frame.
		if (parent != null) {
			parent.dispose();
		}
		if (chooser != null) {
			chooser.cancelSelection();
		}
		disposed = true;
	}

	/**
	 * Creates a summary string to be entered into the description
	 * JTextArea.
	 */
	protected String makeSummary(Patch patch) {
		StringBuffer s = new StringBuffer();
		s.append(strings.getString("PatchListSwingDialog.TABLE_SIZE"));
		s.append(": ");
		// Size in bytes is divided by 1000 and truncated, and zero is shown as 1: 999 bytes gives
		// "1 kb", and 2500 bytes gives "2 kb".
		long size = patch.getSize() / 1000;
		s.append(((size == 0) ? 1 : size));
		s.append(" kb");
		s.append("\n");
		s.append(strings.getString("PatchListSwingDialog.TABLE_PRIORITY") + ": ");
		s.append(patch.getPriority());
		s.append("\n");
		s.append(strings.getString("PatchListSwingDialog.TABLE_STATUS") + ": ");
		s.append(patch.getStatus());
		s.append("\n");
		// The timestamp label names the event that fits the mode: released, downloaded or
		// installed.
		switch(mode) {
			case FOR_DOWNLOAD :
				s.append(strings.getString("PatchListSwingDialog.TABLE_TIMESTAMP_RELEASED") + ": ");	
				break;
			case FOR_INSTALL:
				s.append(strings.getString("PatchListSwingDialog.TABLE_TIMESTAMP_DOWNLOADED") + ": ");	
				break;
			case FOR_REVIEW_INSTALLED:
				s.append(strings.getString("PatchListSwingDialog.TABLE_TIMESTAMP_INSTALLED") + ": ");	
				break;
		}
		s.append(patch.getTimestamp());
		s.append("\n");
		s.append("\n");
		s.append(patch.getLongDescription());
		return s.toString();
	}

	protected void removeSelected(List selectedPatchList) 
		throws IOException {
		// For each patch, sets its status by mode, finds its current row, and removes it from the
		// list and from the tick flags; after the loop, the whole selection is passed to Patcher.
		Iterator itr = selectedPatchList.iterator();
		while (itr.hasNext()) {
			Patch p = (Patch) itr.next();
			//Change its status.
			switch(mode) {
				case FOR_DOWNLOAD:
					p.setStatus(Patch.AVAILABLE);
					break;
				case FOR_INSTALL:
					p.setStatus(Patch.DELETED);
					break;
				case FOR_REVIEW_INSTALLED:
					p.setStatus(Patch.DELETED);
					break;
			}
			// The row is looked up again for each patch because earlier removals shift the later
			// rows up; the lookup relies on the patch's equals.
			int row = model.getPatchList().indexOf(p);
			//Remove the patch from the model.
			model.getPatchList().remove(row);
			//Update the model.
			model.fireTableRowsDeleted(row, row);
		}
		//Update the local patch list
		Patcher.getInstance().updateLocalPatchList(selectedPatchList);
	}

	protected void importPatch(File patchFile)
		throws IOException {
		try {
			// The imported patch is appended at the end without re-sorting; an
			// IllegalArgumentException from the import is reported as the patch already being
			// applied.
			Patch p =
				Patcher.getInstance().importUnappliedPatch(
					patchFile,
					true);
			model.getPatchList().add(p);
			//Add a new row to the model
			//Create the new row.
			int index = model.getPatchList().size() - 1;
			// This fire call also inserts an unticked flag at the new index, keeping the flags
			// aligned with the rows.
			model.fireTableRowsInserted(index, index);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(
				null,
				strings.getString("PatchListSwingDialog.PATCH_ALREADY_APPLIED"),
				"ERROR",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A table cell renderer for a JCheckbox.
	 */
	private class BooleanRenderer
		extends DefaultTableCellRenderer
		implements TableCellRenderer {

		/**
		 * A single checkbox is reused to paint every cell in the column.
		 */
		private JCheckBox box;
		/**
		 * Colours set on the renderer are remembered and used for unselected rows; when none are
		 * set, the table's own colours are used.
		 */
		private Color unselectedBackground;
		private Color unselectedForeground;

		public BooleanRenderer() {
			box = new JCheckBox();
			box.setOpaque(true);
		}

		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {
			if (isSelected) {
				box.setForeground(table.getSelectionForeground());
				box.setBackground(table.getSelectionBackground());
			} else {
				box.setForeground(
					(unselectedForeground != null)
						? unselectedForeground
						: table.getForeground());
				box.setBackground(
					(unselectedBackground != null)
						? unselectedBackground
						: table.getBackground());
			}
			// value must be a Boolean, which column 0 of the model always supplies.
			box.setSelected(((Boolean) value).booleanValue());
			return box;
		}
		/**
		 * Records the colour as well as applying it, so that unselected cells can use it later.
		 */
		public void setForeground(Color c) {
			super.setForeground(c);
			unselectedForeground = c;
		}
		public void setBackground(Color c) {
			super.setBackground(c);
			unselectedBackground = c;
		}
	}

	/**
	 * A table model for rendering a list of Patch objects.
	 */
	private class TableModel extends AbstractTableModel implements Comparator {

		/** Stores selected status of each row. */
		private List selected;
		/**
		 * Entry i of the tick flags belongs to entry i of this list, and every structural change
		 * must keep the two lists the same length.
		 */
		private List patchList;

		public String getColumnName(int column) {
			switch (column) {
				case 0 :
					return strings.getString("PatchListSwingDialog.TABLE_SELECTION");
				case 1 :
					return strings.getString("PatchListSwingDialog.TABLE_NAME");
				case 2 :
					return strings.getString("PatchListSwingDialog.TABLE_PRIORITY");
				case 3 :
					return strings.getString("PatchListSwingDialog.TABLE_STATUS");
				default :
					return "";
			}
		}
		
		public int getColumnCount() {
			return 4;
		}
		
		public int getRowCount() {
			return getPatchList().size();
		}
		
		public Object getValueAt(int row, int col) {
			Patch p = (Patch) getPatchList().get(row);
			switch (col) {
				case 0 :
					// Column 0 comes from the tick flags; the other columns are read from the
					// Patch itself.
					return selected.get(row);
				case 1 :
					return p.getShortDescription();
				case 2 :
					return p.getPriority();
				case 3 :
					return p.getStatus();
				default :
					return null;
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0;
		}

		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// Only column 0 is editable, so this writes the toggled Boolean into the tick flags.
			selected.set(rowIndex, value);
			fireTableCellUpdated(rowIndex, columnIndex);
		}
		
		/**
		 * Builds a new list of the ticked patches in row order, so changing it leaves the table
		 * untouched.
		 */
		public List getSelectedPatchList() {
			List l = new ArrayList();
			for (int i = 0; i < getPatchList().size(); i++) {
				if (((Boolean) selected.get(i)).booleanValue()) {
					l.add(getPatchList().get(i));
				}
			}
			return l;
		}

		/**
		 * Removes the tick flag of each deleted row after notifying listeners; the callers here
		 * always delete one row, so exactly one flag is removed.
		 */
		public void fireTableRowsDeleted(int fromRow, int toRow) {
			super.fireTableRowsDeleted(fromRow, toRow);
			for (int i = fromRow; i <= toRow; i++) {
				selected.remove(i);
			}
		}

		/**
		 * Adds an unticked flag for each inserted row, so new rows start out unselected.
		 */
		public void fireTableRowsInserted(int fromRow, int toRow) {
			super.fireTableRowsInserted(fromRow, toRow);
			for (int i = fromRow; i <= toRow; i++) {
				selected.add(i, Boolean.FALSE);
			}
		}
	
		public List getPatchList() {
			return patchList;
		}
	
		public void setPatchList(List patchList) {
			this.patchList = patchList;
			// Sorts the list in place and then builds fresh flags that are all unticked, so any
			// earlier ticks are lost.
			Collections.sort(this.patchList, this);
			selected = new ArrayList(patchList.size());
			for (int i = 0; i < patchList.size(); i++) {
				selected.add(Boolean.FALSE);
			}
		}

		/**
		 * Download mode sorts by priority order and install mode by status order, each falling
		 * back to the short description; any other mode sorts by short description alone. For
		 * example, two patches of equal priority named "B" and "A" sort with "A" first.
		 */
		public int compare(Object obj1, Object obj2) {
			Patch p1 = (Patch) obj1;
			Patch p2 = (Patch) obj2;
			switch(mode) {
				case FOR_DOWNLOAD:
				{
					int i = PatchUtils.comparePatch(p1, p2, PatchUtils.PRIORITY_ORDER);
					if (i == 0) {
						return p1.getShortDescription().compareTo(p2.getShortDescription());
					}
					return i;
				}
				case FOR_INSTALL:
				{
					int i = PatchUtils.comparePatch(p1, p2, PatchUtils.STATUS_ORDER);
					if (i == 0) {
						return p1.getShortDescription().compareTo(p2.getShortDescription());
					}
					return i;
				}
				default:
					return p1.getShortDescription().compareTo(p2.getShortDescription());
			}
		}
	}
}
