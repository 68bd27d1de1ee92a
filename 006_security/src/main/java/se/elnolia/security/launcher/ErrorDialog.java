package se.elnolia.security.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;

/**
 Generic error message dialog with expandable area for stack trace or other 
 error information.
 */
public class ErrorDialog {
    /** Specific error message. */
    private String mySpecificMessage = null;

    /** Main error message. */
    private String myMainMessage = null;

    /** Exception to show error info from. */
    private Exception myException = null;

    String closeButtonLabel = null;

    /** Default label for close button: "Close". */
    private static final String DEFAULT_CLOSE_BUTTON_LABEL = "Close";

    /** "More..." option displays this string. */
    private String moreStr = "More >>";

    /** "Less..." option displays this string. */
    private String lessStr = "<< Less";

    /** Default rows of text area for StackTrace. */
    final int ROWS_DEFAULT = 10;

    /** Default columns of text area for StackTrace. */
    final int COLUMNS_DEFAULT = 60;

    /** Window object. */
    private JDialog jDialog = null;

    /** Contains text area for StackTrace. */
    private JScrollPane scrollPane = null;

    /** Text area for StackTrace. */
    private JTextArea detailsTextArea = null;

    /** LoweredBevelBorder. */
    protected final static Border loweredBorder = BorderFactory
            .createLoweredBevelBorder();

    /** Top level panel. */
    private JPanel northP = null;

    /** Panel for small icon. */
    private JPanel iconP = null;

    /** Label with small icon. */
    private JLabel errorLabel = null;

    /** Panel with message. */
    private JPanel messageP = null;

    /** Panel with message. */
    private JPanel northMessagePane = null;

    /** Panel with message. */
    private JPanel centerMessagePane = null;

    /** TextArea with message. */
    private JTextArea messageTextArea = null;

    /** Panel with button. */
    private JPanel buttonP = null;

    /** Button. */
    private JButton detailsB = null;

    /** Button. */
    private JButton closeBtn = null;

    /** TextArea with message. */
    private JTextArea specMessageTextArea = null;

    /**
     * Owner of the dialog; it is never made visible itself.
     */
    private JFrame frame = null;

    /**
     * Constructor that shows a dialog reporting an error. It uses the
     * specified main message as the main message.
     * 
     * @param mainMessage the main message
     * @param specificMessage the specific message
     */
    public ErrorDialog(String mainMessage, String specificMessage) {
        // With no exception there is no details button and the details area stays empty.
        this(mainMessage, specificMessage, null);
    }

    /**
     * Constructor that shows a dialog reporting an error. It uses the
     * specified main message as the main message.
     * 
     * @param mainMessage the main message
     * @param specificMessage the specific message
     * @param exception the exception causing the error
     */
    public ErrorDialog(String mainMessage, String specificMessage,
            Exception exception) {
        this(mainMessage, specificMessage, exception,
                DEFAULT_CLOSE_BUTTON_LABEL);
    }

    /**
     * Constructor that shows a dialog reporting an error. It uses the
     * specified main message as the main message.
     * 
     * @param mainMessage the main message
     * @param mySpecificMessage the specific message
     * @param myException the exception causing the error
     * @param closeButtonLabel label of close button
     */
    public ErrorDialog(String mainMessage, String mySpecificMessage,
            Exception myException, String closeButtonLabel) {
        // All fields must be assigned before initialize(), because the lazy getters read them
        // while building the components.
        this.myMainMessage = mainMessage;
        this.mySpecificMessage = mySpecificMessage;
        this.myException = myException;
        this.closeButtonLabel = closeButtonLabel;
        // The whole component tree is built here; nothing is shown until setVisible(true).
        initialize();
    }

    /* 
     * Shows the dialog modally if parameter is true, hides it otherwise.
     */
    public void setVisible(boolean pack) {
        if (pack) {
            // The window is packed on every show, so it fits the current preferred sizes. With the
            // details hidden, that covers only the messages and buttons.
            jDialog.pack();
            jDialog.setModal(true);
            // The dialog is modal, so this call blocks until the dialog is hidden or disposed, for
            // example by the close button.
            jDialog.setVisible(true);
            jDialog.toFront();
        } else
            jDialog.setVisible(false);
    }

    /**
     * This method initializes the dialog.
     */
    private void initialize() {
        try {
            // This sets the look and feel for the whole process, not just this dialog. On failure
            // the stack trace is printed and the current look and feel stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        frame = new JFrame();
        jDialog = new JDialog(frame, true);
        jDialog.setTitle("Error");
        // The north panel must be built before the scroll pane: getDetailsTextArea() reads the
        // background of messageP, which only getNorthP() creates, and would otherwise throw
        // NullPointerException.
        jDialog.getContentPane().add(getNorthP(), BorderLayout.NORTH);
        jDialog.getContentPane().add(getScrollPane(), BorderLayout.CENTER);
        jDialog.setResizable(true);
        // The owner frame is never shown and keeps its default location at the origin, so the
        // dialog appears about 200 pixels right of and below the screen corner.
        jDialog.setLocation(frame.getLocation().x + 200, frame.getLocation().y
                + 200);
    }

    /**
     * This method initializes scrollPane.
     * 
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
            scrollPane.setViewportView(getDetailsTextArea());
            // Hidden until the details button is pressed. BorderLayout skips invisible components,
            // so pack() leaves room only for the messages.
            scrollPane.setVisible(false);
        }
        return scrollPane;
    }

    /**
     * This method initializes detailsTextArea.
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getDetailsTextArea() {
        if (detailsTextArea == null) {
            detailsTextArea = new JTextArea();
            detailsTextArea.setName("detailsTextArea");
            // Ten rows by sixty columns give the preferred viewport size once the details are
            // shown. Without line wrap, long trace lines scroll horizontally.
            detailsTextArea.setRows(ROWS_DEFAULT);
            detailsTextArea.setColumns(COLUMNS_DEFAULT);
            detailsTextArea.setLineWrap(false);
            detailsTextArea.setEditable(false);
            detailsTextArea.setBorder(loweredBorder);
            // Matches the message panel background so the trace reads as part of the dialog;
            // messageP must already exist.
            detailsTextArea.setBackground(messageP.getBackground());
            detailsTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));
            if (myException != null) {
                ByteArrayOutputStream stackTraceStrOut = new ByteArrayOutputStream();
                // Auto-flush is required. printStackTrace writes through println, and without
                // flushing, part of the trace could stay in the writer's buffer when the bytes are
                // read back. Both sides use the platform default charset.
                PrintWriter stackTracePw = new PrintWriter(stackTraceStrOut,
                        true);
                myException.printStackTrace(stackTracePw);
                String stackTraceStr = stackTraceStrOut.toString();
                detailsTextArea.setText(stackTraceStr);
            }
        }
        return detailsTextArea;
    }

    /**
     * This method initializes northP.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getNorthP() {
        if (northP == null) {
            northP = new JPanel();
            northP.setLayout(new BorderLayout());
            northP.add(getIconP(), java.awt.BorderLayout.WEST);
            northP.add(getMessageP(), java.awt.BorderLayout.CENTER);
            northP.add(getButtonP(), java.awt.BorderLayout.SOUTH);
        }
        return northP;
    }

    /**
     * This method initializes iconP.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getIconP() {
        if (iconP == null) {
            iconP = new JPanel();
            iconP.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
            iconP.setLayout(new BorderLayout());
            iconP.add(getErrorLabel(), java.awt.BorderLayout.NORTH);
        }
        return iconP;
    }

    /**
     * Gets the label with the small icon.
     * 
     * @return the JLabel with the icon
     */
    private JLabel getErrorLabel() {
        if (errorLabel == null) {
            errorLabel = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));
        }
        return errorLabel;
    }

    /**
     * This method initializes messageP.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getMessageP() {
        if (messageP == null) {
            messageP = new JPanel();
            messageP.setLayout(new java.awt.BorderLayout());
            messageP.add(getNorthMessagePane(), java.awt.BorderLayout.NORTH);
        }
        return messageP;
    }

    /**
     * This method initializes northMessagePane.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getNorthMessagePane() {
        if (northMessagePane == null) {
            northMessagePane = new JPanel();
            northMessagePane.setLayout(new java.awt.BorderLayout());
            northMessagePane.add(getCenterMessagePane(), BorderLayout.CENTER);
        }
        return northMessagePane;
    }

    /**
     * This method initializes centerMessagePane.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getCenterMessagePane() {
        if (centerMessagePane == null) {
            centerMessagePane = new JPanel();
            centerMessagePane.setLayout(new java.awt.BorderLayout());
            centerMessagePane.setBorder(BorderFactory.createEmptyBorder(
                    20, 0, 20, 0));
            // The main message row is added only when there is a main message. The specific
            // message area is always added and is empty when there is none.
            if (myMainMessage != null)
                centerMessagePane.add(getMessageTextArea(),
                        java.awt.BorderLayout.NORTH);
            centerMessagePane.add(getSpecMessageTextArea(),
                    java.awt.BorderLayout.CENTER);
        }
        return centerMessagePane;
    }

    /**
     * This method initializes messageTextArea.
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getMessageTextArea() {
        if (messageTextArea == null) {
            messageTextArea = new JTextArea(myMainMessage);
            messageTextArea.setName("messageTextArea");
            // A fixed column count with word wrapping keeps long messages from widening the
            // dialog; they wrap onto more lines instead.
            messageTextArea.setColumns(COLUMNS_DEFAULT);
            messageTextArea.setLineWrap(true);
            messageTextArea.setWrapStyleWord(true);
            messageTextArea.setEditable(false);
            messageTextArea.setOpaque(false);
            Font font = messageTextArea.getFont();
            // Bold variant of the current font, same family and size.
            messageTextArea.setFont(new Font(font.getName(), Font.BOLD, font
                    .getSize()));
            messageTextArea.setForeground(Color.black);
            messageTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));
            messageTextArea.setSize(messageTextArea.getPreferredSize());
            messageTextArea.validate();
        }
        return messageTextArea;
    }

    /**
     * This method initializes buttonP.
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getButtonP() {
        if (buttonP == null) {
            buttonP = new JPanel();
            buttonP = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            // The details button is offered only with an exception, the only source of detail
            // text.
            if (myException != null)
                buttonP.add(getDetailsB(), null);
            buttonP.add(getCloseBtn(closeButtonLabel), null);
        }
        return buttonP;
    }

    /**
     * This method initializes detailsB.
     * 
     * @return javax.swing.JButton
     */
    private JButton getDetailsB() {
        if (detailsB == null) {
            detailsB = new JButton(moreStr);
            detailsB.setName("detailsB");
            detailsB.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The toggle state is read from the button text, so moreStr and lessStr must
                    // stay different.
                    if (detailsB.getText().equals(moreStr)) {
                        // A null preferred size returns to the size computed from rows and
                        // columns. The zero size in the other branch lets the scroll pane collapse
                        // in the layout.
                        scrollPane.setPreferredSize(null);
                        scrollPane.setVisible(true);
                        detailsB.setText(lessStr);
                        jDialog.pack();
                    } else {
                        scrollPane.setPreferredSize(new Dimension(0, 0));
                        scrollPane.setVisible(false);
                        detailsB.setText(moreStr);
                    }
                }
            });
        }
        return detailsB;
    }

    /**
     * Creates a JButton.
     *
     * @return javax.swing.JButton
     */
    private JButton getCloseBtn(String text) {
        if (closeBtn == null) {
            closeBtn = new JButton(text);
            closeBtn.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Disposing also ends the blocking modal setVisible(true) call.
                    jDialog.dispose();
                    frame.dispose();
                }
            });
        }
        return closeBtn;
    }

    /**
     * This method initializes specMessageTextArea.
     * 
     * @return javax.swing.JTextArea
     */
    private JTextArea getSpecMessageTextArea() {
        if (specMessageTextArea == null) {
            specMessageTextArea = new JTextArea();
            specMessageTextArea.setName("specMessageTextArea");
            StringBuffer str = new StringBuffer("");
            if (mySpecificMessage != null) {
                str.append(mySpecificMessage);
                // The trailing newline leaves an empty line below the specific message.
                str.append("\n");
            }
            specMessageTextArea.setText(str.toString());
            specMessageTextArea.setColumns(COLUMNS_DEFAULT);
            specMessageTextArea.setLineWrap(true);
            specMessageTextArea.setWrapStyleWord(true);
            specMessageTextArea.setEditable(false);
            specMessageTextArea.setOpaque(false);
            specMessageTextArea.setMargin(new java.awt.Insets(0, 2, 0, 5));
            specMessageTextArea.setSize(specMessageTextArea.getPreferredSize());
            specMessageTextArea.validate();
        }
        return specMessageTextArea;
    }
}
