/*
 * Shows a window where the user picks or types an address, keeps two lists of addresses (all
 * visited nodes and favorites) in two text files, and hands the chosen address to a caller blocked
 * in getAddress. The constructor loads both files through getURLs into hashtables keyed by address
 * and shows them in two read-only tables on two tabs; the tab index of each list is held in
 * ALL_PANE and FAVO_PANE. Typing in the three fields filters the current tab's table through
 * lookup, and selecting a row copies it into the fields. Add, Remove and Connect change the
 * hashtables, refresh the tables with updateTableList and rewrite the files with putURLs. Connect,
 * Exit and closing the window set the result and notify the monitor that getAddress waits on, so
 * getAddress has to be called from a thread other than the event dispatch thread.
 */
package se.elnolia.security.launcher.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * The visible window is the separate LaunchFrame built in the constructor; this object acts as its
 * action and window listener and as the monitor that getAddress waits on.
 */
public class NEAddressDialog
    extends JFrame
    implements ActionListener, WindowListener
{

    private static final long serialVersionUID = -4618786069555287546L;

    /**
     * Tab index of the favorites list. Its starting value 0 only matters for the getURLs call made
     * before the tabs exist; the constructor then sets it to 0 or 1, and every method maps a
     * selected tab index to a list by comparing it with this and ALL_PANE.
     */
    private int FAVO_PANE = 0;

    /**
     * Tab index of the list of all nodes; holds 1 until the constructor may swap it with
     * FAVO_PANE. Any index that is not ALL_PANE is treated as the favorites list.
     */
    private int ALL_PANE = 1;

    /**
     * Equal to the -1 that JTabbedPane.getSelectedIndex returns when no tab is selected; getURLs,
     * putURLs and updateTableList return at once for it.
     */
    private final int FAULTY_PANE = -1;

    /**
     * Result returned by getAddress: set from the address field by Connect and set to null by Exit
     * and by window closing; the table listeners and addToTableLists also overwrite it.
     */
    private String address = null;

    private String name = null;

    private String comment = null;

    /**
     * The frame that is actually packed and shown; every component goes into its content pane, and
     * its root pane carries the Enter, Escape and default-button handling.
     */
    JFrame LaunchFrame;

    /**
     * Address to TableElement for the list of all nodes, filled from the file named by the
     * visiteddb property and written back by putURLs.
     */
    private Hashtable visitedURLsAll;

    /**
     * Address to TableElement for the favorites, filled from the file named by the visitedfdb
     * property and written back by putURLs.
     */
    private Hashtable visitedURLsFavo;

    private JTabbedPane tabbedPane;

    private JScrollPane scrollPaneAll;

    private JScrollPane scrollPaneFavo;

    JTable allNodesList;

    JTable favoNodesList;

    JButton btRemove;

    JButton btAdd;

    JButton btConnect;

    JButton btExit;

    private JTextField addressField;

    private JTextField nameField;

    private JTextField commentField;


    private static final boolean ALLOW_ROW_SELECTION = true;

    /**
     * Wrappers between the two DefaultTableModels and their JTables; updateTableList reaches the
     * underlying model through getTableModel to replace the rows.
     */
    private TableSorter sorterAll;

    private TableSorter sorterFavo;

    /**
     * True only while a thread is inside wait() in getAddress, so the notify calls are skipped
     * when nobody is waiting.
     */
    private boolean waits = false;


    /**
     * Loop condition for getAddress; cleared by Connect with a non-empty address, by Exit, by Add
     * and by window closing.
     */
    private boolean addressNotSet = true;

    private transient AddressFieldListener addrcaretListener = new AddressFieldListener();

    private transient NameFieldListener namecaretListener = new NameFieldListener();

    private transient CommentFieldListener cmmtcaretListener = new CommentFieldListener();

    /**
     * Set by TableListener1 around its own setText calls, so the caret listeners do not treat the
     * copied row as typed search text, which would filter the table and clear the selection that
     * caused the copy.
     */
    private boolean tableListOwnsAddressfieldAll = false;

    /**
     * The same guard for the favorites table, set by TableListener2.
     */
    private boolean tableListOwnsAddressfieldFavo = false;

    /**
     * Supplies the paths of the two list files read by getURLs and written by putURLs.
     */
    private transient PropertyManager pm;


    /**
     * Logo image loaded from a resource next to this class and shown in the bottom right cell
     * under the Exit button.
     */
    private Image ericssonImage = null;

    private ImageIcon ericssonIcon = null;

    private JLabel iconLabel = null;

    /**
     * Context menu with a single item that clears the three input fields; PopupListener shows it
     * on the text fields.
     */
    private JPopupMenu popup = null;

    private JMenuItem cleanMenuItem = null;


    /**
     * Builds and shows the window at once; iconPath names the image used as the frame icon. Both
     * list files are read here, and the tab order depends on whether the favorites file yields any
     * rows.
     */
    public NEAddressDialog(String iconPath)
    {

        pm = PropertyManager.getInstance(this.getClass()
            .getClassLoader());

        // Both lists must exist before getURLs runs below, since it fills them in place while
        // reading the files.
        visitedURLsAll = new Hashtable(203);
        visitedURLsFavo = new Hashtable(203);
        DefaultTableModel tmodel;

        try
        {
            // Uses the platform look and feel; if it cannot be loaded the stack trace is printed
            // and Swing keeps its default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedLookAndFeelException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        LaunchFrame = new JFrame();
        scrollPaneAll = new JScrollPane();
        scrollPaneFavo = new JScrollPane();
        btRemove = new JButton();
        btAdd = new JButton();
        addressField = new JTextField();
        nameField = new JTextField();
        commentField = new JTextField();
        btConnect = new JButton();
        btExit = new JButton();

        btAdd.addActionListener(this);
        btRemove.addActionListener(this);
        btExit.addActionListener(this);
        btConnect.addActionListener(this);

        // Each mnemonic is the first character of a localized string, so those strings must not be
        // empty or charAt throws StringIndexOutOfBoundsException.
        btConnect.setMnemonic(Localizer.getString("connect_mnemonic")
            .charAt(0));
        btAdd.setMnemonic(Localizer.getString("add_mnemonic")
            .charAt(0));
        btRemove.setMnemonic(Localizer.getString("remove_mnemonic")
            .charAt(0));
        btExit.setMnemonic(Localizer.getString("exit_mnemonic")
            .charAt(0));

        btConnect.setToolTipText(Localizer.getString("connect_tooltip"));
        btAdd.setToolTipText(Localizer.getString("add_tooltip"));
        btRemove.setToolTipText(Localizer.getString("remove_tooltip"));
        btExit.setToolTipText(Localizer.getString("exit_tooltip"));

        // Each field gets its own caret listener, which filters the current tab's table on that
        // field's text whenever the text or the caret position changes.
        addressField.addCaretListener(addrcaretListener);
        nameField.addCaretListener(namecaretListener);
        commentField.addCaretListener(cmmtcaretListener);

        // One shared listener shows the clear-fields popup on a platform popup trigger in any of
        // the three fields.
        MouseListener popupListener = new PopupListener(this);
        addressField.addMouseListener(popupListener);
        nameField.addMouseListener(popupListener);
        commentField.addMouseListener(popupListener);

        addressField.setToolTipText(Localizer.getString("address_tooltip"));
        nameField.setToolTipText(Localizer.getString("name_tooltip"));
        commentField.setToolTipText(Localizer.getString("comment_tooltip"));


        // Connect and Add start disabled and are enabled by the caret listeners once the address
        // field holds non-blank text; Remove waits for a row selection.
        btConnect.setEnabled(false);
        btAdd.setEnabled(false);
        btRemove.setEnabled(false);

        // Closing this frame ends the application; windowClosing is still called first and sets a
        // null result.
        LaunchFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        LaunchFrame.setName("Launcher");
        LaunchFrame.setIconImage((new ImageIcon(iconPath)).getImage());

        LaunchFrame.setTitle(Localizer.getString("neaddress"));

        // Grid-bag layout: columns 0 to 5 hold the labels, tabs and fields and column 6 the
        // buttons and the logo; row 0 and 1 are labels, rows 2 to 9 the tabs, row 10 the field
        // headings, row 11 the fields with Add, row 12 Connect and Exit, row 13 the logo.
        Container cp = LaunchFrame.getContentPane();
        cp.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = 6;
        constraints.gridheight = 1;
        constraints.insets = new Insets(10, 0, 0, 0);
        cp.add(new JLabel(Localizer.getString("neaddress") + ":"), constraints);

        constraints.insets = new Insets(0, 0, 10, 0);
        constraints.gridy = 1;
        String helpText = Localizer.getString("supply_ne");
        cp.add(new JLabel(helpText), constraints);

        String[] columns =
        {
            Localizer.getString("address"),
            Localizer.getString("name"),
            Localizer.getString("comment")
        };
        // Read-only model for the list of all nodes, loaded while ALL_PANE still holds its
        // starting value 1, so getURLs reads the visiteddb file.
        tmodel = new DefaultTableModel(getURLs(ALL_PANE), columns)
        {
            private static final long serialVersionUID = 9028608921944790715L;

            public boolean isCellEditable(int row, int col)
            {
                return false;
            }
        };


        sorterAll = new TableSorter(tmodel);
        allNodesList = new JTable(sorterAll);
        sorterAll.setTableHeader(allNodesList.getTableHeader());
        allNodesList.setBorder(new LineBorder(Color.black));
        allNodesList.setRowHeight(25);

        // Columns 0, 1 and 2 are address, name and comment, in the order of the columns array;
        // none of them can be resized by dragging.
        allNodesList.getColumnModel()
            .getColumn(2)
            .setResizable(false);
        allNodesList.getColumnModel()
            .getColumn(1)
            .setResizable(false);
        allNodesList.getColumnModel()
            .getColumn(0)
            .setResizable(false);

        scrollPaneAll.setViewportView(allNodesList);
        scrollPaneAll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        // Single selection, so getSelectedRows on this table returns at most one row.
        allNodesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if (ALLOW_ROW_SELECTION)
        {
            TableListener1 sListener1 = new TableListener1();
            allNodesList.getSelectionModel()
                .addListSelectionListener(sListener1);
        }

        // The same variable now holds the favorites model, whose row count decides the tab order
        // below.
        tmodel = new DefaultTableModel(getURLs(FAVO_PANE), columns)
        {
            private static final long serialVersionUID = 9028608921944790716L;

            public boolean isCellEditable(int row, int col)
            {
                return false;
            }
        };


        sorterFavo = new TableSorter(tmodel);
        favoNodesList = new JTable(sorterFavo);
        sorterFavo.setTableHeader(favoNodesList.getTableHeader());
        favoNodesList.setBorder(new LineBorder(Color.black));
        favoNodesList.setRowHeight(25);

        favoNodesList.getColumnModel()
            .getColumn(2)
            .setResizable(false);
        favoNodesList.getColumnModel()
            .getColumn(1)
            .setResizable(false);
        favoNodesList.getColumnModel()
            .getColumn(0)
            .setResizable(false);

        scrollPaneFavo.setViewportView(favoNodesList);
        scrollPaneFavo.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        favoNodesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if (ALLOW_ROW_SELECTION)
        {
            TableListener2 sListener2 = new TableListener2();
            favoNodesList.getSelectionModel()
                .addListSelectionListener(sListener2);
        }

        // Favorites tab comes first only when there are favorites to show
        tabbedPane = new JTabbedPane(SwingConstants.TOP);
        if (tmodel.getRowCount() < 1)
        {

            tabbedPane.add(Localizer.getString("allnodes"), scrollPaneAll);

            tabbedPane.add(Localizer.getString("favorites"), scrollPaneFavo);

            // From here on the two indices are tab positions, so a tab index from getSelectedIndex
            // picks its list by comparing with them. Example: with an empty favorites file, tab 0
            // is all nodes and ALL_PANE becomes 0.
            ALL_PANE = 0;
            FAVO_PANE = 1;

        }
        else
        {

            tabbedPane.add(Localizer.getString("favorites"), scrollPaneFavo);

            tabbedPane.add(Localizer.getString("allnodes"), scrollPaneAll);

            FAVO_PANE = 0;
            ALL_PANE = 1;
        }
        // Switching tabs reloads the newly shown table with its full list, dropping any filter
        // left from typing in the fields.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e)
            {
                tabSelected();
            }
        });

        constraints.weighty = 1.0;
        constraints.gridheight = 8;
        constraints.gridy = 2;
        constraints.insets = new Insets(0, 0, 0, 0);
        cp.add(tabbedPane, constraints);
        // A GridLayout with one row ignores the column count and gives each of the three labels an
        // equal column, lining them up with the three text fields below.
        JPanel headerGridPanel = new JPanel(new GridLayout(1, 2));
        headerGridPanel.add(new JLabel(Localizer.getString("address") + " *",
            SwingConstants.CENTER));
        headerGridPanel.add(new JLabel(Localizer.getString("name"), SwingConstants.CENTER));
        headerGridPanel.add(new JLabel(Localizer.getString("comment"), SwingConstants.CENTER));


        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(10, 0, 0, 0);
        constraints.gridy = 10;
        constraints.gridheight = 1;
        cp.add(headerGridPanel, constraints);

        constraints.insets = new Insets(2, 0, 0, 0);
        JPanel textGridPanel = new JPanel(new GridLayout(1, 2));
        textGridPanel.add(addressField);
        textGridPanel.add(nameField);
        textGridPanel.add(commentField);

        constraints.weighty = 0.0;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(2, 0, 0, 0);
        constraints.gridy = 11;
        constraints.gridheight = 1;
        cp.add(textGridPanel, constraints);

        constraints.weightx = 0.0;
        btAdd.setText(Localizer.getString("add"));

        JPanel btPanel = new JPanel(new GridLayout(1, 1));
        btPanel.add(btAdd);

        constraints.gridx = 6;
        constraints.gridwidth = 1;
        constraints.gridy = 11;
        constraints.insets = new Insets(10, 15, 0, 10);
        cp.add(btPanel, constraints);


        btPanel = new JPanel(new GridLayout(1, 1));
        btRemove.setText(Localizer.getString("remove"));
        btPanel.add(btRemove);

        // Remove is anchored to the bottom right of the last tab row, just above the field
        // headings and beside the tables it acts on.
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.SOUTHEAST;
        constraints.gridx = 6;
        constraints.gridy = 9;
        constraints.insets = new Insets(10, 5, 0, 10);
        cp.add(btPanel, constraints);

        // An empty label with weight fills columns 0 to 4 of row 12, pushing Connect and Exit to
        // the right edge.
        JPanel footerGridPanel = new JPanel(new GridLayout(1, 1));
        footerGridPanel.add(new JLabel(""));

        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.insets = new Insets(10, 0, 0, 10);
        constraints.gridy = 12;
        constraints.gridwidth = 5;
        cp.add(footerGridPanel, constraints);

        btConnect.setText(Localizer.getString("connect"));

        constraints.weightx = 0.0;
        constraints.gridx = 5;
        constraints.gridy = 12;
        constraints.gridwidth = 1;
        // RELATIVE replaces the 1 set on the line above, making Connect the next-to-last cell of
        // row 12, before Exit.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        constraints.insets = new Insets(10, 0, 7, 0);

        cp.add(btConnect, constraints);

        btExit.setText(Localizer.getString("exit"));

        constraints.anchor = GridBagConstraints.LAST_LINE_END;
        constraints.weightx = 0.0;
        constraints.gridx = 6;
        constraints.gridy = 12;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(10, 15, 7, 10);
        cp.add(btExit, constraints);

        ericssonImage = Toolkit.getDefaultToolkit()
            .getImage(NEAddressDialog.class.getResource("ericsson_logo.gif"));
        ericssonIcon = new ImageIcon(ericssonImage);
        iconLabel = new JLabel("", ericssonIcon, SwingConstants.RIGHT);

        constraints.gridx = 6;
        constraints.gridy = 13;
        constraints.insets = new Insets(0, 0, 7, 5);
        cp.add(iconLabel, constraints);

        // Escape anywhere in the window clicks Exit, so it takes the same path as the button,
        // including the notify that releases getAddress.
        Action action = new AbstractAction()
        {
            private static final long serialVersionUID = 279140378021263106L;

            public void actionPerformed(ActionEvent e)
            {
                btExit.doClick();
            }
        };
        LaunchFrame.getRootPane()
            .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "myAction");
        LaunchFrame.getRootPane()
            .getActionMap()
            .put("myAction", action);

        // Enter anywhere in the window clicks whichever button is currently the root pane's
        // default; the focus listeners below move that default to the focused button, and nothing
        // happens if none has been set yet.
        Action actio = new AbstractAction()
        {
            private static final long serialVersionUID = -4854265056842215560L;

            public void actionPerformed(ActionEvent e)
            {
                JButton defaultButton = LaunchFrame.getRootPane()
                    .getDefaultButton();
                if (defaultButton != null)
                    defaultButton.doClick();
            }
        };
        LaunchFrame.getRootPane()
            .getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "myAction1");
        LaunchFrame.getRootPane()
            .getActionMap()
            .put("myAction1", actio);

        // Binding Enter to the action name none, which has no action, removes the table's own
        // Enter handling, so the key reaches the window-level binding above and clicks the default
        // button, normally Connect.
        allNodesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "none");

        favoNodesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                "none");


        // Focus on the address field, Connect or either table makes Connect the default button; a
        // table that has focus and a selected row also re-enables Connect.
        FocusListener focListener = new FocusAdapter() {
            public void focusGained(FocusEvent e)
            {
                LaunchFrame.getRootPane()
                    .setDefaultButton(btConnect);
                if ((allNodesList.isFocusOwner() &&
                    allNodesList.getSelectedRow() != -1) ||
                    (favoNodesList.isFocusOwner() &&
                        favoNodesList.getSelectedRow() != -1))
                    btConnect.setEnabled(true);
            }
        };

        addressField.addFocusListener(focListener);
        btConnect.addFocusListener(focListener);
        allNodesList.addFocusListener(focListener);
        favoNodesList.addFocusListener(focListener);

        // Focus on Exit, Add or Remove makes that button the default, so Enter activates the
        // button that has focus.
        btExit.addFocusListener(
            new FocusAdapter() {
                public void focusGained(FocusEvent e)
                {
                    LaunchFrame.getRootPane()
                        .setDefaultButton(btExit);
                }
            });

        btAdd.addFocusListener(
            new FocusAdapter() {
                public void focusGained(FocusEvent e)
                {
                    LaunchFrame.getRootPane()
                        .setDefaultButton(btAdd);
                }
            });

        btRemove.addFocusListener(
            new FocusAdapter() {
                public void focusGained(FocusEvent e)
                {
                    LaunchFrame.getRootPane()
                        .setDefaultButton(btRemove);
                }
            });

        Dimension mdim = Toolkit.getDefaultToolkit()
            .getScreenSize();
        Dimension mpref = LaunchFrame.getPreferredSize();
        this.setLocation(mdim.width / 2 - mpref.width / 2, mdim.height / 2
            - mpref.height / 2);

        // Window events of the shown frame come to this object, so closing it goes through
        // windowClosing.
        LaunchFrame.addWindowListener(this);

        LaunchFrame.pack();

        // A JFrame has no owner, so this centres the packed window on the screen.
        LaunchFrame.setLocationRelativeTo(LaunchFrame.getOwner());
        LaunchFrame.setVisible(true);

        // The popup is created after the frame is shown; PopupListener reads it from this object
        // each time a trigger arrives.
        popup = new JPopupMenu();
        cleanMenuItem = new JMenuItem(" Clear all input fields ");
        cleanMenuItem.addActionListener(this);
        popup.add(cleanMenuItem);

    }


    /**
     * Blocks the caller until addressNotSet is false, and if it has to wait, until a notify from
     * actionPerformed or windowClosing; then hides and disposes the frame and returns address,
     * which is null after Exit or closing. Called on the event dispatch thread it would block the
     * very handlers that release it.
     */
    public String getAddress()
    {
        try
        {
            synchronized (this)
            {
                // The while loop re-checks the flag after each wake-up, so a spurious wake-up does
                // not return early.
                while (addressNotSet)
                {
                    waits = true;
                    wait();
                    waits = false;
                }
            }
        }
        catch (java.lang.InterruptedException e)
        {
        }
        // An interrupt also ends the wait; the frame is still closed and whatever address holds,
        // possibly null, is returned.
        LaunchFrame.setVisible(false);
        LaunchFrame.dispose();
        return address;
    }

    /**
     * Refills the newly selected tab's table with its full list; called by the tab change
     * listener, and a no-op when no tab is selected.
     */
    public void tabSelected()
    {

        Hashtable visitedURLs = null;

        int tindex = tabbedPane.getSelectedIndex();
        if (tindex == -1)
        {
            return;
        }

        if (tindex == ALL_PANE)
        {
            visitedURLs = visitedURLsAll;
        }
        else
        {
            visitedURLs = visitedURLsFavo;
        }

        updateTableList(tindex, visitedURLs);


    }

    /**
     * Reads one list file into its hashtable and returns the rows as address, name, comment arrays
     * for a table model. tindex equal to ALL_PANE picks the visiteddb file and any other value but
     * FAULTY_PANE the favorites file. If the file cannot be opened or read, the IOException is
     * swallowed and null is returned.
     */
    private Object[][] getURLs(int tindex)
    {
        String[][] candidates = null;
        int pane = tindex;
        File fvisitedURLs = null;
        Hashtable visitedURLs = null;
        int i;
        String address, name, comment;
        try
        {
            if (pane == FAULTY_PANE)
            {
                return new String[0][];
            }
            if (pane == ALL_PANE)
            {
                fvisitedURLs = new File(pm.getString(
                    "se.elnolia.security.launcher.visiteddb", true));
                visitedURLs = visitedURLsAll;
            }
            else
            {
                fvisitedURLs = new File(pm.getString(
                    "se.elnolia.security.launcher.visitedfdb", true));
                visitedURLs = visitedURLsFavo;
            }

            FileReader rfvisitedDb = new FileReader(fvisitedURLs);

            BufferedReader readr = new BufferedReader(rfvisitedDb);

            int lc = 0;
            String line;

            // Each line has the form: address[ name[;comment]]
            while ((line = readr.readLine()) != null)
            {
                name = "";
                comment = "";
                int start;
                // Example: the line host1 core router;lab splits at the first space into address
                // host1 and the rest, then at the first semicolon of the rest into name core
                // router and comment lab. The line host1 alone gives an empty name and comment,
                // and host1 core gives name core with an empty comment.
                start = line.indexOf(" ");
                if (start == -1)
                {
                    address =  line;
                }
                else
                {
                    address = line.substring(0, start);
                    int semicolon = line.substring(start + 1).indexOf(';');
                    if (semicolon == -1)
                    {
                        name = line.substring(start + 1);
                    }
                    else
                    {
                        name = line.substring(start + 1, start + 1 + semicolon);
                        comment = line.substring(start + 1 + semicolon + 1);
                    }
                }

                TableElement fel = new TableElement(address, name, comment);

                // An address already in the table keeps its first entry, unless that entry's
                // address is empty, when the later line replaces it. lc counts only keys that were
                // new, so it equals the number of entries this read added.
                TableElement el = (TableElement) visitedURLs.get(address);
                if (el == null || el.getAddress()
                    .equals(""))
                {
                    if (el == null)
                    {
                        lc++;
                    }
                    visitedURLs.put(address, fel);
                }
            }

            readr.close();

            // Takes exactly lc keys from the hashtable's enumeration; that covers the whole table
            // because the table started empty, and the rows come in hashtable order, not file
            // order.
            candidates = new String[lc][];
            String key;
            Enumeration enu = visitedURLs.keys();
            for (i = 0; i < lc; i++)
            {
                key = (String) enu.nextElement();
                candidates[i] = new String[3];
                candidates[i][0] = key;
                candidates[i][1] = ((TableElement) visitedURLs.get(key)).getName();
                candidates[i][2] = ((TableElement) visitedURLs.get(key)).getComment();
            }
        }
        catch (IOException e)
        {
        }
        return candidates;
    }

    /**
     * Rewrites one list file from its hashtable: the old file is deleted, missing parent
     * directories are created, and one line is written per entry. Any exception, including a
     * failed directory creation, is printed and the method returns; the in-memory list is
     * unchanged either way.
     */
    private void putURLs(int tindex)
    {
        int pane = tindex;
        File fvisitedURLs = null;
        Hashtable visitedURLs = null;

        try
        {
            if (pane == FAULTY_PANE)
            {
                return;
            }
            if (pane == ALL_PANE)
            {
                fvisitedURLs = new File(pm.getString(
                    "se.elnolia.security.launcher.visiteddb", true));
                visitedURLs = visitedURLsAll;
            }
            else
            {
                fvisitedURLs = new File(pm.getString(
                    "se.elnolia.security.launcher.visitedfdb", true));
                visitedURLs = visitedURLsFavo;
            }

            if (fvisitedURLs.exists())
            {
                fvisitedURLs.delete();
            }

            File fdir = fvisitedURLs.getParentFile();

            // If the parent directory is missing and mkdirs fails, the IOException thrown here is
            // caught at the end of the method and printed.
            if (fdir != null && !fdir.exists() && !fdir.mkdirs())
            {
                throw new IOException("Could not create visiteddb parent directory: " +
                    fdir.getName());
            }
            else
            {
                fvisitedURLs.createNewFile();
            }
            FileWriter wfvisitedDb = new FileWriter(fvisitedURLs);
            BufferedWriter bfvisitedDb = new BufferedWriter(wfvisitedDb);
            String key = "";
            String name = "";
            String comment = "";
            String line = "";
            Enumeration enu = visitedURLs.keys();
            int len;
            while (enu.hasMoreElements())
            {
                key = (String) enu.nextElement();
                name = ((TableElement) visitedURLs.get(key)).getName();
                comment = ((TableElement) visitedURLs.get(key)).getComment();
                // Every line gets the space and the semicolon even for empty fields: address h1
                // with empty name and comment is written as h1 ; which getURLs reads back as an
                // empty name and comment. len is exactly the length of line, so the whole line is
                // written.
                line = key + " " + name + ";" + comment;
                len = key.length() + 1 + name.length() + 1 + comment.length();
                bfvisitedDb.write(line, 0, len);
                bfvisitedDb.newLine();
            }
            bfvisitedDb.flush();
            bfvisitedDb.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Handles all four buttons and the popup item. The selected tab picks the list to work on, and
     * nothing happens when no tab is selected. Remove, Add and the popup item return early; only
     * Connect with a non-empty address and Exit reach the notify at the end.
     */
    public void actionPerformed(ActionEvent e)
    {
        int tindex = -1;
        Hashtable visitedURLs = null;

        tindex = tabbedPane.getSelectedIndex();

        if (tindex == -1)
        {
            return;
        }

        if (tindex == ALL_PANE)
        {
            visitedURLs = visitedURLsAll;
        }
        else
        {
            visitedURLs = visitedURLsFavo;
        }
        if (e.getSource() == btConnect)
        {
            String orgA = addressField.getText();
            // The current tab's list is saved before the empty check, so Connect with an empty
            // address field still rewrites that file.
            putURLs(tindex);
            if (orgA == null || orgA.length() == 0)
            {
                return;
            }
            // The address is taken as typed; the caret listeners trim only to decide whether
            // Connect is enabled.
            address = orgA;
            addressNotSet = false;
        }
        else if (e.getSource() == btExit)
        {
            addressField.setText("");
            nameField.setText("");
            commentField.setText("");
            // Exit makes getAddress return null.
            address = null;
            addressNotSet = false;
        }
        else if (e.getSource() == btRemove)
        {
            // After the removal the fields are cleared and Add is left enabled while Remove waits
            // for a new selection.
            removeFromTableLists(tindex);
            addressField.setText("");
            nameField.setText("");
            commentField.setText("");

            btRemove.setEnabled(false);
            btAdd.setEnabled(true);
            return;
        }
        else if (e.getSource() == btAdd)
        {
            addToTableLists(tindex, visitedURLs);
            addressNotSet = false;
            return;
        }
        else if ((e.getSource() == cleanMenuItem))
        {
            addressField.setText("");
            nameField.setText("");
            commentField.setText("");
            return;
        }
        // Wakes the thread blocked in getAddress, if any; notify is called while holding this
        // object's monitor, as wait and notify require.
        synchronized (this)
        {
            if (waits)
            {
                notify();
            }
        }
    }

    /**
     * Adds or replaces the entry for the address field's text in the given list, refreshes that
     * tab's table and saves the file. An empty address field does nothing. The field address is
     * overwritten with the typed address as a side effect.
     */
    private void addToTableLists(int tindex, Hashtable visitedURLs)
    {
        int pane = tindex;
        Hashtable
            nodeslist = visitedURLs;

        String tempaddress = addressField.getText();
        String tempname = nameField.getText();
        String tempcomment = commentField.getText();

        if (tempaddress == null || tempaddress.length() == 0)
        {
            return;
        }

        address = tempaddress;

        // The scan only checks whether the key is listed. Example: typing h1 with name x when h1
        // is listed with name old replaces the entry, keeping one row for h1, now named x; a new
        // address gets empty name and comment normalized to empty strings.
        boolean duplicate = false;
        Iterator it = nodeslist.entrySet()
            .iterator();

        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getKey()
                .equals(tempaddress))
            {
                duplicate = true;
                TableElement ttel = new TableElement(tempaddress, tempname, tempcomment);
                nodeslist.put(tempaddress, ttel);
                break;
            }
        }

        if (!duplicate)
        {
            TableElement el;
            if (tempcomment == null || tempcomment.length() == 0)
            {
                tempcomment = "";
            }
            if (tempname == null || tempname.length() == 0)
            {
                tempname = "";
            }
            el = new TableElement(tempaddress, tempname, tempcomment);
            nodeslist.put(tempaddress, el);
        }
        // The table now shows the full list, so any filter from typing is dropped.
        updateTableList(pane, nodeslist);

        addressField.requestFocus();

        // A node added to the favorites is also added to the list of all nodes
        if (pane == FAVO_PANE)
        {
            // The favorites file is saved here, and the recursive call for ALL_PANE ends in the
            // else branch that saves the other file. Example: adding h1 in the favorites tab
            // rewrites both files and refreshes both tables.
            putURLs(FAVO_PANE);

            nodeslist = visitedURLsAll;
            addToTableLists(ALL_PANE, nodeslist);
        }
        else
        {
            putURLs(ALL_PANE);
        }
    }


    /**
     * Removes the selected rows' addresses from the list shown in the given tab, then saves and
     * refreshes it. Removing from the all-nodes tab also removes the same addresses from the
     * favorites; removing from the favorites leaves the list of all nodes alone.
     */
    private void removeFromTableLists(int tindex)
    {
        if (tindex == ALL_PANE)
        {
            JTable ltable = allNodesList;
            // Rows are read before any refresh, and getValueAt on the table reads the address
            // column through its model at the row index the user selected.
            int rows[] = ltable.getSelectedRows();
            String[] keep = new String[rows.length];
            String addr;
            int i;
            for (i = 0; i < rows.length; i++)
            {
                addr = (String) ltable.getValueAt(rows[i], 0);
                // keep holds the addresses because updateTableList below replaces every row, after
                // which the old row indices no longer point at them.
                keep[i] = addr;
                visitedURLsAll.remove(addr);
            }
            putURLs(ALL_PANE);

            updateTableList(ALL_PANE, visitedURLsAll);

            // Nodes removed from the list of all nodes are removed from the favorites too
            for (i = 0; i < rows.length; i++)
            {
                addr = keep[i];
                visitedURLsFavo.remove(addr);
            }
            putURLs(FAVO_PANE);
            updateTableList(FAVO_PANE, visitedURLsFavo);
        }
        else
        {
            JTable ltable = favoNodesList;
            int rows[] = ltable.getSelectedRows();
            String addr;
            for (int i = 0; i < rows.length; i++)
            {
                addr = (String) ltable.getValueAt(rows[i], 0);
                visitedURLsFavo.remove(addr);
            }
            putURLs(FAVO_PANE);
            updateTableList(FAVO_PANE, visitedURLsFavo);
        }
    }

    /**
     * Replaces all rows of the given tab's model with one row per entry of visitedURLs, in
     * hashtable iteration order. Passing a filtered copy, as lookup does, shows a subset without
     * touching the stored list.
     */
    private void updateTableList(int tindex, Hashtable visitedURLs)
    {
        int pane = tindex;
        Hashtable
            nodeslist = visitedURLs;
        TableSorter lsorter = null;

        if (pane == FAULTY_PANE)
        {
            return;
        }
        if (pane == ALL_PANE)
        {
            lsorter = sorterAll;
        }
        else
        {
            lsorter = sorterFavo;
        }
        // The cast relies on each sorter wrapping a DefaultTableModel, as the constructor sets up.
        DefaultTableModel tmodel = (DefaultTableModel) lsorter.getTableModel();
        tmodel.setRowCount(0);
        String[] rowdata = new String[3];
        String key;
        TableElement rel;
        for (Iterator i = nodeslist.keySet()
            .iterator(); i.hasNext(); )
        {
            key = (String) i.next();
            rel = (TableElement) nodeslist.get(key);
            rowdata[0] = key;
            rowdata[1] = rel.getName();
            rowdata[2] = rel.getComment();
            tmodel.addRow(rowdata);
        }
    }

    /**
     * Filters one list by the text of one field and shows only the matches in that tab's table;
     * the stored list is not changed. Matching ignores case, and an empty search string keeps
     * every row, so clearing a field shows the full list again. An empty list returns without
     * touching the table.
     */
    private void lookup(final int tindex,
        final String type,
        final String content,
        final Hashtable visitedURLs)
    {
        int pane = tindex;
        String searchfor = content;
        String fieldType = type;

        Hashtable
            nodeslist = visitedURLs;

        Hashtable tempHash = new Hashtable(100);
        Set keys;

        try
        {
            keys = nodeslist.keySet();
            if (keys.isEmpty())
            {
                return;
            }
            String[] rowdata = new String[3];
            TableElement rel;
            String key;
            for (Iterator i = keys.iterator(); i.hasNext(); )
            {
                key = (String) i.next();
                rel = (TableElement) nodeslist.get(key);
                rowdata[0] = key;
                rowdata[1] = rel.getName();
                rowdata[2] = rel.getComment();

                // Addresses match by prefix, names and comments by substring
                if (fieldType.equals("addressField"))
                {
                    if (rowdata[0].toLowerCase()
                        .startsWith(searchfor.toLowerCase()))
                    {
                        tempHash.put(key, nodeslist.get(key));
                    }
                }
                else if (fieldType.equals("nameField"))
                {
                    if (rowdata[1].toLowerCase()
                        .indexOf(searchfor.toLowerCase()) != -1)
                    {
                        tempHash.put(key, nodeslist.get(key));
                    }
                }
                else
                {
                    if (rowdata[2].toLowerCase()
                        .indexOf(searchfor.toLowerCase()) != -1)
                    {
                        tempHash.put(key, nodeslist.get(key));
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        // Any exception during the scan is swallowed, and the rows matched before it are still
        // shown.
        updateTableList(pane, tempHash);
    }

    /**
     * One row of a list: the address it is keyed by plus its name and comment, all fixed at
     * construction.
     */
    class TableElement
    {

        private String elementAddress;

        private String elementName;

        private String elementComment;

        public TableElement(String address, String name, String comment)
        {
            elementAddress = address;
            elementName = name;
            elementComment = comment;
        }

        public String getAddress()
        {
            return elementAddress;
        }

        public String getName()
        {
            return elementName;
        }

        public String getComment()
        {
            return elementComment;
        }
    }

    /**
     * Runs on every caret change of the comment field. Enables Connect and Add only when the
     * trimmed address field is non-blank, then, unless a table listener is filling the fields,
     * clears the current table's selection and filters it on the trimmed comment text.
     */
    class CommentFieldListener implements CaretListener {

        public void caretUpdate(CaretEvent e)
        {
            // Read once per event; any index other than ALL_PANE, including -1, is treated as the
            // favorites tab.
            final int tindex = tabbedPane.getSelectedIndex();
            Hashtable visitedURLs = null;
            String caddress = null;
            caddress = addressField.getText()
                .trim();

            // The buttons are set before the ownership check, so they follow the address field
            // even while a selected row is being copied in.
            btConnect.setEnabled(true);
            btAdd.setEnabled(true);

            if (addressField == null || caddress.equals(""))
            {
                btConnect.setEnabled(false);
                btAdd.setEnabled(false);
            }

            final String lookupStr;

            if (tindex == ALL_PANE)
            {
                visitedURLs = visitedURLsAll;
                // Returning here keeps the row the user just selected from being cleared and
                // filtered away by the text copied in from it.
                if (tableListOwnsAddressfieldAll)
                {
                    return;
                }
                allNodesList.clearSelection();
            }
            else
            {
                visitedURLs = visitedURLsFavo;
                if (tableListOwnsAddressfieldFavo)
                {
                    return;
                }
                favoNodesList.clearSelection();
            }
            final Hashtable table = visitedURLs;

            lookupStr = commentField.getText()
                .trim();


            // run is called directly, so the filter runs synchronously on the thread delivering
            // the caret event.
            class SearchRunner implements Runnable {

                @Override
                public void run()
                {
                    lookup(tindex, "commentField", lookupStr, table);
                }
            };
            SearchRunner lookup = new SearchRunner();

            lookup.run();

        }

    }

    /**
     * Same steps as CommentFieldListener, but the filter uses the trimmed name field text with
     * substring matching.
     */
    class NameFieldListener implements CaretListener {

        public void caretUpdate(CaretEvent e)
        {
            final int tindex = tabbedPane.getSelectedIndex();
            Hashtable visitedURLs = null;
            String caddress = null;
            caddress = addressField.getText()
                .trim();

            btConnect.setEnabled(true);
            btAdd.setEnabled(true);

            if (addressField == null || caddress.equals(""))
            {
                btConnect.setEnabled(false);
                btAdd.setEnabled(false);
            }

            final String lookupStr;

            if (tindex == ALL_PANE)
            {
                visitedURLs = visitedURLsAll;
                if (tableListOwnsAddressfieldAll)
                {
                    return;
                }
                allNodesList.clearSelection();
            }
            else
            {
                visitedURLs = visitedURLsFavo;
                if (tableListOwnsAddressfieldFavo)
                {
                    return;
                }
                favoNodesList.clearSelection();
            }
            final Hashtable table = visitedURLs;

            lookupStr = nameField.getText()
                .trim();


            class SearchRunner implements Runnable {

                @Override
                public void run()
                {
                    lookup(tindex, "nameField", lookupStr, table);
                }
            };
            SearchRunner lookup = new SearchRunner();

            lookup.run();

        }

    }

    /**
     * Same steps as CommentFieldListener, but the filter uses the trimmed address field text with
     * prefix matching.
     */
    class AddressFieldListener implements CaretListener {

        public void caretUpdate(CaretEvent e)
        {
            final int tindex = tabbedPane.getSelectedIndex();

            Hashtable visitedURLs = null;
            String caddress = null;
            caddress = addressField.getText()
                .trim();

            btConnect.setEnabled(true);
            btAdd.setEnabled(true);

            if (addressField == null || caddress.equals(""))
            {
                btConnect.setEnabled(false);
                btAdd.setEnabled(false);
            }
            final String lookupStr;

            if (tindex == ALL_PANE)
            {
                visitedURLs = visitedURLsAll;
                if (tableListOwnsAddressfieldAll)
                {
                    return;
                }
                allNodesList.clearSelection();
            }
            else
            {
                visitedURLs = visitedURLsFavo;
                if (tableListOwnsAddressfieldFavo)
                {
                    return;
                }
                favoNodesList.clearSelection();
            }
            final Hashtable table = visitedURLs;

            lookupStr = addressField.getText()
                .trim();


            class SearchRunner implements Runnable {

                @Override
                public void run()
                {
                    lookup(tindex, "addressField", lookupStr, table);
                }
            };
            SearchRunner search = new SearchRunner();

            search.run();
        }
    }

    /**
     * Reacts to selection changes in the favorites table, ignoring events whose selected rows
     * equal the last ones seen. One selected row is copied into the three fields with
     * tableListOwnsAddressfieldFavo set, several clear the fields, and none with an empty address
     * field disables Connect and Remove.
     */
    class TableListener2 implements ListSelectionListener {

        /**
         * Last selection seen; comparing against it skips repeated events for an unchanged
         * selection.
         */
        int[] prevSelectedIndices = new int[0];

        void resetSelection()
        {
            prevSelectedIndices = new int[0];
        }


        public void valueChanged(ListSelectionEvent e)
        {
            int[] newSelectedIndices;
            boolean array_changed = false;

            newSelectedIndices = favoNodesList.getSelectedRows();
            // Lengths are compared first, then element by element: [2] followed by [2] is no
            // change, [2] followed by [3] is a change.
            if (prevSelectedIndices.length != newSelectedIndices.length)
            {
                array_changed = true;
            }
            else
            {
                for (int i = 0; i < prevSelectedIndices.length; i++)
                {
                    if (prevSelectedIndices[i] != newSelectedIndices[i])
                    {
                        array_changed = true;
                        break;
                    }
                }
            }
            if (array_changed)
            {
                prevSelectedIndices = newSelectedIndices;

                // With no selection but text still in the address field nothing changes, so
                // Connect stays usable for the typed address.
                if (newSelectedIndices.length == 0 && addressField.getText()
                    .length() < 1)
                {
                    btConnect.setEnabled(false);
                    btRemove.setEnabled(false);
                }
                else if (newSelectedIndices.length == 1)
                {
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(true);
                    btAdd.setEnabled(false);

                    int row = favoNodesList.getSelectedRow();
                    // The copied values also land in the fields address, name and comment of the
                    // enclosing object.
                    address = (String) favoNodesList.getValueAt(row, 0);
                    name = (String) favoNodesList.getValueAt(row, 1);
                    comment = (String) favoNodesList.getValueAt(row, 2);

                    // The flag is set only around the setText calls, so the caret listeners skip
                    // filtering for exactly these updates.
                    tableListOwnsAddressfieldFavo = true;
                    addressField.setText(address);
                    nameField.setText(name);
                    commentField.setText(comment);
                    tableListOwnsAddressfieldFavo = false;

                }
                else if (newSelectedIndices.length > 1)
                {

                    btRemove.setEnabled(true);
                    btConnect.setEnabled(false);
                    btAdd.setEnabled(false);
                    tableListOwnsAddressfieldFavo = true;
                    addressField.setText("");
                    nameField.setText("");
                    commentField.setText("");
                    tableListOwnsAddressfieldFavo = false;
                }
            }
        }
    }

    /**
     * Same as TableListener2 for the table of all nodes, guarded by tableListOwnsAddressfieldAll.
     */
    class TableListener1 implements ListSelectionListener {

        int[] prevSelectedIndices = new int[0];

        void resetSelection()
        {
            prevSelectedIndices = new int[0];
        }

        public void valueChanged(ListSelectionEvent e)
        {
            int[] newSelectedIndices;
            boolean array_changed = false;

            newSelectedIndices = allNodesList.getSelectedRows();
            if (prevSelectedIndices.length != newSelectedIndices.length)
            {
                array_changed = true;
            }
            else
            {
                for (int i = 0; i < prevSelectedIndices.length; i++)
                {
                    if (prevSelectedIndices[i] != newSelectedIndices[i])
                    {
                        array_changed = true;
                        break;
                    }
                }
            }
            if (array_changed)
            {
                prevSelectedIndices = newSelectedIndices;

                if (newSelectedIndices.length == 0 && addressField.getText()
                    .length() < 1)
                {
                    btConnect.setEnabled(false);
                    btRemove.setEnabled(false);
                }
                else if (newSelectedIndices.length == 1)
                {
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(true);
                    btAdd.setEnabled(false);

                    int row = allNodesList.getSelectedRow();
                    address = (String) allNodesList.getValueAt(row, 0);
                    name = (String) allNodesList.getValueAt(row, 1);
                    comment = (String) allNodesList.getValueAt(row, 2);

                    tableListOwnsAddressfieldAll = true;
                    addressField.setText(address);
                    nameField.setText(name);
                    commentField.setText(comment);

                    tableListOwnsAddressfieldAll = false;

                }
                else if (newSelectedIndices.length > 1)
                {
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(false);
                    btAdd.setEnabled(false);
                    tableListOwnsAddressfieldAll = true;
                    addressField.setText("");
                    nameField.setText("");
                    commentField.setText("");
                    tableListOwnsAddressfieldAll = false;
                }

            }
        }
    }

    /**
     * The other window events need no handling and have empty bodies to complete WindowListener.
     */
    public void windowActivated(WindowEvent e)
    {
    }

    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * Treats closing like Exit, so getAddress returns null. JFrame runs its listeners before
     * applying the exit-on-close operation, so this runs first.
     */
    public void windowClosing(WindowEvent e)
    {
        address = null;
        addressNotSet = false;
        synchronized (this)
        {
            if (waits)
            {
                notify();
            }
        }
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * Shows the dialog's popup at the mouse position. Both press and release are checked because
     * platforms differ on which of them is the popup trigger.
     */
    static class PopupListener extends MouseAdapter {

        private final NEAddressDialog dialog;

        PopupListener(NEAddressDialog dialog)
        {
            this.dialog = dialog;
        }

        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                dialog.popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
