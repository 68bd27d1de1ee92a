package se.elnolia.cello.moframework;

/**
 * Stand-in for the node MO framework's struct built from parallel arrays of member names and
 * values. When a name stands twice, the first one is found.
 */
public class StructImpl implements Struct {

	private final String[] names;
	private final Object[] values;

	public StructImpl(String[] names, Object[] values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException("names and values differ in length");
		}
		this.names = names.clone();
		this.values = values.clone();
	}

	public Object getValue(String name) throws MoAccessException {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return values[i];
			}
		}
		throw new MoAccessException("No such struct member", name);
	}

	public String toString() {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i < names.length; i++) {
			b.append(i == 0 ? "" : ", ").append(names[i]).append('=')
					.append(names[i].toLowerCase().contains("password") ? "***" : values[i]);
		}
		return b.append('}').toString();
	}
}
