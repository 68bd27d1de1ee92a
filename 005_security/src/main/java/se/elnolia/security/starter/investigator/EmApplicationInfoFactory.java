/*
 * Turns the text of an applications XML file into a list of EmApplicationInfo entries without an
 * XML parser. The text is split on '<' and '>', so tag contents and the text between tags come out
 * as separate tokens. A set of flags carries state from one token to the next: a tag such as
 * PresentationName sets a flag, and the following token is stored as that value. Each Application
 * type token starts a new entry carrying the last node type seen, and entries whose type is
 * CabViewer are left out of the result.
 */
package se.elnolia.security.starter.investigator;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JRadioButton;

import se.elnolia.security.utils.EmLogger;

public class EmApplicationInfoFactory {

    private static final EmLogger LOG = EmLogger.STARTER;
    
    private static final String NODE_TYPE = "Node type";
    private static final String APPLICATION_TYPE = "Application type";
    private static final String CABINET_VIEWER = "CabViewer";
    private static final String ELEMENT_MANAGER = "Element Manager";
    private static final String PRESENTATION_NAME = "PresentationName";
    private static final String CONFIGURATION_FILE_PATH = "ConfigurationFilePath";
    private static final String RESOURCE_TYPE_START = "Resource resourceType";
    private static final String ICON = "\"Icon\"";
    private static final String RESOURCE_NAME = "ResourceName";
    private static final String RESOURCE_PATH = "ResourcePath";
    private static final String RESOURCE_REF_SEE = "ResourceRefSee";
    private static final String RESOURCE_END = "/Resource";
    private static final String APPLICATION_END = "/Application";

    public static ArrayList<EmApplicationInfo> constructEmAppInfos(String fileContents) {
        ArrayList<EmApplicationInfo> emAppInfos = new ArrayList<EmApplicationInfo>();

        // Delimiters are dropped, so "<PresentationName>Element Manager</PresentationName>" yields
        // the tokens "PresentationName", "Element Manager" and "/PresentationName"; whitespace
        // between tags also comes out as tokens, which match no branch.
        StringTokenizer tok = new StringTokenizer(fileContents, "<>");
        String str;
        boolean pickPresentationName = false;
        boolean pickConfigFileName = false;
        boolean iconResourceFound = false;
        boolean pickIconResourceName = false;
        boolean pickIconResourcePath = false;
        boolean pickIconResourceRefSee = false;
        String nodetype = "";
        EmApplicationInfo tempEmApplicationInfo = null;
        while (tok.hasMoreTokens()) {
            str = tok.nextToken();

            // For a token such as Node type="RBS", the text after the prefix is ="RBS"; quotes and
            // the equals sign become spaces, and trimming leaves RBS, which applies to every later
            // entry until the next Node type token.
            if (str.startsWith(NODE_TYPE)) {
                nodetype = str.substring(NODE_TYPE.length());
                nodetype = nodetype.replace('"', ' ');
                nodetype = nodetype.replace('=', ' ');
                nodetype = nodetype.trim();
                continue;
            } else if (str.startsWith(APPLICATION_TYPE)) {
                String typeName = str.substring(APPLICATION_TYPE.length());
                typeName = typeName.substring(0, typeName.length());
                typeName = typeName.replace('=', ' ');
                typeName = typeName.replace("\"", " ");
                typeName = typeName.trim();
                // An entry still open when the next one begins is added here unless its type is
                // CabViewer, compared ignoring case.
                if (null != tempEmApplicationInfo) {
                    if (!tempEmApplicationInfo.getApplicationType().equalsIgnoreCase(CABINET_VIEWER)) {
                        emAppInfos.add(tempEmApplicationInfo);
                    } else {
                        tempEmApplicationInfo = null;
                    }
                }
                tempEmApplicationInfo = new EmApplicationInfo(typeName);
                tempEmApplicationInfo.setNodeType(nodetype);
                continue;
            } else {
                // Values are stored on the current entry, so PresentationName and the other value
                // tags are expected after an Application type token.
                if (pickPresentationName) {
                    tempEmApplicationInfo.setPresentationName(str);
                    tempEmApplicationInfo.setButton(new JRadioButton(str));
                    // Preselects the button when the name ends with Element Manager or the type is
                    // EM; nothing here stops more than one button from being selected.
                    if (str.endsWith(ELEMENT_MANAGER) || EmApplicationInfo.APPLICATION_TYPE_EM.equals(tempEmApplicationInfo.getApplicationType())) {
                        tempEmApplicationInfo.getButton().setSelected(true);

                    }
                    pickPresentationName = false;
                    continue;
                } else if (str.equalsIgnoreCase(PRESENTATION_NAME)) {
                    pickPresentationName = true;
                    continue;
                }

                if (pickConfigFileName) {
                    tempEmApplicationInfo.setConfigFileName(str);
                    pickConfigFileName = false;
                    continue;
                } else if (str.equalsIgnoreCase(CONFIGURATION_FILE_PATH)) {
                    pickConfigFileName = true;
                    continue;
                }

                // Icon resource
                if (str.startsWith(RESOURCE_TYPE_START) && str.indexOf(ICON) > 0) {
                    iconResourceFound = true;
                    continue;
                } else if (iconResourceFound && str.equalsIgnoreCase(RESOURCE_NAME)) {
                    pickIconResourceName = true;
                    continue;
                } else if (iconResourceFound && str.equalsIgnoreCase(RESOURCE_PATH)) {
                    pickIconResourcePath = true;
                    continue;
                } else if (iconResourceFound && str.equalsIgnoreCase(RESOURCE_REF_SEE)) {
                    pickIconResourceRefSee = true;
                    continue;
                } else if (pickIconResourceName) {
                    tempEmApplicationInfo.setIconResourceName(str);
                    pickIconResourceName = false;
                    continue;
                } else if (pickIconResourcePath) {
                    tempEmApplicationInfo.setIconResourcePath(str);
                    pickIconResourcePath = false;
                    continue;
                } else if (pickIconResourceRefSee) {
                    tempEmApplicationInfo.setIconResourceRefSee(str);
                    pickIconResourceRefSee = false;
                    continue;
                } else if (str.equalsIgnoreCase(RESOURCE_END)) {
                    // Stop picking up icon info as this end tag of the icon
                    // information has been reached.
                    iconResourceFound = false;
                    continue;
                }
                
                else if (str.equalsIgnoreCase(APPLICATION_END)) {
                    if (!tempEmApplicationInfo.getApplicationType().equals(CABINET_VIEWER)) {
                        emAppInfos.add(tempEmApplicationInfo);
                    }
                    tempEmApplicationInfo = null;
                }
            }
        }

        for (EmApplicationInfo app : emAppInfos) {
            LOG.finest("empappInfo: " + app);
        }

        return emAppInfos;
    }
    
}
