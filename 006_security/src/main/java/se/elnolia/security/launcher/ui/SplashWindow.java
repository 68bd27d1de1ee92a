package se.elnolia.security.launcher.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import se.elnolia.security.launcher.ProgressListenerInterface;
import se.elnolia.security.launcher.cache.SplashVerifyListener;
import se.elnolia.security.launcher.cache.VerifyListener;
import se.elnolia.security.launcher.download.DownloadListener;
import se.elnolia.security.launcher.download.SplashDownloadListener;
import se.elnolia.security.launcher.util.Log;
import se.elnolia.security.launcher.util.PropertyManager;

/**
 * This is the implementation of {@link ProgressListenerInterface} which is
 * launched and used during launcher application startup.
 * @see ProgressListenerInterface
 */
final public class SplashWindow extends JFrame implements
        ProgressListenerInterface {
    
    private static final long serialVersionUID = 7656944529696762059L;

    private static transient Logger logger = Log.getLogger(SplashWindow.class.getName());

    /** Listener to handle download information. */
    transient DownloadListener downloadListener = null;

    /** Listener to handle verification information. */
    transient VerifyListener verifyListener = null;

    /** The info label. */
    volatile JLabel infoLabel;

    /** The product label. */
    volatile JLabel productLabel;

    /** The version label. */
    volatile JLabel versionLabel;

    /** The logo label. */
    volatile JLabel logoLabel;

    /** The status label. */
    volatile JLabel statusLabel;

    /** The Copyright label. */
    volatile JLabel copyrightLabel;

    /** The progress bar. */
    volatile JProgressBar progressBar;

    /** The progress label. */
    volatile JLabel progressLabel;

    /** The download feedback panel. */
    volatile JPanel downloadFeedbackPanel;

    volatile JTextArea finfaTextArea;

    volatile JScrollPane finfaScrollPane;

    /** The progress panel. */
    volatile JPanel progressPanel;

    JPanel framePanel;

    JPanel splashPanel;
    
    Color ericBlue = new Color(0, 40, 94);
    
    boolean firstText = true;

    private transient PropertyManager pm;

    /**
     * Creates a <code>SplashWindow</code> to handle status information on
     * screen.
     */
    public SplashWindow(String productVersion, String revision) {
        super();

        pm = PropertyManager.getInstance(getClass().getClassLoader());
        // splash_logo.png is looked up relative to this class's package, so it must be packaged
        // next to it.
        logoLabel = new JLabel(new ImageIcon(getClass().getResource(
                "splash_logo.png")));
        logoLabel.setLayout(new BoxLayout(logoLabel, BoxLayout.Y_AXIS));

        // The logo column width of 140 plus the 415 of splashPanel gives the 555 width of
        // framePanel. All three share the height 297.
        logoLabel.setPreferredSize(new Dimension(140, 297));
        logoLabel.setBorder(BorderFactory.createEmptyBorder());
        logoLabel.setBackground(ericBlue);

        // Gives e.g. "2.1 Rev B" for productVersion "2.1" and revision "B". A null argument
        // appears as the text "null".
        StringBuffer versionString = new StringBuffer();
        versionString.append(productVersion);
        versionString.append(" Rev ").append(revision);

        String productName = pm.getString("se.elnolia.security.launcher.productname", false);
        
        productLabel = new JLabel(productName, JLabel.LEFT);
        productLabel.setFont(new Font("Arial", Font.PLAIN, 20));
        productLabel.setForeground(Color.white);
        
        versionLabel = new JLabel(versionString.toString(), JLabel.LEFT);
        versionLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        versionLabel.setForeground(Color.white);
        
        infoLabel = new JLabel();
        infoLabel.setFont(new Font("Arial", Font.PLAIN,12));
        infoLabel.setForeground(Color.white);
        infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        statusLabel = new JLabel();
        statusLabel.setFont(new Font("Arial", Font.PLAIN,12));
        statusLabel.setForeground(Color.white);
        
        progressLabel = new JLabel();
        progressLabel.setFont(new Font("Arial", Font.PLAIN,12));
        progressLabel.setForeground(Color.white);

        progressBar = new JProgressBar();
        progressBar.setBorderPainted(false);
        progressBar.setBackground(Color.white);
        progressBar.setForeground(new Color(49,156,206));
        progressBar.setMinimum(0);
        progressBar.setPreferredSize(new Dimension(340, 10));

        copyrightLabel = new JLabel(pm.getString("se.elnolia.security.launcher.copyright", false));
        copyrightLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        copyrightLabel.setForeground(Color.white);
        
        splashPanel = new JPanel();
        splashPanel.setPreferredSize(new Dimension(415, 297));
        splashPanel.setBackground(ericBlue);
        // Insets are top, left, bottom, right, in pixels.
        splashPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 60));

        splashPanel.setLayout(new BoxLayout(splashPanel,BoxLayout.Y_AXIS));
        
        // The struts add up to 170 pixels of the 257 left between the 20 pixel top and bottom
        // borders.
        splashPanel.add(Box.createVerticalStrut(50));
        splashPanel.add(productLabel);
        splashPanel.add(Box.createVerticalStrut(15));
        splashPanel.add(versionLabel);
        splashPanel.add(Box.createVerticalStrut(5));
        splashPanel.add(infoLabel);
        splashPanel.add(statusLabel);
        splashPanel.add(Box.createVerticalStrut(40));
        splashPanel.add(progressBar);
        splashPanel.add(Box.createVerticalStrut(5));
        splashPanel.add(progressLabel);
        splashPanel.add(Box.createVerticalStrut(55));
        splashPanel.add(copyrightLabel);
        
        framePanel = new JPanel();
        framePanel.setPreferredSize(new Dimension(555, 297));
        framePanel.setBackground(ericBlue);
        framePanel.setLayout(new BorderLayout());
        framePanel.add(logoLabel, BorderLayout.WEST);
        logoLabel.setVerticalAlignment(SwingConstants.TOP);
        framePanel.add(splashPanel, BorderLayout.CENTER);
        
        // This must run before the frame is first packed or shown. Swing refuses to change
        // decoration once the frame is displayable.
        setUndecorated(true);
    }

    /** Show the splash window on screen. */
    public void showSplash() {
        logger.finest("");

        // Adding the content, packing and showing all run on the event dispatch thread, even when
        // this is called from another thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getContentPane().add(framePanel, BorderLayout.WEST);
                pack();
                Dimension screenSize = Toolkit.getDefaultToolkit()
                        .getScreenSize();
                // The position is taken from the packed window's 555 by 297 size. On a 1920 by 1080
                // screen the top-left corner goes to 683, 392.
                Dimension splashSize = getSize();
                setLocation(screenSize.width / 2 - splashSize.width / 2,
                        screenSize.height / 2 - splashSize.height / 2);
                setVisible(true);
            }
        });
    }

    /**
     * Closes the splash window from screen and removes all handles accordingly.
     */
    public void removeSplash() {
        // Hiding and disposing are queued behind any label updates already posted, so those run
        // first.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(false);
                dispose();
                logger.finer("close");
            }
        });
    }

    private String statusMsg = "";
    /**
     * Displays the specified text in the status label.
     * @param status
     *            The text displayed in the label.
     * @see ProgressListenerInterface#setStatus(java.lang.String)
     */
    public synchronized void setStatus(String status) {
        // The runnable reads statusMsg when it executes. If another setStatus arrives before then,
        // the later text is the one shown.
        statusMsg = status;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Each message type clears the other two labels and resets the bar to an empty
                // determinate scale of 0 to 10000, so only the latest kind of feedback is visible.
                progressBar.setMaximum(10000);
                progressBar.setValue(0);
                progressBar.setIndeterminate(false);
                progressLabel.setText("");
                infoLabel.setText("");
                statusLabel.setText(statusMsg);
            }
        });
    }

    private String infoMsg = "";

    /**
     * Displays the specified text in the information label.
     * @param info
     *            The text displayed in the label.
     * @see ProgressListenerInterface#setInfo(java.lang.String)
     */
    public synchronized void setInfo(String info) {
        infoMsg = info;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText("");
                progressLabel.setText("");
                progressBar.setMaximum(10000);
                progressBar.setValue(0);
                progressBar.setIndeterminate(false);
                infoLabel.setText(infoMsg);
            }
        });
    } 

    private String progressOp = "";

    private int progressSoFar;
    
    private int progressTotal;

    /**
     * Sets the indicator of the progress bar and the operation label for the
     * specified operation.
     * @param operation
     *            The operation being performed.
     * @param sofar
     *            The value representing the current state of the progress
     *            indicator.
     * @param total
     *            The maximum value for the progress indicator, or -1 for an
     *            indeterminate progress bar.
     * @see ProgressListenerInterface#setProgress(java.lang.String, int, int)
     */
    public synchronized void setProgress(String operation, int sofar, int total) {
        // All three fields are read later on the event thread. The synchronized modifier only
        // orders writes between callers.
        progressOp = operation;
        progressSoFar = sofar;
        progressTotal = total;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText("");
                infoLabel.setText("");
                progressLabel.setText(progressOp);
                // A total of -1 switches to indeterminate without touching value or maximum. Any
                // other total becomes the maximum, e.g. sofar 250 of total 1000 fills a quarter of
                // the bar.
                if (progressTotal == -1) {
                    progressBar.setIndeterminate(true);
                } else {
                    if (progressBar.getMaximum() != progressTotal) {
                        progressBar.setMaximum(progressTotal);
                    }
                    progressBar.setValue(progressSoFar);
                    progressBar.setIndeterminate(false);
                }
            }
        });
    } 

    /**
     * Gets a listener to monitor the downloading of files from the deployment.
     * @return A {@link DownloadListener} listener.
     * @see ProgressListenerInterface#getDownloadListener()
     */
    public synchronized DownloadListener getDownloadListener() {
        // The listener is created lazily and reused. Because the method is synchronized,
        // concurrent callers get the same instance.
        if (downloadListener == null)
            downloadListener = new SplashDownloadListener(this);
        return downloadListener;
    }

    /**
     * Gets a listener to monitor the verification of files downloaded to local
     * cache.
     * @return A {@link VerifyListener} listener.
     * @see ProgressListenerInterface#getVerifyListener()
     */
    public synchronized VerifyListener getVerifyListener() {
        if (verifyListener == null)
            verifyListener = new SplashVerifyListener(this);
        return verifyListener;
    }

    private Object updater = null;

    /**
     * Sets the updater object.
     * @param updater
     *            The updater object, may be <code>null</code>.
     * @see ProgressListenerInterface#setUpdater(Object)
     */
    public void setUpdater(Object updater) {
        // The value is only stored and returned. The window's display code does not use it.
        this.updater = updater;
    }

    /**
     * Gets the updater object.
     * @return The object set by {@link #setUpdater(Object)} or
     *         <code>null</code> if there is no object specified.
     */
    public Object getUpdater() {
        return updater;
    }

    /**
     * Closes the progress window and removes all handles accordingly.
     * @see ProgressListenerInterface#close()
     */
    public synchronized void close() {
        // removeSplash queues its own runnable, so the window goes away two event-queue hops
        // later, after any updates posted before close.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                removeSplash();
            }
        });
    }

    static Class loadClass(String className) {
        try {
            return Class.forName (className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }

} // end class SplashWindow
