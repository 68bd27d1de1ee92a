package se.elnolia.cello.moframework;

/**
 * Stand-in for the node MO framework's exception for a failed attribute access or action: a reason
 * tag and the values it concerns.
 */
public class MoAccessException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String reasonTag;
	private final Object[] variables;

	public MoAccessException(String reasonTag, Object... variables) {
		super(reasonTag);
		this.reasonTag = reasonTag;
		this.variables = variables.clone();
	}

	public String getReasonTag() {
		return reasonTag;
	}

	/** @return the values, separated by ", " */
	public String getVariablesAsString() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < variables.length; i++) {
			b.append(i == 0 ? "" : ", ").append(variables[i]);
		}
		return b.toString();
	}
}
