/*
 * Holds only the element name constant for a file transfer client element, with no attributes or
 * children handled here.
 */
package se.elnolia.security.cppsec.esa.model.elements;

import se.elnolia.security.cppsec.esa.parser.StackElement;

public class FileTransferClientElement extends StackElement {

    public static final String FILE_TRANSFER_CLIENT = "fileTransferClient";
}
