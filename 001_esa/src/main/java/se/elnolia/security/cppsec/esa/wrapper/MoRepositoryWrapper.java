/*
 * Declares lookup of a ManagedObject by name, hiding the repository singleton behind a replaceable
 * type.
 */
package se.elnolia.security.cppsec.esa.wrapper;

import se.elnolia.cello.moframework.ManagedObject;

public interface MoRepositoryWrapper {

	public ManagedObject lookup(String moName);

}
