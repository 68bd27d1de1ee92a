package se.elnolia.cello.managedelement;

import se.elnolia.cello.moframework.ManagedObject;
import se.elnolia.cello.moframework.MoAccessException;
import se.elnolia.cello.transaction.Coordinator;

/**
 * Stand-in for the node's ManagedElementData MO, with the attribute 001_esa uses.
 */
public class ManagedElementDataMo extends ManagedObject {

	public static final String LDN = "ManagedElement=1,ManagedElementData=1";

	public ManagedElementDataMo() {
		super(LDN);
		try {
			set("logonServerAddress", "", null);
		} catch (MoAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return the logon server URLs, comma separated */
	public String getLogonServerAddress(Coordinator coordinator) throws MoAccessException {
		return (String) get("logonServerAddress");
	}

	public void setLogonServerAddress(String value, Coordinator coordinator) throws MoAccessException {
		set("logonServerAddress", value, coordinator);
	}
}
