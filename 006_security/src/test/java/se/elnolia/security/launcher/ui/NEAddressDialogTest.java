/*
 * Drives NEAddressDialog through its Swing components on the event dispatch thread, with the
 * launcher folder property pointed at a temporary directory so that visited.db and visitedf.db can
 * be read back. A first dialog adds nodes and is closed. A second dialog must load them, sort them
 * on a header click, and remove a bookmark and then a node, with each file shrinking in step.
 */
package se.elnolia.security.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NEAddressDialogTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearLauncherDir() {
		// Cleared after each test so that later tests do not use this temporary folder, which
		// JUnit deletes.
		System.clearProperty("se.elnolia.security.launcher.launcherdir");
	}

	@Test
	void visitedNodesAndBookmarksAreStoredListedSortedAndRemovedOnTheNextStart() throws Exception {
		System.setProperty("se.elnolia.security.launcher.launcherdir", dir.toString());
		Path visited = dir.resolve(".launcher/visited.db");
		Path bookmarks = dir.resolve(".launcher/visitedf.db");

		NEAddressDialog first = new NEAddressDialog("");
		// Without bookmarks the list of all nodes comes first
		add(first, 0, "ne2", "lab", "rack 2");
		add(first, 0, "ne1:8080", "", "");
		add(first, 1, "ne3", "core", "");
		SwingUtilities.invokeAndWait(() -> first.btExit.doClick());
		assertNull(first.getAddress());
		// Only the node added on tab 1 lands in the bookmark file. Each line is the address, a
		// space, the name, a semicolon and the comment, so an empty name and comment give
		// "ne1:8080 ;".
		assertEquals(Arrays.asList("ne3 core;"), Files.readAllLines(bookmarks));
		List<String> lines = new ArrayList<String>(Files.readAllLines(visited));
		// The order of lines in visited.db is not checked, so they are sorted before comparing.
		Collections.sort(lines);
		assertEquals(Arrays.asList("ne1:8080 ;", "ne2 lab;rack 2", "ne3 core;"), lines);

		NEAddressDialog second = new NEAddressDialog("");
		try {
			JTable all = second.allNodesList;
			SwingUtilities.invokeAndWait(() -> {
				JTableHeader header = all.getTableHeader();
				// A single click at (5,5) on the header falls on the first column, so the rows end
				// up sorted by address.
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
			});
			assertEquals(Arrays.asList("ne1:8080", "ne2", "ne3"), column(all));
			assertEquals(Arrays.asList("ne3"), column(second.favoNodesList));
			// Bookmarks now come first; removing the bookmark leaves the node in all nodes
			SwingUtilities.invokeAndWait(() -> {
				second.favoNodesList.setRowSelectionInterval(0, 0);
				second.btRemove.doClick();
			});
			assertEquals(0, second.favoNodesList.getRowCount());
			assertEquals(0, Files.readAllLines(bookmarks).size());
			assertEquals(3, Files.readAllLines(visited).size());
			// Removing a node from all nodes
			SwingUtilities.invokeAndWait(() -> {
				// Selecting tab 1 makes Remove act on the all-nodes table; after the sort, row 2
				// is ne3.
				find(second.LaunchFrame, JTabbedPane.class).get(0).setSelectedIndex(1);
				all.setRowSelectionInterval(2, 2);
				second.btRemove.doClick();
			});
			assertEquals(Arrays.asList("ne1:8080", "ne2"), column(all));
			assertEquals(2, Files.readAllLines(visited).size());
		} finally {
			SwingUtilities.invokeAndWait(() -> second.btExit.doClick());
			second.getAddress();
		}
	}

	private static void add(NEAddressDialog dialog, int tab, String address, String name, String comment)
			throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The text fields are taken in component order as address, name and comment; any text
			// field placed ahead of them in the frame would shift this mapping.
			find(dialog.LaunchFrame, JTabbedPane.class).get(0).setSelectedIndex(tab);
			List<JTextField> fields = find(dialog.LaunchFrame, JTextField.class);
			fields.get(0).setText(address);
			fields.get(1).setText(name);
			fields.get(2).setText(comment);
			dialog.btAdd.doClick();
		});
	}

	private static List<Object> column(JTable table) {
		List<Object> values = new ArrayList<Object>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.add(table.getValueAt(row, 0));
		}
		return values;
	}

	/**
	 * Collects matching components depth first, each component before its children, so index 0 is
	 * the first match in tree order.
	 */
	static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}
}
