package se.elnolia.security.cppsec.esa.model.elements;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

import se.elnolia.security.cppsec.esa.SecurityActivationInputException;
import se.elnolia.security.cppsec.esa.model.CertFile;
import se.elnolia.security.cppsec.esa.model.Level3Files;
import se.elnolia.security.cppsec.esa.model.LocalAuthenticationDB;
import se.elnolia.security.cppsec.esa.model.LocalAuthorizationDB;
import se.elnolia.security.cppsec.esa.parser.StackElement;

/**
 * This is a part of the XML file that is used as an input from the administrator.<br>
 * This element contains the local authentication database, authorization database, and different certificates.<br>
 */

public class Level3FilesElement extends StackElement implements Level3Files {
    public static final String LEVEL3FILES = "level3Files";

    /**
     * Holds certFile children of every category in document order, and stays null until the first
     * one is seen.
     */
    private ArrayList certFiles = null;
    private LocalAuthenticationDBElement localAuthenticationDBElement = null;
    private LocalAuthorizationDBElement localAuthorizationDBElement = null;

    /**
     * This method creates an instance of an element nested by this element.<br>
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     */
    @Override
    protected StackElement createElement(final String uri, final String localName, final String qName,
                                         final Attributes attributes) {
        StackElement element = null;

        // Cert files accumulate, while each database child is single-valued and a repeat replaces
        // the earlier one.
        if ("certFile".equalsIgnoreCase(localName)) {
            element = new CertFileElement();

            if (certFiles == null) {
                certFiles = new ArrayList();
            }
            certFiles.add(element);
        } else if (LocalAuthenticationDBElement.LOCALAUTHENTICATIONDB.equalsIgnoreCase(localName)) {
            element = new LocalAuthenticationDBElement();
            localAuthenticationDBElement = (LocalAuthenticationDBElement) element;
        } else if (LocalAuthorizationDBElement.LOCALAUTHORIZATIONDB.equalsIgnoreCase(localName)) {
            element = new LocalAuthorizationDBElement();
            localAuthorizationDBElement = (LocalAuthorizationDBElement) element;
        }
        return element;
    }

    /**
     * This method is called to check the consistency for the element and all nested elements.<br>
     *
     * @throws SecurityActivationInputException
     */
    @Override
    public void checkConsistency() throws SecurityActivationInputException {
        // Checks run in this order: at least one cert file, then each cert file, then the
        // authentication DB, then the authorization DB. The first failure is thrown.
        if (certFiles == null || certFiles.size() == 0) {
            throw new SecurityActivationInputException("The Level3Files element is not consistent - "
                + "it must contain at least one CertFile element");
        } else {
            for (int i = 0, n = certFiles.size(); i < n; i++) {
                ((CertFileElement) certFiles.get(i)).checkConsistency();
            }
            if (localAuthenticationDBElement == null) {
                throw new SecurityActivationInputException("The Level3Files element is not consistent - "
                    + "it must contain the LocalAuthenticationDB element");
            } else {
                localAuthenticationDBElement.checkConsistency();
            }
            if (localAuthorizationDBElement == null) {
                throw new SecurityActivationInputException("The Level3Files element is not consistent - "
                    + "it must contain the LocalAuthorizationDB element");
            } else {
                localAuthorizationDBElement.checkConsistency();
            }
        }
    }

    /**
     * This method returns a list of CertFiles that shall be used as the LocalAaDbFileSigners Certs.<br>
     *
     * @return List : A list of CertFiles that shall be used as the LocalAaDbFileSigner Certs.
     */
    @Override
    public List getLocalAADbFileSignersCerts() {
        // A new list is built on every call, so callers get an empty list, never null, when there
        // are no matches or no cert files at all.
        ArrayList list = new ArrayList();

        if (certFiles != null) {
            for (int i = 0, n = certFiles.size(); i < n; i++) {
                // Category matching ignores case, so "LOCALAADBFILESIGNER" is also selected.
                if (((CertFile) certFiles.get(i)).getCategory().equalsIgnoreCase("localAaDbFileSigner")) {
                    list.add(certFiles.get(i));
                }
            }
        }

        return list;
    }

    /**
     * This method returns a list of CertFiles that shall be used as the AA Servers Certs.<br>
     *
     * @return List : A list of CertFiles that shall be used as the AA Servers Certs.
     */
    @Override
    public List getAAServersCerts() {
        ArrayList list = new ArrayList();

        if (certFiles != null) {
            for (int i = 0, n = certFiles.size(); i < n; i++) {
                // Uses the same case-insensitive filter with category aaServer; cert files of any
                // other category appear in neither list.
                if (((CertFile) certFiles.get(i)).getCategory().equalsIgnoreCase("aaServer")) {
                    list.add(certFiles.get(i));
                }
            }
        }

        return list;
    }

    /**
     * This method returns the LocalAuthenticationDb.<br>
     *
     * @return LocalAuthenticationDb - The LocalAuthenticationDb object.
     */
    @Override
    public LocalAuthenticationDB getLocalAuthenticationDB() {
        // Null when no localAuthenticationDB child was seen; checkConsistency rejects that case.
        return localAuthenticationDBElement;
    }

    /**
     * This method returns the LocalAuthorizationDb.<br>
     *
     * @return LocalAuthorizationDb - The LocalAuthorizationDb object.
     */
    @Override
    public LocalAuthorizationDB getLocalAuthorizationDB() {
        return localAuthorizationDBElement;
    }
}
