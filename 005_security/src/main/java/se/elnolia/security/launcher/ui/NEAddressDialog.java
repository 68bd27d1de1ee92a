/*
 * Shows a launcher window where the user picks or types a node address, and hands that address to
 * a caller blocked in getAddress. Two address lists, all visited nodes and favorites, are kept in
 * Hashtables, mirrored into two sortable tables and saved to two text files. The class extends
 * JFrame but builds and shows a separate JFrame held in LaunchFrame, and acts itself as the button
 * and window listener. Button handlers on the event thread set address and addressNotSet, then
 * notify the monitor the caller waits on. Typing in the three fields filters the current tab by
 * prefix, while selecting a row fills the fields, with ownership flags stopping that fill from
 * re-filtering. In EM mode a background thread reads the node's EM application list, shows it as
 * radio buttons, records node type and availability in the rows, and lets callers ask for the
 * chosen application's config and icon paths.
 */
package se.elnolia.security.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.LineBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import se.elnolia.security.launcher.download.FileNotFoundException;
import se.elnolia.security.launcher.util.EmasUtilities;
import se.elnolia.security.launcher.util.Localizer;
import se.elnolia.security.launcher.util.PropertyManager;
import se.elnolia.security.starter.investigator.EmApplicationInfo;
import se.elnolia.security.starter.investigator.EmApplicationInfoFactory;
import se.elnolia.security.starter.investigator.NodeType;
import se.elnolia.security.starter.investigator.NodeTypeInvestigator;
import se.elnolia.security.starter.investigator.resource.ResourceInfo;
import se.elnolia.security.starter.investigator.resource.ResourceInfoFactory;
import se.elnolia.security.utils.EmLogger;

public class NEAddressDialog extends JFrame implements ActionListener, WindowListener {

	private static final EmLogger LOG = EmLogger.STARTER;
	private static final long serialVersionUID = -4618786069555287546L;	
        private static final String HTTP = "http";
        private static final String PROTOCOL_ADDRESS_DIVIDER = "://";

        /**
         * Tab indices of the two lists. The constructor swaps them so whichever tab is added first
         * gets index 0, so every tab lookup must read these fields after construction rather than
         * assume 0 and 1.
         */
        private int FAVO_PANE = 0;
        private int ALL_PANE = 1;
        /**
         * Matches the -1 that JTabbedPane.getSelectedIndex returns when no tab is selected; every
         * tab switch in this class returns early or skips work for it.
         */
        private final int FAULTY_PANE = -1;
        /**
         * Text written into the state column by the availability probes and by the EM application
         * search, for the row whose address was checked.
         */
        private final String availableState = "Available";
        private final String notAvailableState = "Not available";

        // Whether to add to table lists and display node type column in the table.
	private boolean includeNodeType = false;

        /**
         * Set from a selected row, by Add and by Connect; after Connect it is the value getAddress
         * returns, and Exit or window closing set it to null.
         */
        private String address = null;
        private String name = null;
        private String comment = null;
        
	private JFrame LaunchFrame;
	private Container LaunchContentPane;
	/**
	 * Keyed by address, with each value's own address equal to its key. These maps, not the table
	 * models, hold the lists: tables are rebuilt from them and they are written back to the list
	 * files.
	 */
	private Hashtable<String, TableElement> visitedURLsAll;
	private Hashtable<String, TableElement> visitedURLsFavo;
	private JTabbedPane tabbedPane;
	private JScrollPane scrollPaneAll;
	private JScrollPane scrollPaneFavo;
	private JTable allNodesList; // all nodes
	private JTable favoNodesList; // favorite nodes
	private JButton btRemove;
	private JButton btAdd;
	private JButton btConnect;
	private JButton btExit;
	private JTextField addressField;
	private JTextField nameField;
	private JTextField commentField;

	private static final boolean ALLOW_ROW_SELECTION = true;
	private TableSorter sorterAll;
	private TableSorter sorterFavo;

	// When the 'waits' variable is set to TRUE
	// then an inputfield on the panel waits for input
	private boolean waits = false;
	/**
	 * Read by getAddress under this object's monitor, together with waits. Connect, Exit, Add and
	 * window closing clear it, and it is never set back to true.
	 */
	private boolean addressNotSet = true;

        private transient AddressFieldListener addrcaretListener = new AddressFieldListener();
        private transient AddressFieldFocusListener addrFocusListener = new AddressFieldFocusListener();
        private transient NameFieldListener namecaretListener = new NameFieldListener();
        private transient CommentFieldListener cmmtcaretListener = new CommentFieldListener();

	/**
	 * Kept in fields so updateTableCellWithNodeTypeAndState can detach and reattach the same
	 * instances around a row refresh.
	 */
	private transient TableListenerForAllNEs tableListenerForAllNEs = new TableListenerForAllNEs();
	private transient TableListenerForFavorites tableListenerForFavorites = new TableListenerForFavorites();

	/**
	 * Raised by a table selection listener while it writes the selected row into the text fields,
	 * so the caret listeners return before clearing the selection and re-filtering the table.
	 */
	private boolean tableListOwnsAddressfieldAll = false;
	private boolean tableListOwnsAddressfieldFavo = false;

        private transient PropertyManager pm;

        private Image ericssonImage = null;
	private ImageIcon ericssonIcon = null;
	private JLabel iconLabel = null;

	private JPopupMenu popup = null;
	private JMenuItem cleanMenuItem = null;

	private JPanel availableEmAppsPanel = null;

	/**
	 * Fixed in the constructor. When true, it adds the state column, the EM application panel, the
	 * state updater and the node type investigator.
	 */
	private boolean showAllFoundEmApplications = false;
	/**
	 * Apps found for the address now in the field, or null while a search is pending. The Connect
	 * focus handler enables Connect only when this is non-null; volatile so callers of the path
	 * getters on other threads see the latest list.
	 */
	private volatile ArrayList<EmApplicationInfo> currentEmAppInfos;
	/**
	 * Resource entries parsed from the same file as currentEmAppInfos; used to find the jar that
	 * holds each app's icon.
	 */
	private ArrayList<ResourceInfo> currentResourceInfos;
        private NodeTypeInvestigator nodeTypeInvestigator;
	// Signals that an action requiring all agents to terminate (stopped) have been initiated, e.g.,
	// the window is closing. No results from the agents will be incorporated when this flag is true.
	private volatile boolean stopAllThreads = false;

        // This is the (only) thread which will check if NEs are available or
        // not.
        private StateUpdater stateUpdater;

    /**
     * Constructs NEAddressDialog with given icon file.
     *
     * @param theIcon the icon file
     */
    public NEAddressDialog(String theIcon) {
        // Opens the window without EM application lookups or the state column.
        this(theIcon, false);
    }

    /**
     * Builds and shows the window. Both tables are filled from the files before the tabs are
     * added, because the favorites row count decides which tab comes first and thus which index
     * ALL_PANE and FAVO_PANE hold.
     */
    public NEAddressDialog(String theIcon, boolean checkAllEmApplications) {
        // Needed before getURLs runs, since it supplies the two list file paths.
        this.pm = PropertyManager.getInstance(this.getClass().getClassLoader());

        visitedURLsAll = new Hashtable<String, TableElement>(203);
        visitedURLsFavo = new Hashtable<String, TableElement>(203);

        showAllFoundEmApplications = checkAllEmApplications;
        try {
            // Any of the four failures keeps the default look and feel and is only logged.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (InstantiationException e1) {
            // Ignore the exception and use default look and feel.
            LOG.fine("InstantiationException during setLookAndFeel: " + e1.getMessage());
        } catch (ClassNotFoundException e1) {
            // Ignore the exception and use default look and feel.
            LOG.fine("ClassNotFoundException during setLookAndFeel: " + e1.getMessage());
        } catch (UnsupportedLookAndFeelException e1) {
            // Ignore the exception and use default look and feel.
            LOG.fine("UnsupportedLookAndFeelException during setLookAndFeel: " + e1.getMessage());
        } catch (IllegalAccessException e1) {
            // Ignore the exception and use default look and feel.
            LOG.fine("IllegalAccessException during setLookAndFeel: " + e1.getMessage());
        }

        LaunchFrame = new JFrame();
        scrollPaneAll = new JScrollPane();
        scrollPaneFavo = new JScrollPane();
        btRemove = new JButton();
        btAdd = new JButton();
        addressField = new JTextField();
        addressField.setName("addressField");
        nameField = new JTextField();
        nameField.setName("nameField");
        commentField = new JTextField();
        commentField.setName("commentField");
        btConnect = new JButton();
        btExit = new JButton();

        btAdd.addActionListener(this);
        btRemove.addActionListener(this);
        btExit.addActionListener(this);
        btConnect.addActionListener(this);

        // Each mnemonic is the first character of a localized string, so those strings must be
        // non-empty or charAt throws.
        btConnect.setMnemonic(Localizer.getString("connect_mnemonic").charAt(0));
        btAdd.setMnemonic(Localizer.getString("add_mnemonic").charAt(0));
        btRemove.setMnemonic(Localizer.getString("remove_mnemonic").charAt(0));
        btExit.setMnemonic(Localizer.getString("exit_mnemonic").charAt(0));

        btConnect.setToolTipText(Localizer.getString("connect_tooltip"));
        btAdd.setToolTipText(Localizer.getString("add_tooltip"));
        btRemove.setToolTipText(Localizer.getString("remove_tooltip"));
        btExit.setToolTipText(Localizer.getString("exit_tooltip"));

        // Caret listeners filter the current table while typing; the focus listener checks the
        // address when the field is left.
        addressField.addCaretListener(addrcaretListener);
        addressField.addFocusListener(addrFocusListener);
        nameField.addCaretListener(namecaretListener);
        commentField.addCaretListener(cmmtcaretListener);

        // One listener instance serves all three fields and shows the Clear popup.
        MouseListener popupListener = new PopupListener();
        addressField.addMouseListener(popupListener);
        nameField.addMouseListener(popupListener);
        commentField.addMouseListener(popupListener);

	addressField.setToolTipText(Localizer.getString("address_tooltip"));
	nameField.setToolTipText(Localizer.getString("name_tooltip"));
	commentField.setToolTipText(Localizer.getString("comment_tooltip"));

        // All three action buttons start disabled; the selection, caret and focus listeners enable
        // them once a row is chosen or text is typed.
        btConnect.setEnabled(false);
        btAdd.setEnabled(false);
        btRemove.setEnabled(false);

        // Closing the window ends the JVM; windowClosing, registered below, runs first and
        // releases a caller blocked in getAddress.
        LaunchFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        LaunchFrame.setName("Launcher");
        LaunchFrame.setIconImage((new ImageIcon(theIcon)).getImage());
        LaunchFrame.setTitle(Localizer.getString("neaddress"));
        LaunchContentPane = LaunchFrame.getContentPane();
        LaunchContentPane.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 6;
        gbc.gridheight = 1;
        gbc.insets = new Insets(10, 0, 10, 0);
        // Instruction label in row 1, spanning the six columns the tables use.
        LaunchContentPane.add(new JLabel(Localizer.getString("supply_ne")), gbc);

	// Column set depends on showAllFoundEmApplications and includeNodeType; every row builder in
	// this class must produce the same order.
	String[] columnNames = getColumnNames();

	// Seeded from the all-nodes file while ALL_PANE still holds its initial 1; getURLs also fills
	// visitedURLsAll. Cells are read-only, so entries change only through the text fields and Add.
	DefaultTableModel dataModelAll = new DefaultTableModel(getURLs(ALL_PANE), columnNames) {
            private static final long serialVersionUID = 9028608921944790715L;
            @Override
            public boolean isCellEditable(int row, int column) {
	    	return false;
	    }
        };
	
	// The table shows the sorter, not the model; code that changes rows reaches the
	// DefaultTableModel through sorter.getTableModel().
	sorterAll = new TableSorter(dataModelAll);
        allNodesList = new JTable(sorterAll);
        sorterAll.setTableHeader(allNodesList.getTableHeader());
        allNodesList.setBorder(new LineBorder(Color.black));
        allNodesList.setRowHeight(25);
        // Indices follow getColumnNames: 0 address, 1 name, 2 comment, then type at 3 and state at
        // 4 with includeNodeType, or state at 3 without it. Widths are set only when those extra
        // columns exist.
        if (showAllFoundEmApplications) {
            if (includeNodeType) {
        	allNodesList.getColumnModel().getColumn(2).setPreferredWidth(50); // comment
        	allNodesList.getColumnModel().getColumn(4).setPreferredWidth(30); // state
        	allNodesList.getColumnModel().getColumn(3).setPreferredWidth(8); // type
            } else {
                allNodesList.getColumnModel().getColumn(2).setPreferredWidth(50); // comment
                allNodesList.getColumnModel().getColumn(3).setPreferredWidth(30); // state
            }
            allNodesList.getColumnModel().getColumn(0).setPreferredWidth(120); // Address
        }
        allNodesList.getColumnModel().getColumn(2).setResizable(true); // comment
        allNodesList.getColumnModel().getColumn(1).setResizable(true); // name
        allNodesList.getColumnModel().getColumn(0).setResizable(true); // address

        // The table should have a vertical scroll bar available as needed.
        scrollPaneAll.setViewportView(allNodesList);
        scrollPaneAll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

	// Single selection; the listeners still handle the case of several selected rows.
	allNodesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	ListSelectionModel rowSM1 = allNodesList.getSelectionModel();
	rowSM1.addListSelectionListener(tableListenerForAllNEs);

	// Seeded from the favorites file and fills visitedURLsFavo the same way as the All list.
	DefaultTableModel tableModelForFavorites = new DefaultTableModel(getURLs(FAVO_PANE), columnNames){
            private static final long serialVersionUID = 9028608921944790716L;
            @Override
            public boolean isCellEditable(int row, int column) {
            	return false;
            }
        };

	sorterFavo = new TableSorter(tableModelForFavorites);
        favoNodesList = new JTable(sorterFavo);
        sorterFavo.setTableHeader(favoNodesList.getTableHeader());
        favoNodesList.setBorder(new LineBorder(Color.black));
        favoNodesList.setRowHeight(25);
        if (showAllFoundEmApplications) {
            if (includeNodeType) {
        	favoNodesList.getColumnModel().getColumn(0).setPreferredWidth(120); // Address
        	favoNodesList.getColumnModel().getColumn(2).setPreferredWidth(50); // comment
        	favoNodesList.getColumnModel().getColumn(4).setPreferredWidth(30); // state
        	favoNodesList.getColumnModel().getColumn(3).setPreferredWidth(8); // type
            } else {
                favoNodesList.getColumnModel().getColumn(0).setPreferredWidth(120); // Address
                favoNodesList.getColumnModel().getColumn(2).setPreferredWidth(50); // comment
                favoNodesList.getColumnModel().getColumn(3).setPreferredWidth(30); // state
            }
        }
        favoNodesList.getColumnModel().getColumn(2).setResizable(true); // comment
        favoNodesList.getColumnModel().getColumn(1).setResizable(true); // name
        favoNodesList.getColumnModel().getColumn(0).setResizable(true); // address
        // The table should have a vertical scroll bar available as needed.
        scrollPaneFavo.setViewportView(favoNodesList);
        scrollPaneFavo.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

	favoNodesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	ListSelectionModel rowSM2 = favoNodesList.getSelectionModel();
	rowSM2.addListSelectionListener(tableListenerForFavorites);

	tabbedPane = new 	JTabbedPane(JTabbedPane.TOP);
	// The first tab added becomes the selected one. With no favorites the All tab goes first; for
	// example an empty favorites file gives ALL_PANE 0 and FAVO_PANE 1.
	if (tableModelForFavorites.getRowCount() < 1) {
	// Favorites empty --> make All Nodes tab selected
	    tabbedPane.add(Localizer.getString("allnodes"), scrollPaneAll);
	    tabbedPane.add(Localizer.getString("favorites"), scrollPaneFavo);
	    ALL_PANE = 0;
	    FAVO_PANE = 1;
	} else {
	// some favorites exist --> make Favorites tab selected
	    tabbedPane.add(Localizer.getString("favorites"), scrollPaneFavo);
	    tabbedPane.add(Localizer.getString("allnodes"), scrollPaneAll);
	    FAVO_PANE = 0;
	    ALL_PANE = 1;
	}
	// Register a change-listener (they are now tabs)
	tabbedPane.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent ev) {
		// Switching tab rebuilds that tab's table from its whole map, dropping any filter left
		// from typing, and clears the EM application panel.
		tabSelected();
	    }
	});

        // The tabs take grid rows 2 to 9 and absorb all extra vertical space.
        gbc.ipadx = 150;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridheight = 8;
        gbc.gridy = 2;
        gbc.insets = new Insets(0, 0, 0, 0);
        LaunchContentPane.add(tabbedPane, gbc);

        // text label panel
        JPanel panel = new JPanel(new GridLayout(1, 2));
        // With rows fixed at 1, GridLayout places all three labels in one row, matching the three
        // fields below.
        panel.add(new JLabel(Localizer.getString("address") + " *", JLabel.CENTER));
        panel.add(new JLabel(Localizer.getString("name"), JLabel.CENTER));
        panel.add(new JLabel(Localizer.getString("comment"), JLabel.CENTER));

        gbc.ipadx = 0;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(10, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 10;
        gbc.gridheight = 1;
        LaunchContentPane.add(panel, gbc);

        // text field panel
        JPanel tfPanel = new JPanel(new GridLayout(1, 2));
        // Field order matches the label order above and the column order of the tables.
        tfPanel.add(addressField);
        tfPanel.add(nameField);
        tfPanel.add(commentField);
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(2, 0, 0, 0);
        gbc.gridx = 0;
        gbc.gridy = 11;
        gbc.gridheight = 1;
        LaunchContentPane.add(tfPanel, gbc);

        // buttons panel
        addButtons(gbc);

        // The EM application panel sits in column 6 beside the tabs, at the tabs' top row.
        if (showAllFoundEmApplications) {
            availableEmAppsPanel = new JPanel(new GridLayout(1, 1));
            gbc.weightx = 0.0;
            gbc.gridx = 6;
            gbc.gridy = 2;
            gbc.insets = new Insets(10, 10, 0, 10);
            gbc.gridwidth = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.LINE_END;
            LaunchContentPane.add(availableEmAppsPanel, gbc);
        }

        // Escape behaves as a click on Exit, including the wake-up of getAddress.
        LaunchFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "escapeAction");
        LaunchFrame.getRootPane().getActionMap().put("escapeAction", new AbstractAction() {
            private static final long serialVersionUID = 279140378021263106L;
            public void actionPerformed(ActionEvent ae) {
                btExit.doClick();
            }
        });
        // F4 asks the state updater to stop after the node it is probing.
        LaunchFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F4"), "stopStateUpdater");
        LaunchFrame.getRootPane().getActionMap().put("stopStateUpdater", new AbstractAction() {
            private static final long serialVersionUID = -5403063620230312779L;
            public void actionPerformed(ActionEvent ae) {
                if (null != stateUpdater) {
                    stateUpdater.stopUpdating();
                }
            }
        });
        LaunchFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F5"), "myRefreshAction");
        LaunchFrame.getRootPane().getActionMap().put("myRefreshAction", new AbstractAction() {
            private static final long serialVersionUID = 279140378021263106L;
            public void actionPerformed(ActionEvent ae) {
                LOG.finer("F5 pressed. Starting StateUpdater thread called F5_KeyPressed");
            }
        });
        // Enter clicks whichever button is the root pane's default button; the focus handlers
        // below set that to the focused button.
        LaunchFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction");
        LaunchFrame.getRootPane().getActionMap().put("enterAction", new AbstractAction() {
            private static final long serialVersionUID = -4854265056842215560L;
            public void actionPerformed(ActionEvent ae) {
                JButton connectBtn = LaunchFrame.getRootPane().getDefaultButton();
                if (connectBtn != null) {
                    connectBtn.doClick(); // Simulate a button click
                }
            }});
        // Binding Enter to an action name with no action disables the table's own Enter handling,
        // so the key reaches the window-level binding and presses the default button.
        allNodesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none"); // Do nothing
        favoNodesList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none"); // Do nothing
        // Keep things straight with the buttons
        FocusAdapter connectFocusAdapter = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                LaunchFrame.getRootPane().setDefaultButton(btConnect);
                // && binds tighter than ||: Connect is enabled when either focused table has a
                // selected row, and in EM mode only once the app list for that address has
                // arrived.
                if (allNodesList.isFocusOwner() && allNodesList.getSelectedRow() != -1 || favoNodesList.isFocusOwner() && favoNodesList.getSelectedRow() != -1) {
                    if (showAllFoundEmApplications) {
                        if (null != currentEmAppInfos) {
                            btConnect.setEnabled(true);
                        }
                    } else {
                        btConnect.setEnabled(true);
                    }
                }
            }
        };
        btConnect.addFocusListener(connectFocusAdapter);
        allNodesList.addFocusListener(connectFocusAdapter);
        favoNodesList.addFocusListener(connectFocusAdapter);
        // Each other button makes itself the default on focus, so Enter presses the focused
        // button.
        btExit.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                LaunchFrame.getRootPane().setDefaultButton(btExit);
            }
        });
        btAdd.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                LaunchFrame.getRootPane().setDefaultButton(btAdd);
            }
        });
        btRemove.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                LaunchFrame.getRootPane().setDefaultButton(btRemove);
            }
        });
        // Move the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Positions this object's own frame, not LaunchFrame, which is placed by
        // setLocationRelativeTo below.
        Dimension labelSize = LaunchFrame.getPreferredSize();
        setLocation(screenSize.width/2 - labelSize.width/2, screenSize.height/2 - labelSize.height/2);

        // This object receives LaunchFrame's window events, including windowClosing.
        LaunchFrame.addWindowListener(this);
        LaunchFrame.pack();
        // A frame built with the no-argument constructor has no owner, and a null component
        // centers the window on screen.
        LaunchFrame.setLocationRelativeTo(LaunchFrame.getOwner());
        LaunchFrame.setVisible(true);
        // Popup for the three fields; its item is handled in actionPerformed.
        popup = new JPopupMenu();
        cleanMenuItem = new JMenuItem(" Clear all input fields ");
        cleanMenuItem.addActionListener(this);
        popup.add(cleanMenuItem);
        
        // Created only in EM mode; the icon, search and probing code calls nodeTypeInvestigator.
        if (showAllFoundEmApplications) {
            stateUpdater = new StateUpdater();
            nodeTypeInvestigator = new NodeTypeInvestigator();
            nodeTypeInvestigator.init();
        }
    }

    /**
     * Builds the header in the order every row builder repeats: address, name, comment, optional
     * type, then state. Example: EM mode without node type gives four headers.
     */
    private String[] getColumnNames() {
        List<String> columnNameList = new ArrayList<String>();

        columnNameList.add(Localizer.getString("address"));
        columnNameList.add(Localizer.getString("name"));
        columnNameList.add(Localizer.getString("comment"));
        if (showAllFoundEmApplications) {
            if (includeNodeType) {
                columnNameList.add(Localizer.getString("type"));
            }
            columnNameList.add(Localizer.getString("state"));
        }
        
        return columnNameList.toArray(new String[columnNameList.size()]);
    }

    /**
     * Places the four buttons and the logo in the content pane grid. The shared constraints object
     * is mutated, so each placement inherits any field not reset before it. In EM mode the buttons
     * sit in columns 6 and 7 beside the app panel; otherwise an empty filler over columns 0 to 4
     * takes the extra width and Connect and Exit share row 12.
     */
    private void addButtons(GridBagConstraints gridBagConstrainst) {
        GridBagConstraints gbc = gridBagConstrainst;
        // Buttons take no extra width; only the filler in the non-EM layout stretches.
        gbc.weightx = 0.0;
        if (showAllFoundEmApplications) {
            // remove button
            JPanel removeBPanel = new JPanel(new GridLayout(1, 1));
            btRemove.setText(Localizer.getString("remove"));
            removeBPanel.add(btRemove);
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LAST_LINE_START;
            gbc.gridx = 6;
            gbc.gridy = 9;
            gbc.insets = new Insets(10, 5, 0, 10);
            LaunchContentPane.add(removeBPanel, gbc);

    		// add button
            btAdd.setText(Localizer.getString("add"));
            JPanel addBPanel = new JPanel(new GridLayout(1, 1));
            addBPanel.add(btAdd);
            gbc.fill = GridBagConstraints.NONE;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.gridx = 6;
            gbc.gridy = 11;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(5, 5, 0, 0);
            LaunchContentPane.add(addBPanel, gbc);

            // connect button
            btConnect.setText(Localizer.getString("connect"));
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.LAST_LINE_START;
            gbc.weightx = (double) 0;
            gbc.gridx = 6;
            gbc.gridy = 12;
            gbc.gridwidth = 1;
            gbc.ipadx = 0;
            gbc.insets = new Insets(7, 5, 0, 45);
            LaunchContentPane.add(btConnect, gbc);

    		// exit button
            btExit.setText(Localizer.getString("exit"));
            gbc.anchor = GridBagConstraints.LAST_LINE_END;
            gbc.weightx = (double) 0;
            gbc.gridx = 7;
            gbc.gridy = 12;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(5,0,0,10);
            LaunchContentPane.add(btExit, gbc);

            // Ericsson logo
            ericssonImage = Toolkit.getDefaultToolkit().getImage(NEAddressDialog.class.getResource("ericsson_logo.gif"));
            ericssonIcon = new ImageIcon(ericssonImage);
            iconLabel = new JLabel("", ericssonIcon, SwingConstants.RIGHT);
            gbc.gridx = 7;
            gbc.gridy = 13;
            gbc.insets = new Insets(7, 0, 7, 5);
            LaunchContentPane.add(iconLabel, gbc);
        } else {
            gbc.weightx = 0.0;

            // add button
            btAdd.setText(Localizer.getString("add"));
            JPanel addBPanel = new JPanel(new GridLayout(1, 1));
            addBPanel.add(btAdd);
            gbc.gridx = 6;
            gbc.gridwidth = 1;
            gbc.gridy = 11;
            gbc.insets = new Insets(10, 15, 0, 10);
            LaunchContentPane.add(addBPanel, gbc);

            // remove button
            JPanel removeBPanel = new JPanel(new GridLayout(1, 1));
            btRemove.setText(Localizer.getString("remove"));
            removeBPanel.add(btRemove);
            gbc.fill = GridBagConstraints.NONE;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.gridx = 6;
            gbc.gridy = 9;
            gbc.insets = new Insets(10, 5, 0, 10);
            LaunchContentPane.add(removeBPanel, gbc);

            // Empty label panel with weight 1 that pushes Connect and Exit to the right edge.
            JPanel lowerFakePanel = new JPanel(new GridLayout(1, 1));
            lowerFakePanel.add(new JLabel(""));
            gbc.weightx = 1.0;
            gbc.gridx = 0;
            gbc.insets = new Insets(10, 0, 0, 10);
            gbc.gridy = 12;
            gbc.gridwidth = 5;

            LaunchContentPane.add(lowerFakePanel, gbc);

            // connect button
            btConnect.setText(Localizer.getString("connect"));
            gbc.weightx = 0.0;
            gbc.gridx = 5;
            gbc.gridy = 12;
            // RELATIVE makes Connect the next-to-last cell of the row, leaving the last one to
            // Exit.
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(10, 0, 7, 0);
            LaunchContentPane.add(btConnect, gbc);

            // exit button
            btExit.setText(Localizer.getString("exit"));
            gbc.anchor = GridBagConstraints.LAST_LINE_END;
            gbc.weightx = 0.0;
            gbc.gridx = 6;
            gbc.gridy = 12;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(10, 15, 7, 10);
            LaunchContentPane.add(btExit, gbc);
            ericssonImage = Toolkit.getDefaultToolkit().getImage(NEAddressDialog.class.getResource("ericsson_logo.gif"));
            ericssonIcon = new ImageIcon(ericssonImage);
            iconLabel = new JLabel("", ericssonIcon, SwingConstants.RIGHT);
            gbc.gridx = 6;
            gbc.gridy = 13;
            gbc.insets = new Insets(0, 0, 7, 5);
            LaunchContentPane.add(iconLabel, gbc);
        }
    }

	// Get address given by the user
	public String getAddress() {
	// Set 'waits' to true so that we get an
	// 'signal' when the user presses a button
            synchronized(this) {
                // Blocks until a button handler or windowClosing clears addressNotSet and
                // notifies. Must not run on the event thread, since the handlers that end the wait
                // run there and need this monitor; wait releases it meanwhile. An interrupt
                // restores the flag and returns whatever address holds.
                while(addressNotSet) {
                    waits = true;
                    try {
                        wait();
                    } catch(InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                waits = false;
            }
            // The window is hidden and disposed once an answer exists; the result is null after
            // Exit or closing.
            LaunchFrame.setVisible(false);
            LaunchFrame.dispose();
            return address;
	}

	// When a tab is selected on the panel.
	public void tabSelected() {
	    Hashtable<String, TableElement> storedHash = null;
	    // The index decides which map refills the table; -1 returns without touching anything.
	    int selectedTab = tabbedPane.getSelectedIndex();
	    if (selectedTab == FAULTY_PANE) {
                return;
	    } else if (selectedTab == ALL_PANE) {
	        // All NEs tab
	    	storedHash = visitedURLsAll;
	    } else {
	        // Favorites tab
	    	storedHash = visitedURLsFavo;
	    }
	    updateTableList(selectedTab, storedHash);
	    // The panel exists only in EM mode; clearing it hides apps found for an address from the
	    // other tab.
	    if (availableEmAppsPanel != null) {
                availableEmAppsPanel.removeAll();
                availableEmAppsPanel.revalidate();
                availableEmAppsPanel.repaint();
	    }
	}

	/**
	 * Reads one list file into the matching map and returns its rows for the initial table model.
	 * Each line is 'address name;comment;type': the address ends at the first space, the name at
	 * the next ';', the comment at the following one. Returns an empty array for FAULTY_PANE and
	 * null if the file cannot be read.
	 */
	private Object[][] getURLs(int tabSelected) {
            String[][] tableElmts = (String[][]) null;
            String name_ = "";
            String comment_ = "";
            String type_ = "";
            String state_ = "";
            int selectedTab = tabSelected;
            File file = null;
            int tableSize = 0;
            Hashtable<String, TableElement> visitedURLs = null;

            try {
	        if (selectedTab == FAULTY_PANE) {
	            return new String[0][];
	        } else if (selectedTab == ALL_PANE) {
	            // All NEs tab
                    file = new File(pm.getString("se.elnolia.security.launcher.visiteddb", true));
	    	    visitedURLs = visitedURLsAll;
	        } else {
	        // Favorites tab
                    file = new File(pm.getString("se.elnolia.security.launcher.visitedfdb", true));
	    	    visitedURLs = visitedURLsFavo;
	        }
                // A missing file throws here and ends the method with a null result.
                BufferedReader br = new BufferedReader(new FileReader(file));

                while(true) {
                    String line = br.readLine();

                    if(line == null) {
                        break;
                    }

                    String address_ = "";
                    name_ = "";
                    comment_ = "";
                    type_ = "";
                    state_ = "";
                    // Example: 'nodeA Lab one;rack 3;T1' gives address nodeA, name 'Lab one',
                    // comment 'rack 3', type T1. A line without a space is all address, with empty
                    // name and comment.
                    int spaceDelimiterPos = line.indexOf(" ");
                    if (spaceDelimiterPos == -1) {
                        address_ = line;
                    } else {
                        address_ = line.substring(0, spaceDelimiterPos);
                        int nameDelimiterPos = line.substring(spaceDelimiterPos + 1).indexOf(';');
                        if (nameDelimiterPos == -1) {
                            name_ = line.substring(spaceDelimiterPos + 1);
                        } else {
                            name_ = line.substring(spaceDelimiterPos + 1,spaceDelimiterPos + 1 + nameDelimiterPos);
                            comment_ = line.substring(spaceDelimiterPos + 1 + nameDelimiterPos + 1);
                            int semi = comment_.indexOf(";");
                            // Type is taken only when text follows the second ';'. Example: 'nodeA
                            // L;c;' gives comment c and an empty type.
                            if (semi > -1) {
                        	if (comment_.length() > semi + 1) {
                                    type_ = comment_.substring(semi + 1 );
                        	}
                                comment_ = comment_.substring(0,semi);
                            }
                        }
                    }

                    TableElement element = new TableElement(address_, name_, comment_, type_, state_);
                    TableElement savedElement = visitedURLs.get(address_);

                    // The first line for an address wins and later duplicates are ignored.
                    // tableSize counts only new keys, so it equals the map size when the map
                    // starts empty, as in the constructor.
                    if(savedElement == null || savedElement.getAddress().equals(""))
                    {
                        if(savedElement == null) {
                        	tableSize++;
                        }
                        visitedURLs.put(address_, element);
                    }
                }
                br.close();
                tableElmts = new String[tableSize][];

                // Row order follows the Hashtable's key enumeration, not file order. The rows hold
                // no state value.
                Enumeration<String> addresses = visitedURLs.keys();

                for(int i=0;i<tableSize;i++) {
                    String address_ = addresses.nextElement();
                    List<String> tableElementsList = new ArrayList<String>();
                    tableElementsList.add(address_);
                    tableElementsList.add(visitedURLs.get(address_).getName());
                    tableElementsList.add(visitedURLs.get(address_).getComment());
                    if (showAllFoundEmApplications) {
                        if (includeNodeType) {
                            tableElementsList.add(visitedURLs.get(address_).getType());
                        }
                    }
                    tableElmts[i] = tableElementsList.toArray(new String[tableElementsList.size()]);
                }
                return tableElmts;
            } catch(IOException e) {
                LOG.fine("Exception when reading visited URLs from file: " + e.getMessage());
            }
            return tableElmts;
	}

	/**
	 * Rewrites one list file from its map: deletes it, creates missing parent directories, then
	 * writes one line per entry in the format getURLs reads. ';type' is appended only in EM mode.
	 * Any failure is logged at finer level and swallowed, so callers get no signal that nothing
	 * was saved.
	 */
	private void putURLs(int tabSelected) {
	    LOG.finer("putURLs tabSelected: " + tabSelected + "Thread: " + Thread.currentThread().getName());
	    int selectedTab = tabSelected;
	    File file = null;
	    Hashtable<String, TableElement> visitedURLs = null;

	    try {
		if (selectedTab == FAULTY_PANE) {
	            return;
	        } else if (selectedTab == ALL_PANE) {
	            // All NEs tab
                    file = new File(pm.getString("se.elnolia.security.launcher.visiteddb", true));
	    	    visitedURLs = visitedURLsAll;
	        } else {
	        // Favorites tab
                    file = new File(pm.getString("se.elnolia.security.launcher.visitedfdb", true));
	    	    visitedURLs = visitedURLsFavo;
	        }

                // Deleting first means a failure after this point leaves no file at all.
                if(file.exists()) {
                    file.delete();
                }

                // A bare file name has no parent, so directory creation is skipped.
                File parentDirectory = file.getParentFile();
                // could be null if writing to a file in the current directory.
                if (parentDirectory != null && !parentDirectory.exists()) {
                    boolean createdDirs = parentDirectory.mkdirs();
                    if (!createdDirs) {
                        throw new IOException("Could not create visiteddb parent directory: " + parentDirectory.getName());
                    }
                }

                file.createNewFile();

                BufferedWriter bw = new BufferedWriter(new FileWriter(file));

                Enumeration<String> addresses = visitedURLs.keys();

                while(addresses.hasMoreElements()) {
                    String address_ = addresses.nextElement();
                    String name_ = visitedURLs.get(address_).getName();
                    String comment_ = visitedURLs.get(address_).getComment();
                    String row;
                    int length;
                    if (showAllFoundEmApplications) {
                        String type_ = visitedURLs.get(address_).getType();
                        row = address_ + " " + name_ + ";" + comment_ + ";" + type_;
                        length = address_.length() + 1 + name_.length() + 1 + comment_.length() + 1 + type_.length();
                    } else {
                        row = address_ + " " + name_ + ";" + comment_;
                        length = address_.length() + 1 + name_.length() + 1 + comment_.length();
                    }
                    // length is the full row length, so the whole row is written. Example:
                    // 'nodeA', 'Lab', 'c' give 5+1+3+1+1 = 11 characters, 'nodeA Lab;c'.
                    bw.write(row, 0, length);
                    bw.newLine();
                }
                bw.flush();
                bw.close();
            } catch (Exception e) {
                LOG.finer("Exception while writing to visited urls file. " + e.getMessage());
            }
	}

        /**
         * Handles clicks from the four buttons and the Clear menu item, all on the event thread.
         * Remove, Add and Clear return early; only Connect with a non-empty address and Exit reach
         * the notify that wakes getAddress. A -1 tab index aborts every action, including Exit.
         */
        public void actionPerformed(ActionEvent e) {
            Hashtable<String, TableElement> storedHash = null;
            int selectedTab = tabbedPane.getSelectedIndex();
            if (selectedTab == FAULTY_PANE) {
                return;
            } else if (selectedTab == ALL_PANE) {
                // All NEs tab
                storedHash = visitedURLsAll;
            } else {
                // Favorites tab
                storedHash = visitedURLsFavo;
            }

            if(e.getSource() == btConnect) {
                String addr = addressField.getText();
                // The current tab's list is saved before the field is checked, so Connect with an
                // empty field still writes the file but leaves getAddress waiting.
                putURLs(selectedTab);
                if (addr==null || addr.length()==0) {
                    return;
                }
                address = addr;
                addressNotSet = false;
            } else if(e.getSource() == btExit) {
                // Exit clears the fields and answers getAddress with null.
                addressField.setText("");
                nameField.setText("");
                commentField.setText("");
                address = null;
                addressNotSet = false;
            } else if (e.getSource() == btRemove) {
                // After removal nothing is selected, so Remove is disabled and Add enabled.
                removeFromTableLists(selectedTab);
                addressField.setText("");
                nameField.setText("");
                commentField.setText("");
                btRemove.setEnabled(false);
                btAdd.setEnabled(true);
                return;
            } else if (e.getSource() == btAdd) {
                addToTableLists(selectedTab, storedHash);
                // Add clears addressNotSet but returns without notifying. A getAddress caller that
                // is already waiting stays parked until a later Connect or Exit notifies, while
                // one called afterwards returns at once with the added address.
                addressNotSet = false;
                return;
            } else if (e.getSource() == cleanMenuItem) {
		/* 
		 * The pop-up is called
		 *  - This is intended for cleaning the contents of the
		 *    three input text fields.
		 */
                addressField.setText("");
                nameField.setText("");
                commentField.setText("");
                return;
            }

            // notify is sent only when waits is set. A click before getAddress is called loses
            // nothing, because the cleared flag keeps getAddress from waiting.
            synchronized(this) {
            	if(waits) {
                    notify();
            	}
            }
        }

        /**
         * Inserts or updates the entry for the address field in the given map, rebuilds that tab's
         * table and saves its file. On the favorites tab it then repeats itself for the All list,
         * so an added favorite is also in All; that second call passes ALL_PANE and stops there.
         */
        private void addToTableLists(int selectedTab, Hashtable<String, TableElement> hash) {
            LOG.finer("addToTableLists selectedTab: " + selectedTab + "Thread: " + Thread.currentThread().getName());
            String type = "";
            String state = "";
            Hashtable<String, TableElement> storedHash = hash;
            TableElement element;
            String addr = addressField.getText();
            String name = nameField.getText();
            String cmmt = commentField.getText();
            // An empty address field adds nothing.
            if (addr==null || addr.length()==0) {
                return;
            }
            address = addr;

            // have to iterate and check if address
            // is allready in list
            boolean alreadyIncluded = false;

            Set<Map.Entry<String, TableElement>> entries = storedHash.entrySet();

            Iterator<Map.Entry<String, TableElement>> it = entries.iterator();

            while(it.hasNext()) {
                Map.Entry<String, TableElement> entry = it.next();

                // An existing entry gets the new name and comment but keeps its state, and keeps
                // its type only with includeNodeType; the 4-argument constructor gives it an empty
                // type otherwise.
                if(entry.getKey().equals(addr)) {
                    alreadyIncluded = true;
                    if (includeNodeType) {
                        element = new TableElement(addr, name, cmmt, entry.getValue().getType(), entry.getValue().getState());
                    } else {
                        element = new TableElement(addr, name, cmmt, entry.getValue().getState());
                    }
                    storedHash.put(addr, element);
                    break;
                }
            }

            // New entries start with empty type and state until a search or the state updater
            // fills them.
            if(!alreadyIncluded) {
                if (cmmt==null || cmmt.length()==0) {
                    cmmt = "";
                }
                if (name==null || name.length()==0) {
                    name = "";
                }
                state = "";
                element = new TableElement(addr, name, cmmt, type, state);
                storedHash.put(addr, element);
            }
            // The table is rebuilt from the full map, so a filter left from typing is dropped.
            updateTableList(selectedTab, storedHash);

            addressField.requestFocus();
            // Favorites are saved before the recursive call changes visitedURLsAll and the All
            // file.
            if (selectedTab == FAVO_PANE) {
              // Favorites tab
              putURLs(FAVO_PANE);
              storedHash = visitedURLsAll;
              addToTableLists(ALL_PANE, storedHash);
            } else {
              // All NEs tab
              putURLs(ALL_PANE);
            }
        }

	/**
	 * Removes the addresses of the selected rows. Removing from All also removes them from
	 * Favorites, while removing from Favorites leaves All unchanged. Each changed map is saved and
	 * its table rebuilt. Any index other than ALL_PANE, including -1, takes the favorites branch.
	 */
	private void removeFromTableLists(int selectedTab) {
	    LOG.finer("removeFromTableLists selectedTab: " + selectedTab + "Thread: " + Thread.currentThread().getName());
            JTable tableList = null;
            if(selectedTab == ALL_PANE) {
                // All NEs tab
                tableList = allNodesList;
                // Keys are read from the table before it is rebuilt, so the selected indices still
                // point at the rows the user picked; removedKeys keeps them for the favorites
                // pass.
                int[] deleted = tableList.getSelectedRows();
                String[] removedKeys = new String[deleted.length];
                for (int i = 0 ; i < deleted.length ; i++) {
                   String keyToRemove = (String) tableList.getValueAt(deleted[i], 0);
                   // Remembered which items that was removed
                   // because we may have to remove from favorites
                   // as well. So let's keep them until we updated
                   // the Favorites table.
                   removedKeys[i] = keyToRemove;
                   visitedURLsAll.remove(keyToRemove);
                }
                // -------------
                putURLs(ALL_PANE);
                updateTableList(ALL_PANE, visitedURLsAll);
                // -------------
                for (int i = 0 ; i < deleted.length ; i++) {
                   String keyToRemove = removedKeys[i];
                   visitedURLsFavo.remove(keyToRemove);
                }
                // -------------
                putURLs(FAVO_PANE);
                updateTableList(FAVO_PANE, visitedURLsFavo);
                // -------------
            } else {
                // Favorites tab
                tableList = favoNodesList;
                int[] deleted = tableList.getSelectedRows();
                for (int i = 0 ; i < deleted.length ; i++) {
                   String keyToRemove = (String) tableList.getValueAt(deleted[i], 0);
                   visitedURLsFavo.remove(keyToRemove);
                }
                // -------------
                putURLs(FAVO_PANE);
                updateTableList(FAVO_PANE, visitedURLsFavo);
            }
	}

    /**
     * Replaces every row of the chosen tab's model with rows built from the map, in the column
     * order of getColumnNames. Row order is the map's key order.
     */
    private void updateTableList(int theTab, Hashtable<String, TableElement> tmpHash) {
        LOG.finer("updateTableList theTab: " + theTab + "Thread: " + Thread.currentThread().getName());
        // Once the window is closing, late results from background work no longer change the
        // tables.
        if (stopAllThreads) {
            return;
        }
	Hashtable<String, TableElement> myTmpHash = tmpHash;
        TableSorter sorter = null;
        if (theTab == FAULTY_PANE) {
            return;
        } else if (theTab == ALL_PANE) {
            // All NEs tab
            sorter = sorterAll;
        } else {
            // Favorites tab
            sorter = sorterFavo;
        }

        // Rows are changed in the underlying DefaultTableModel; the sorter presents them.
        DefaultTableModel model = (DefaultTableModel) sorter.getTableModel();
        model.setRowCount(0);
        Set<String> keySet = myTmpHash.keySet();
        Iterator<String> it = keySet.iterator();
        while (it.hasNext()) {
            List<String> rowDataList = new ArrayList<String>();
            String addr = it.next();
            TableElement element = myTmpHash.get(addr);
            rowDataList.add(addr);
            rowDataList.add(element.getName());
            rowDataList.add(element.getComment());
            if (showAllFoundEmApplications) {
                if (includeNodeType) {
                    rowDataList.add(element.getType());
                }
                rowDataList.add(element.getState());
            }
            model.addRow(rowDataList.toArray(new String[rowDataList.size()]));
        }
    }

    /**
     * Filters a tab's table to the entries whose chosen column starts with lookFor, ignoring case.
     * Example: 'ab' typed in the name field keeps a row named 'Abc' and drops 'Xab'; an empty
     * lookFor keeps all rows.
     */
    private void lookup(int tab, String fieldName, String lookFor, Hashtable<String, TableElement> lookInTable) {
        LOG.finer("lookup tab:" + tab + " fieldName:" + fieldName + " lookFor:" + lookFor + " Thread: " + Thread.currentThread().getName());
        int selectedTab = tab;
        String beginning = lookFor;
        Hashtable<String, TableElement> soucrceHash = lookInTable;
        String key = null;
        TableElement element = null;
        Hashtable<String, TableElement> tempHash = new Hashtable<String, TableElement>(100);

        try {
            Set<String> keySet = soucrceHash.keySet();
            // An empty map returns without touching the table.
            if (keySet.isEmpty()) {
                return;
            }
            int indexInRowDataList = 0;
            String[] fieldnames = {
                    addressField.getName(),
                    nameField.getName(),
                    commentField.getName()
            };
            // fieldName picks the column by matching one of the three text field names set in the
            // constructor; an unknown name keeps index 0, the address.
            for (int i = 0; i < fieldnames.length; i++) {
                if (fieldName.equalsIgnoreCase(fieldnames[i])) {
                    indexInRowDataList = i;
                    break;
                }
            }
            Iterator<String> it = keySet.iterator();
            // The scan stops early once the window is closing.
            while (it.hasNext() && !stopAllThreads) {
                key = it.next();
                element = soucrceHash.get(key);
                List<String> rowDataList = new ArrayList<String>();
                rowDataList.add(key);
                rowDataList.add(element.getName());
                rowDataList.add(element.getComment());
                if (showAllFoundEmApplications && includeNodeType) {
                    rowDataList.add(element.getType());
                }
                // An exception here ends the scan, but the entries matched so far are still shown
                // below.
                if(rowDataList.get(indexInRowDataList).toLowerCase().startsWith(beginning.toLowerCase())) {
                    tempHash.put(key, soucrceHash.get(key));
                }
            }
        } catch (Exception e) { }
        // The check is repeated because stopAllThreads can be set while the scan runs.
        if (!stopAllThreads) {
            updateTableList(selectedTab, tempHash);
        }
    }

    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    /**
     * Answers getAddress with null and wakes it if parked.
     */
    public void windowClosing(WindowEvent e) {
        address = null;
        addressNotSet = false;
        synchronized(this) {
            if(waits) {
                notify();
            }
        }
        // Set last; from here on, searches and state probes stop changing the tables.
        stopAllThreads = true;
    }
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}

    /**
     * Returns a file path for the icon of the app whose radio button is selected, or defaultPath.
     * The icon bytes are taken from the app's jar and written next to that jar once; later calls
     * reuse the existing file. Nothing changes while no search results are stored.
     */
    public String getSelectedEmApplicationIconFilePath(String defaultPath, URL hostUrl) {
        LOG.finer("getSelectedEmApplicationIconFilePath defaultPath: " + defaultPath + " hostUrl:" + hostUrl + " Thread: " + Thread.currentThread().getName());
        String theIconPath = defaultPath;
        // Finds the selected EM Application and the available icon file for it.
        if (null != currentEmAppInfos && null != currentResourceInfos) {
	    // The buttons share one ButtonGroup, so at most one app matches.
	    for (int i = 0; i < currentEmAppInfos.size(); i++) {
		if (currentEmAppInfos.get(i).getButton().isSelected()) {
		    byte[] iconbytes = getIconBytesForEmApplicationInfo(currentEmAppInfos.get(i), currentResourceInfos, hostUrl);
                    String jarfilePath = getIconJarFilePath(currentEmAppInfos.get(i), currentResourceInfos, hostUrl);
		    // Strip the jar file name to get the directory the jar file is in.
		    int filenamePlace = jarfilePath.indexOf(currentEmAppInfos.get(i).getIconResourceRefSee());
		    // Keeps the prefix before the jar's file name as the directory. Example:
		    // '/c/x/apps.jar' with ref 'apps.jar' gives '/c/x/'. An empty jar path gives -1 and
		    // keeps the default.
		    if (filenamePlace > -1) {
                        String dir = jarfilePath.substring(0, filenamePlace);

		        File iconDir = new File(dir + File.separator);
		        File iconFile = new File(dir + File.separator + currentEmAppInfos.get(i).getIconResourceName());
		        // An icon name whose canonical path leaves the jar directory, such as '../a.gif',
		        // is not written and the default path is kept.
		        if (!isInsideDirectory(iconDir, iconFile)) {
		            LOG.finer("Icon file name does not denote a file in the jar file directory: " + iconFile);
		        } else if (iconFile.exists()) { // The icon file is already written
		            theIconPath = iconFile.getAbsolutePath();
		            LOG.finer("Icon file exists already: " + theIconPath);
		        } else { // We have to write.
		            try {
		                FileOutputStream outStream = new FileOutputStream(iconFile);
		                outStream.write(iconbytes);
		                outStream.flush();
		                outStream.close();
		                theIconPath = iconFile.getAbsolutePath();
		                // On non-Windows systems the file is made readable for all users; the
		                // chmod process is started but not waited for.
		                if (!EmasUtilities.runningOnWindows()) {
		                    Runtime rt = Runtime.getRuntime();
		                    rt.exec(new String[] {"chmod", "a+r", iconFile.toString()});
		                }
		            } catch (Exception e) {
		                // A write or chmod failure is only logged; theIconPath already holds the
		                // new path if the write finished before a chmod failure.
		                LOG.finer("getSelectedEmApplicationIconFilePath, something got wrong when writing or chmodding icon file: " + e.getMessage());
		            }
		        }
		    }
		}
	    }
        }
        return theIconPath;
    }

    /**
     * Compares canonical paths, which resolve '..' and links, and appends a separator to the base
     * so '/a/b' does not accept '/a/bc/x'. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an empty array when no jar path is found; callers test length, not null.
     */
    private byte[] getIconBytesForEmApplicationInfo(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl) {
        LOG.finer("getIconBytesForEmApplicationInfo, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        byte[] iconAsBytes = new byte[0];
        String jarFilePath = getIconJarFilePath(emApp, resourceInfos, hostUrl);
        // The entry inside the jar is the app's icon path and icon name joined by '/'.
        if (jarFilePath.length() > 0) {
            iconAsBytes = nodeTypeInvestigator.getFileInJarAsByteArray(emApp.getIconResourcePath()+"/"+emApp.getIconResourceName(), jarFilePath);
        }
        return iconAsBytes;
    }

    /**
     * Chooses where the icon jar comes from by the app's icon ref.
     */
    private String getIconJarFilePath(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl) {
        LOG.finer("getIconJarFilePath, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        String jarFilePath = "";
        // A ref of launcher.jar, ignoring case, means the icon lives in the jar this launcher runs
        // from.
        if (emApp.getIconResourceRefSee().equalsIgnoreCase("launcher.jar")) {
            jarFilePath = nodeTypeInvestigator.getJarFilePathForThisLauncherJar();
        } else {
            jarFilePath = getIconJarFilePathInCache(emApp, resourceInfos, hostUrl);
        }
        return jarFilePath;
    }

    /**
     * Finds the resource whose file name matches the app's icon ref, ignoring case; with several
     * matches the last one wins.
     */
    private String getIconJarFilePathInCache(EmApplicationInfo emApp, ArrayList<ResourceInfo> resourceInfos, URL hostUrl) {
        LOG.finer("getIconJarFilePathInCache, hostUrl: " + hostUrl + " Thread: " + Thread.currentThread().getName());
        String iconRefSee = emApp.getIconResourceRefSee();
        String dirPath = "";
        String cxc = "";
        String rev = "";
        String jarFilePath = "";
        for (ResourceInfo iconResource : resourceInfos) {
            if (iconResource.getResourceFileName().equalsIgnoreCase(iconRefSee)) {
                dirPath = iconResource.getDirectoryPath();
                cxc = iconResource.getProductNumber();
                rev = iconResource.getProductRevision();
            }
        }
        // Only a resource with both product number and revision is looked up, by getFile on
        // hostUrl + directory + '/' + name. Otherwise, or on any exception, the result is an empty
        // string.
        if (cxc.length() > 0 && rev.length() > 0) {
            try {
                URL url = new URL(hostUrl.toString()+dirPath+"/"+iconRefSee);
                jarFilePath  = nodeTypeInvestigator.getFile(url, iconRefSee, cxc, rev, pm);
            } catch (Exception e) {
                LOG.finer("getIconJarFilePathInCache did not find jar file path in cache to a resource file containing an icon.");
            }
        }
        return jarFilePath;
    }

    /**
     * Returns the config file name of the selected app, or defaultPath when no app list is stored
     * or none is selected.
     */
    public String getSelectedEmApplicationConfigFilePath(String defaultPath) {
        LOG.finer("getSelectedEmApplicationConfigFilePath, default: " + defaultPath);
        String theAppPath = defaultPath;
        // Finds the selected EM Application and returns the related emappconfig.xml file.
        if (null != currentEmAppInfos) {
	    for (int i = 0; i < currentEmAppInfos.size(); i++) {
                if (currentEmAppInfos.get(i).getButton().isSelected()) {
                    theAppPath = currentEmAppInfos.get(i).getConfigFileName();
                    LOG.finer("getSelectedEmApplicationConfigFilePath, found: " + theAppPath);
                    return theAppPath;
                }
	    }
        }
        return theAppPath;
    }

    /**
     * Fills the availableEmAppsPanel, in a separate thread, with information
     * about the available emapplications at the node with the anAddress.
     *
     * @param anAddress
     *            A String with the address of the node where the available
     *            emapplications should be displayed for.
     */

    private void updatePanelWithAvailableEmApplications(String anAddress) {
        LOG.finer("updatePanelWithAvailableEmApplications, anAddress: " + anAddress + " Thread: " + Thread.currentThread().getName());
        // The node is queried on a new thread so the event thread does not block on network
        // access.
        Runnable runner = new Runnable() {
            public void run() {
                LOG.finer("updatePanelWithAvailableEmApplications in runner. " + anAddress + " Thread: " + Thread.currentThread().getName());
                ArrayList<EmApplicationInfo> emapps = new ArrayList<EmApplicationInfo>();
                ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
                JPanel panel = getPanelWithAvailableEmApplications(anAddress, emapps, resources);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        LOG.finer("updatePanelWithAvailableEmApplications waiting for the lockForCurrentEmApp. ");
                        // Results are applied only if the address field still holds anAddress,
                        // ignoring case, so an answer for an address the user has since left is
                        // dropped.
                        if (addressField.getText().equalsIgnoreCase(anAddress)) {
                            LOG.finer("updatePanelWithAvailableEmApplications before updating currentEmAppInfos. " + Thread.currentThread().getName());
                            btConnect.setEnabled(false);
                            // The new lists replace the pending null that updateApplicationsPanel
                            // set.
                            currentEmAppInfos = emapps;
                            currentResourceInfos = resources;
                            availableEmAppsPanel.removeAll();
                            availableEmAppsPanel.revalidate();
                            availableEmAppsPanel.add(panel);
                            availableEmAppsPanel.revalidate();
                            availableEmAppsPanel.repaint();
                            // Connect is re-enabled only when at least one app was found; the
                            // first app's node type and 'Available' are recorded for this address.
                            if (null != emapps && emapps.size() > 0) {
                                // Might need to update corresponding cell in UI table.
                        	updateTableCellWithNodeTypeAndState(emapps.get(0).getNodeType(), anAddress, availableState);
                                btConnect.setEnabled(true);
                                LaunchFrame.getRootPane().setDefaultButton(btConnect);
                            }
                        }
                    }
                });
            }
        };
        // A new thread per search; older searches still running are filtered out by the address
        // check above.
        Thread thread = new Thread(runner, "updatePanelWithAvailableEmApplicationsThread");
        thread.start();
    }

    /**
     * Runs off the event thread. Builds the panel for one address and fills the two out lists,
     * which the caller publishes on the event thread. A null or unresolvable address yields a
     * panel with only the empty node type label.
     */
    private JPanel getPanelWithAvailableEmApplications(
            String anAddress,
            ArrayList<EmApplicationInfo> emappsToReturn,
            ArrayList<ResourceInfo> resourceInfosToReturn) {
        LOG.finer("getPanelWithAvailableEmApplications, address: " + anAddress + " Thread: " + Thread.currentThread().getName());
        JPanel panel = new JPanel(new BorderLayout());
        JLabel nodeTypeLabel = new JLabel();
        panel.add(nodeTypeLabel, BorderLayout.NORTH);
        String fileContents = "";
        if (null != anAddress) {
            URL url = getUrl(anAddress);
            if (null != url) {
                // The node's /em/emapplications.xml is read over the URL built by getUrl.
                try {
                    // Try to read emapplications.xml file from node.
                    fileContents = nodeTypeInvestigator.getEmApplicationsFileContentsFromNode(url, "/em/emapplications.xml");
                } catch (Exception ex) {
                    LOG.finer("getPanelWithAvailableEmApplications, caught exception when reading emapplications.xml from node. " + ex);
                    // Only a launcher FileNotFoundException as cause means the node lacks the
                    // file; then the node type decides. Unknown marks the row 'Not available', a
                    // known type uses that type's default contents. Any other failure also marks
                    // it 'Not available'.
                    if (null != ex.getCause() && ex.getCause().getClass().equals(FileNotFoundException.class)) {
                        NodeType nodeType;
                        LOG.finer("getPanelWithAvailableEmApplications, the emapplications.xml was not found on the node.");
                        nodeType = nodeTypeInvestigator.getNodeType(url);
                        if (NodeType.UNKNOWN == nodeType) {
                            panel.add(new JLabel("<html>No information available.<br>" + ex.getMessage() + "<br>"));
                            updateTableCellWithState(anAddress, notAvailableState);
                        } else {
                            fileContents = nodeTypeInvestigator.getDefaultEmApplicationsFileContents(nodeType);
                        }
                    } else {
                        panel.add(new JLabel("<html>No information available.<br>" + ex.getMessage() + "<br>"));
                        updateTableCellWithState(anAddress, notAvailableState);
                    }
                }
                if ("" != fileContents) {
                    LOG.finest("emapplications.xml file contents:\n" + "    " + fileContents);
                    // Apps and resources are parsed from the same text; the first app's node type
                    // labels the panel.
                    ArrayList<EmApplicationInfo> emApps = EmApplicationInfoFactory.constructEmAppInfos(fileContents);
                    ArrayList<ResourceInfo> resInfos = ResourceInfoFactory.constructResourceInfos(fileContents);
                    if (emApps.size() > 0) {
                        nodeTypeLabel.setText("Node type: " + emApps.get(0).getNodeType());

                        // Make a panel with the available emapplications
                        JPanel radioButtonPanel = putEmAppInfoButtonsInPanel(emApps, resInfos, url);
                        panel.add(radioButtonPanel, BorderLayout.WEST);
                        // Apps are returned only when at least one was parsed, so the caller's
                        // list stays empty otherwise.
                        emappsToReturn.addAll(emApps);
                    }
                    if (resInfos.size() > 0) {
                        resourceInfosToReturn.addAll(resInfos);
                    }
                }
            }
        }
        return panel;
    }

    /**
     * The UI table element holding the anAddress should be updated with the
     * nodeType.
     *
     * @param anAddress
     *            A String with the address of the element to be updated.
     * @param nodeType
     *            A String with the node type.
     */
    private void updateTableCellWithNodeTypeAndState(String nodeType, String anAddress, String availability) {
        LOG.finer("updateTableCellWithNodeTypeAndState nodeType: " + nodeType);
        // TableElement has no setters, so each map holding the address gets a new element with the
        // new type and state.
        TableElement element = visitedURLsAll.get(anAddress);
        if (null != element) {
        	if(element.getType() != nodeType || element.getState() != availability) {
                    TableElement newElement = new TableElement(element.getAddress(), element.getName(), element.getComment(), nodeType, availability);
                    visitedURLsAll.put(anAddress, newElement);
                    // The selection listener is detached while the row is refreshed. This runs on
                    // the event thread, so updateTableRow completes synchronously here, and its
                    // reselection would otherwise reach valueChanged, which can refill the fields
                    // and start another search.
                    allNodesList.getSelectionModel().removeListSelectionListener(tableListenerForAllNEs);
                    updateTableRow(ALL_PANE, newElement);
                    allNodesList.getSelectionModel().addListSelectionListener(tableListenerForAllNEs);
        	}
        }

        // A favorite also appears in the All map, so both rows are refreshed.
        element = visitedURLsFavo.get(anAddress);
        if (null != element) {
        	if(element.getType() != nodeType || element.getState() != availability) {
                    TableElement newElement = new TableElement(element.getAddress(), element.getName(), element.getComment(), nodeType, availability);
                    visitedURLsFavo.put(anAddress, newElement);
                    favoNodesList.getSelectionModel().removeListSelectionListener(tableListenerForFavorites);
                    updateTableRow(FAVO_PANE, newElement);
                    favoNodesList.getSelectionModel().addListSelectionListener(tableListenerForFavorites);
        	}
        }
    }

        /**
         * Updates the UI with the state
         * 
         * @param anAddress
         *                A String with the address of the element to be updated.
         * @param availability
         */
        private void updateTableCellWithState(String anAddress, String availability) {
            // Called from the search thread. Hashtable puts are synchronized, and updateTableRow
            // re-posts the row change to the event thread. Unlike the node type variant, it keeps
            // the selection listeners attached.
            LOG.finer("updateTableCellWithState anAddress is: " + anAddress + " availability is:" + availability);
            TableElement element = visitedURLsAll.get(anAddress);
            if (null != element) {
                if(element.getState() != availability) {
                    TableElement newElement = new TableElement(element.getAddress(), element.getName(), element.getComment(), element.getType(), availability);
                    visitedURLsAll.put(anAddress, newElement);
                    updateTableRow(ALL_PANE, newElement);
                }
            }
            element = visitedURLsFavo.get(anAddress);
            if (null != element) {
                if(element.getState() != availability) {
                    TableElement newElement = new TableElement(element.getAddress(), element.getName(), element.getComment(), element.getType(), availability);
                    visitedURLsFavo.put(anAddress, newElement);
                    updateTableRow(FAVO_PANE, newElement);
                }
            }
        }

    /**
     * Set the corresponding table row for the selected tab to
     * element.getName()element.getComment()element.getType()element.getState()
     * 
     * @param tab
     *                An int with the index of the tab to be updated. ALL_PANE or
     *                FAVO_PANE
     * @param element
     *                A TableElement with the new data.
     */
    private void updateTableRow(final int tab, final TableElement element) {
        // Off the event thread, the same call is re-posted through invokeLater, so callers on any
        // thread can use it.
        if (SwingUtilities.isEventDispatchThread()) {
            LOG.finer("updateTableRow, tab: " + tab + " element address: " + element.getAddress());
            TableSorter sorter = null;
            if (tab == FAULTY_PANE) {
                return;
            } else if (tab == ALL_PANE) {
                // All NEs tab
                sorter = sorterAll;
            } else {
                // Favorites tab
                sorter = sorterFavo;
            }
            // The row reselected afterwards belongs to the visible tab's table, which need not be
            // the table updated.
            int selectedTab = tabbedPane.getSelectedIndex();
            JTable theTable = ALL_PANE == selectedTab ? allNodesList : favoNodesList;
            int selectedRow = theTable.getSelectedRow();
            String anAddress = element.getAddress();
            DefaultTableModel model = (DefaultTableModel) sorter.getTableModel();
            @SuppressWarnings("rawtypes")
            Vector dataVector = model.getDataVector();
            String tmpAddr = "";
            // Rows are found by scanning the model's data vector for the address, ignoring case,
            // so i is a model index. Only the first match is changed.
            for (int i = 0; i < dataVector.size() && !stopAllThreads; i++) {
                tmpAddr = (String) ((Vector<?>) dataVector.elementAt(i)).elementAt(0);
                if (tmpAddr.equalsIgnoreCase(anAddress)) {
                    model.setValueAt(element.getName(), i, 1);
                    model.setValueAt(element.getComment(), i, 2);
                    if (showAllFoundEmApplications) {
                        if (includeNodeType) {
                            model.setValueAt(element.getType(), i, 3);
                            model.setValueAt(element.getState(), i, 4);
                        } else {
                            model.setValueAt(element.getState(), i, 3);
                        }
                    }
                    break;
                }
            }

            // Show that the updated row is selected again.
            try {
                // A selected row of -1 makes this throw; the exception is only logged.
                theTable.setRowSelectionInterval(selectedRow, selectedRow);
            } catch (Exception ex) {
                LOG.fine("Exception in updateTableRow while doing setRowSelectionInterval: " + ex.getMessage());
            }
        } else {
            Runnable updater = new Runnable() {
                public void run() {
                    updateTableRow(tab, element);
                }
            };
            SwingUtilities.invokeLater(updater);
        }
    }

    // Returns null if address not valid or a valid URL converted
    // from the string to an address where the String contains both
    // protocol, address and port.
    private URL getUrl(String host) {
        if (null == host || host.equals("")) {
            return null;
        }
        URL url = null;
        try {
            url = new URL(HTTP + PROTOCOL_ADDRESS_DIVIDER + host);
        } catch (MalformedURLException e) {
            return null;
        }
        String anAddress = url.getHost();
        if (url.getPort() == -1) {
            int tmpPort = url.getDefaultPort();
            try {
                url = new URL(HTTP, anAddress, tmpPort, "");
            } catch (MalformedURLException e) {
                return null;
            }
        }
        int port = url.getPort();

        // Returns null when the host does not resolve.
        if (!isAddressAndPortValid(anAddress, port)) {
            return null;
        }
        return url;
    }

    private boolean isAddressAndPortValid(String anAddress, int port) {
        try {
            // The InetSocketAddress constructor tries to resolve the host name, so this blocks on
            // name lookup; an unresolved host or a port outside 0 to 65535 gives false.
            InetSocketAddress isa = new InetSocketAddress(anAddress, port);
            if (!isa.isUnresolved()) {
                return true;
            } else {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private JPanel putEmAppInfoButtonsInPanel(ArrayList<EmApplicationInfo> emAppInfos, ArrayList<ResourceInfo> resources, URL hostUrl) {
        LOG.finer("putEmAppInfoButtonsInPanel number of emAppInfos: " + emAppInfos.size() + " hostUrl: " + hostUrl);
        // Puts the RadioButtons in a panel
        JPanel radioButtonPanel = new JPanel();
        // One row per app: an icon label followed by the app's own radio button.
        radioButtonPanel.setLayout(new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS));

        // The shared group keeps at most one app selected, which the path getters rely on.
        ButtonGroup buttonGroup = new ButtonGroup();
        JPanel p;
        for (int i = 0; i < emAppInfos.size(); i++) {
            buttonGroup.add(emAppInfos.get(i).getButton());
            // Icon bytes may come from a jar fetched from the node, so this runs on the search
            // thread.
            byte[] iconBytes = getIconBytesForEmApplicationInfo(emAppInfos.get(i), resources, hostUrl);
            JLabel label = new JLabel("");
            if (iconBytes.length > 0) {
                ImageIcon icon = new ImageIcon(iconBytes);
                label.setIcon(icon);
            } else {
                // Apps without an icon get a blank 16 by 10 label in its place.
                label.setPreferredSize(new Dimension(16, 10));
            }
            p = new JPanel(new FlowLayout(FlowLayout.LEADING));
            p.add(label);
            p.add(emAppInfos.get(i).getButton());
            radioButtonPanel.add(p);
        }
        return radioButtonPanel;
    }

    /*
     * Update the emapplication panel to show that we are searching for available
     * emapplications. Also, disable the connect button.
     */
    private void updateApplicationsPanel(String anAddress) {
        LOG.finer("updateApplicationsPanel, + anAddress: " + anAddress + " Thread: " + Thread.currentThread().getName());
        // Shows a searching message and disables Connect until results arrive.
        availableEmAppsPanel.removeAll();
        availableEmAppsPanel.add(new JLabel("Searching EM applications..."));
        availableEmAppsPanel.revalidate();
        availableEmAppsPanel.repaint();
        btConnect.setEnabled(false);
        LOG.finest("updateApplicationsPanel before setting currentEmAppInfos to null " + Thread.currentThread().getName());

        LOG.finest("updateApplicationsPanel got the lockForCurrentEmApp " );
        // Clearing the lists marks the search pending; the Connect focus handler and the path
        // getters treat null as no apps.
        currentEmAppInfos = null;
        currentResourceInfos = null;
        updatePanelWithAvailableEmApplications(anAddress);
    }

    /** Listner for all NEs table list */
    class TableListenerForAllNEs implements ListSelectionListener {
        /**
         * Last handled selection. Events that leave the selected indices unchanged are ignored,
         * which absorbs the repeated events one selection change can fire.
         */
        int[] prevSelectedIndices = new int[0];
        void resetSelection() {
            prevSelectedIndices = new int[0];
        }
        public void valueChanged(ListSelectionEvent e) {
            LOG.finest("valueChanged in TableListenerForAllNEs");
            boolean newSelection = false;
            int[] newSelectedIndices = allNodesList.getSelectedRows();

            if (prevSelectedIndices.length == newSelectedIndices.length) {
                for (int n = 0; n < prevSelectedIndices.length; n++) {
                    if (prevSelectedIndices[n] != newSelectedIndices[n]) {
                        newSelection = true;
                        break;
                    }
                }
            } else {
                newSelection = true;
            }
            if (newSelection) {
                prevSelectedIndices = newSelectedIndices;
                // With nothing selected but text in the address field, no branch runs and the
                // buttons keep their state.
                if(newSelectedIndices.length == 0 && addressField.getText().length() < 1) {
                    // None selected and address field is empty
                    btConnect.setEnabled(false);
                    btRemove.setEnabled(false);
                } else if (newSelectedIndices.length == 1) {
                    //A single NE is selected in the list
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(true);
                    btAdd.setEnabled(false);
                    LaunchFrame.getRootPane().setDefaultButton(btConnect);
    	    	    int selectedRow = allNodesList.getSelectedRow();
    	    	    address = (String) allNodesList.getValueAt(selectedRow, 0);
    	    	    name  = (String) allNodesList.getValueAt(selectedRow, 1);
    	    	    comment = (String) allNodesList.getValueAt(selectedRow, 2);
    	    	    // Raised around the setText calls so the caret listeners return early instead
    	    	    // of clearing this selection and filtering the table.
    	    	    tableListOwnsAddressfieldAll = true;
    	    	    addressField.setText(address);
    	    	    nameField.setText(name);
    	    	    commentField.setText(comment);
    	    	    tableListOwnsAddressfieldAll = false;
    	    	    LOG.finest("valueChanged in TableListenerForAllNEs, address selected: " + address);

                    // In EM mode selecting a row starts the app search for its address.
                    if (showAllFoundEmApplications) {
                        updateApplicationsPanel(address);
		    }
	        } else if (newSelectedIndices.length > 1) {
                    // Multiple NEs are selected in th list
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(false);
                    btAdd.setEnabled(false);
                    // Several rows selected: only Remove applies, so the fields are emptied
                    // without triggering a filter.
                    tableListOwnsAddressfieldAll = true;
                    addressField.setText("");
                    nameField.setText("");
                    commentField.setText("");
                    tableListOwnsAddressfieldAll = false;
                }
            }
        }
    }

    /** Listener for favorites table list */
    class TableListenerForFavorites implements ListSelectionListener {
        /**
         * Same logic as the All list listener, with its own previous selection and ownership flag.
         */
        int[] prevSelectedIndices = new int[0];

        void resetSelection() {
            prevSelectedIndices = new int[0];
        }

        public void valueChanged(ListSelectionEvent e) {
            LOG.finest("valueChanged in TableListenerForFavorites");
            boolean newSelection = false;
            int[] newSelectedIndices = favoNodesList.getSelectedRows();

            if (prevSelectedIndices.length == newSelectedIndices.length) {
                for (int n = 0; n < prevSelectedIndices.length; n++) {
                    if (prevSelectedIndices[n] != newSelectedIndices[n]) {
                        newSelection = true;
                        break;
                    }
                }
            } else {
                newSelection = true;
            }
            if (newSelection) {
                prevSelectedIndices = newSelectedIndices;
                if (newSelectedIndices.length == 0 && addressField.getText().length() < 1) {
                    // None selected and address field is empty
                    btConnect.setEnabled(false);
                    btRemove.setEnabled(false);
                } else if (newSelectedIndices.length == 1) {
                    // one row selected
                    btRemove.setEnabled(true);
                    btConnect.setEnabled(true);
                    btAdd.setEnabled(false);
                    LaunchFrame.getRootPane().setDefaultButton(btConnect);
    	    	    int selectedRow = favoNodesList.getSelectedRow();
    	    	    address = (String) favoNodesList.getValueAt(selectedRow, 0);
    	    	    name = (String) favoNodesList.getValueAt(selectedRow, 1);
    	    	    comment = (String) favoNodesList.getValueAt(selectedRow, 2);
    	    	    tableListOwnsAddressfieldFavo = true;
    	    	    addressField.setText(address);
    	    	    nameField.setText(name);
    	    	    commentField.setText(comment);
    	    	    tableListOwnsAddressfieldFavo = false;
    	    	    LOG.finest("TableListenerForFavorites, one address selected: " + address);
		    if (showAllFoundEmApplications) {
                        updateApplicationsPanel(address);
                    }
                } else if (newSelectedIndices.length > 1) {
                    // Multiple rows are selected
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

    /** Listener for address txt field on the panel */
    class AddressFieldFocusListener implements FocusListener {
        /**
         * Entering the field hides stale app results and disables Connect until the text is
         * checked on leaving.
         */
        public void focusGained(FocusEvent e) {
            if (showAllFoundEmApplications) {
                availableEmAppsPanel.removeAll();
                availableEmAppsPanel.revalidate();
                availableEmAppsPanel.repaint();
            }
            btConnect.setEnabled(false);
        }
        public void focusLost(FocusEvent e) {
            // Leaving with a resolvable address starts the app search in EM mode, or otherwise
            // enables Connect and makes it the default; an invalid address leaves Connect
            // disabled. This local address hides the field of the same name.
            String address = addressField.getText().trim();
            boolean validaddress = null != getUrl(address);
            if (validaddress) {
                if (showAllFoundEmApplications) {
                    updatePanelWithAvailableEmApplications(address);
                } else {
                    btConnect.setEnabled(true);
                    LaunchFrame.getRootPane().setDefaultButton(btConnect);
                }
            }
        }
    }

    /** Listener for address txt field on the panel */
    class AddressFieldListener implements CaretListener {
        /**
         * Runs on every caret move, including those from setText.
         */
        public void caretUpdate(CaretEvent e) {
            Hashtable<String, TableElement> soucrceHash = null;
            int selectedTab = tabbedPane.getSelectedIndex();
            String searchString = null;
            final String inputField = addressField.getName();
            searchString = addressField.getText().trim();
            btAdd.setEnabled(true);
            // Add is enabled only while the trimmed address is not blank.
            if(addressField == null || searchString.equals("")) {
                btAdd.setEnabled(false);
            }
            if (selectedTab == ALL_PANE) {
                // All NEs tab
                soucrceHash = visitedURLsAll;
                // The tab index picks the map; any index other than ALL_PANE, including -1, uses
                // favorites.
                if(tableListOwnsAddressfieldAll) {
                    return; // Go no further
                }
                allNodesList.clearSelection();
            } else {
                // Favorites tab
                soucrceHash = visitedURLsFavo;
                if(tableListOwnsAddressfieldFavo) {
                    return; // Go no further
                }
                favoNodesList.clearSelection();
            }
            final String lookupStr = searchString;
            final Hashtable<String, TableElement> hash = soucrceHash;
            final int tab = selectedTab;
            class SearchRunner implements Runnable {
                public void run() {
                    lookup(tab, inputField, lookupStr, hash);
                }
            }
            // The lookup runs directly on the calling thread.
            Runnable lookupRunner = new SearchRunner();
            // The lookup runs synchronously on the event thread, filtering by the address column.
            lookupRunner.run();
        }
    }

    /** Listener for name txt field on the panel */
    class NameFieldListener implements CaretListener {
        /**
         * Add still depends on the address field, but filtering uses the name field's text on the
         * name column.
         */
        public void caretUpdate(CaretEvent e) {
            Hashtable<String, TableElement> soucrceHash = null;
            int selectedTab = tabbedPane.getSelectedIndex();
            String searchString = null;
            final String inputField = nameField.getName();
            searchString = addressField.getText().trim();
            btAdd.setEnabled(true);
            if(addressField == null || searchString.equals("")) {
                btAdd.setEnabled(false);
            }
            if(selectedTab == ALL_PANE) {
                // All NEs tab
                soucrceHash = visitedURLsAll;
                if(tableListOwnsAddressfieldAll) {
                    return; // Go no further
                }
                allNodesList.clearSelection();
            } else {
                // Favorites tab
                soucrceHash = visitedURLsFavo;
                if(tableListOwnsAddressfieldFavo) {
                    return; // Go no further
                }
                favoNodesList.clearSelection();
            }
            // Filtering text is the name field, while searchString above only drives the Add
            // button.
            final String lookupStr = nameField.getText().trim();
            final Hashtable<String, TableElement> hash = soucrceHash;
            final int tab = selectedTab;
            class SearchRunner implements Runnable {
            	public void run() {
                    lookup(tab, inputField, lookupStr, hash);
            	}
            }
            // The lookup runs directly on the calling thread.
            Runnable lookupRunner = new SearchRunner();
            lookupRunner.run();
        }
    }

    /** Listener for comment txt field on the panel */
    class CommentFieldListener implements CaretListener {
        /**
         * Comment field variant: filters the comment column, and the lookup is skipped once
         * stopAllThreads is set.
         */
        public void caretUpdate(CaretEvent e) {
            Hashtable<String, TableElement> soucrceHash = null;
            int selectedTab = tabbedPane.getSelectedIndex();
            String searchString = null;
            final String inputField = commentField.getName();
            searchString = addressField.getText().trim();
            btAdd.setEnabled(true);
            if(addressField == null || searchString.equals("")) {
                btAdd.setEnabled(false);
            }
            if(selectedTab == ALL_PANE) {
                // All NEs tab
                soucrceHash = visitedURLsAll;
                if(tableListOwnsAddressfieldAll) {
                    return; // Go no further
                }
                allNodesList.clearSelection();
            } else {
                // Favorites tab
                soucrceHash = visitedURLsFavo;
                if(tableListOwnsAddressfieldFavo) {
                    return; // Go no further
                }
                favoNodesList.clearSelection();
            }
            final String lookupStr = commentField.getText().trim();
            final Hashtable<String, TableElement> hash = soucrceHash;
            final int tab = selectedTab;
            class SearchRunner implements Runnable {
                public void run() {
                	if (!stopAllThreads) {
                	    lookup(tab, inputField, lookupStr, hash);
                	}                    
            	}
            }
            // The lookup runs directly on the calling thread.
            Runnable lookupRunner = new SearchRunner();
            lookupRunner.run();
        }
    }
    /**
     * Holder class for the table lists The ListSelectionModel doesn't hold the
     * actual values, just which each on the selected.
     */
    class TableElement {

        /**
         * Immutable; every change in this class builds a new instance and puts it back into the
         * map under the same address.
         */
        private String elementAddress;
        private String elementName;
        private String elementComment;
        private String elementType;
        private String elementState;

        public TableElement(String anAddress, String aName, String aComment,
                String aType, String aState) {
            elementAddress = anAddress;
            elementName = aName;
            elementComment = aComment;
            elementType = aType;
            elementState = aState;
        }

        /**
         * Leaves the type empty.
         */
        public TableElement(String anAddress, String aName, String aComment, String aState) {
            this(anAddress, aName, aComment, "", aState);
        }

        public String getAddress() {
            return elementAddress;
        }

        public String getName() {
            return elementName;
        }

        public String getComment() {
            return elementComment;
        }

        public String getType() {
            return elementType;
        }

        public String getState() {
            return elementState;
        }
    }

    /**
     * Listen for clicking the right mouse button on the three text input fields.
     * Clean input fields from all content.
     *
     */
    class PopupListener extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * The popup trigger arrives on press on some platforms and on release on others, so both
         * events are checked.
         */
        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    
    /**
     * Updates the table lists with state information. Starts a separate thread
     * to make the updates.
     * 
     */
    class StateUpdater implements Runnable {
        /**
         * Set by stopUpdating (F4) to end the current pass after the node being probed; cleared by
         * startUpdating and when a pass ends.
         */
        private volatile boolean stopWork = false;
        /**
         * True while a pass runs; startUpdating checks it to avoid starting a second thread.
         */
        private volatile boolean working = false;

        public boolean isUpdating() {
            LOG.finer("isUpdating returning " + working);
            return working;
        }

        /**
         * stopWork is cleared before the check, so an earlier stop request does not cancel this
         * start.
         */
        public void startUpdating() {
            LOG.finer("startUpdating called");
            stopWork = false;
            if (!working) {
                LOG.finer("Starting new stateColumnUpdaterThread");
                Thread thread = new Thread(this, "stateColumnUpdaterThread");
                thread.start();
            }
        }

        public void stopUpdating() {
            LOG.finer("Settin stopWork to true");
            stopWork = true;
        }

    	/**
    	 * Probes each node in the map and replaces its entry with state 'Available' or 'Not
    	 * available', pausing 20 ms between nodes. Unless stopAllThreads is set, the table is then
    	 * rebuilt on the event thread.
    	 */
    	public void updateHashLists(final int tab, Hashtable<String, TableElement> storedHash) {
            LOG.finer("updateHashLists: " + storedHash+ " Thread: " + Thread.currentThread().getName());
            Enumeration<TableElement> elements = storedHash.elements();
            while (elements.hasMoreElements() && !stopAllThreads && !stopWork) {
                TableElement tmpElem = elements.nextElement();
                // An address that getUrl rejects is marked 'Not available' without a probe.
                URL url = getUrl(tmpElem.getAddress());
                String refreshState = notAvailableState;
                if (null != url) {
                    boolean contact = nodeTypeInvestigator.contactWithNode(url);
                    LOG.finest("StateUpdater contact is: " + contact);
                    if (contact) {
                        refreshState = availableState;
                    }
                }
                // Only the value of an existing key is replaced, so the map's keys and the
                // enumeration stay the same.
                TableElement element = new TableElement(tmpElem.getAddress(), tmpElem.getName(), tmpElem.getComment(), tmpElem.getType(), refreshState);
                storedHash.put(tmpElem.getAddress(), element);
                // An interrupt during the pause is logged and the loop continues.
                try{
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    LOG.finer("updateHashLists caught InterruptedException in sleap");
                }
            }
            LOG.finest("stopAllThreads: " + stopAllThreads + " stopWork: "
                    + stopWork);
            if (!stopAllThreads) {
        	SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (!stopAllThreads) {
                            int selectedTab = tabbedPane.getSelectedIndex();
                            JTable theTable = (ALL_PANE == selectedTab) ? allNodesList : favoNodesList;
                            // The selected row index, not the address, is restored after the
                            // rebuild, so it may point at another node.
                            int selectedRow = theTable.getSelectedRow();
                            updateTableList(tab, storedHash);
                            if (-1 != selectedRow) {
                                theTable.setRowSelectionInterval(selectedRow, selectedRow);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Runs a pass over Favorites, then All.
         */
        public void run() {
            if (working) {
                LOG.finer("StateUpdater is already working. Will leave this run.");
            } else if (stopAllThreads) {
                LOG.finer("StateUpdater is already running. Will leave this run.");
                LOG.finer("StateUpdater detects stopAllThreads. Will leave this run.");
            } else if (stopWork) {
                LOG.finer("StateUpdater detects stopWork. Will leave this run.");
                // A stop requested before the thread got here is consumed and the pass skipped.
                stopWork = false;
            } else {
                working = true;
                updateHashLists(FAVO_PANE, visitedURLsFavo);
                LOG.finer("StateUpdater called updateHashLists with pane "
                        + FAVO_PANE);
                updateHashLists(ALL_PANE, visitedURLsAll);
                LOG.finer("StateUpdater called updateHashLists with pane "
                        + ALL_PANE);
                // Both flags are reset, so a later startUpdating can begin a new pass.
                working = false;
                stopWork = false;
            }
        }
    }
}
