/*
 * Holds the details parsed for one application entry: its type, node type, display name, config
 * file path, icon resource values and the radio button created for it. The type comes from the
 * constructor. The type, name, config file, node type and button setters are protected, so the
 * factory in this package fills them, while the icon setters are public. toString joins every
 * field into a multi-line text that the factory writes to its log.
 */
package se.elnolia.security.starter.investigator;

import javax.swing.JRadioButton;

/**
 * This class contains information about the GUI part of an application. <br>
 * Example of information it can contain:<br>
 * presentationName = Element Manager <br>
 * applicationType = EM <br>
 * configfile = /em/em.xml <br>
 * iconResourceName = nms_em_launch_icon <br>
 * iconResourcePath = /em/emlogo.gif <br>
 */
public class EmApplicationInfo {

    private String applType;
    private String presentationName;
    private String configfile;
    private String nodeType;
    /**
     * The icon values start as empty strings, so an entry with no icon resource returns "" from
     * these getters, while the presentation name, config file and node type stay null until set.
     */
    String iconResourceName = "";
    String iconResourcePath = "";
    String iconResourceRefSee = "";

    /**
     * Application type values; the factory preselects the button of an entry whose type equals
     * APPLICATION_TYPE_EM.
     */
    public final static String APPLICATION_TYPE_EM = "EM";
    public final static String APPLICATION_TYPE_EM_TOOL = "EM_TOOL";

    /**
     * Stays null until the factory reads a presentation name, which also becomes the button label.
     */
    JRadioButton button;

    public EmApplicationInfo(String applicationType) {
        applType = applicationType;
    }
    
    public String getApplicationType() {
        return applType;
    }
    
    protected void setApplicationType(String applicationType) {
        applType = applicationType;
    }

    public String getPresentationName() {
        return presentationName;
    }

    protected void setPresentationName(String presentationName) {
        this.presentationName = presentationName;
    }

    public String getConfigFileName() {
        return configfile;
    }

    protected void setConfigFileName(String configFileName) {
        this.configfile = configFileName;
    }
    public String getNodeType() {
        return nodeType;
    }
    
    protected void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    /**
     * @return the name of the icon resource
     */
    public String getIconResourceName() {
        return iconResourceName;
    }

    public void setIconResourceName(String iconResourceName) {
        this.iconResourceName = iconResourceName;
    }

    /**
     * @return the path of the icon resource
     */
    public String getIconResourcePath() {
        return iconResourcePath;
    }

    public void setIconResourcePath(String iconResourcePath) {
        this.iconResourcePath = iconResourcePath;
    }

    public String getIconResourceRefSee() {
        return iconResourceRefSee;
    }

    public void setIconResourceRefSee(String iconResourceRefSee) {
        this.iconResourceRefSee = iconResourceRefSee;
    }

    public JRadioButton getButton() {
        return button;
    }
    
    protected void setButton(JRadioButton aRadioButton) {
        this.button = aRadioButton;
    }

    /**
     * Fields that were never set print as null.
     */
    @Override
    public String toString(){
        StringBuilder strB = new StringBuilder("EmApplicationInfo");
        strB.append("\n    nodeType:");
        strB.append(this.nodeType);
        strB.append("\n    applType:");
        strB.append(this.applType);
        strB.append("\n    presentationName:");
        strB.append(this.presentationName);
        strB.append("\n    configfile:");
        strB.append(this.configfile);
        strB.append("\n    iconResourceName:");
        strB.append(this.iconResourceName);
        strB.append("\n    iconResourcePath:");
        strB.append(this.iconResourcePath);
        strB.append("\n    iconResourceRefSee:");
        strB.append(this.iconResourceRefSee);
        return strB.toString();
    }
}
