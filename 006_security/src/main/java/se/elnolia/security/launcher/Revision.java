package se.elnolia.security.launcher;

/**
 * A central place to handle revision strings. Case and blank problems
 * are handled, and SCCS version strings are also created.
 */
public class Revision
{

	private String revision;

	/**
	 * Returns the fully qualified version string.
	 * 
	 * @return String
	 */
	public String getRevisionString()
	{
		return revision;
	}

	/**
	 * Returns the preferred SCCS version string.
	 * 
	 * @return String
	 */
	public String getRevisionStringPreferred()
	{
		return revision.replaceAll("/", "_");
	}

	/**
	 * Returns the alternative SCCS version string.
	 * 
	 * @return String
	 */
	public String getRevisionStringAlternative()
	{
		return revision.replaceAll("/", "%");
	}

	/**
	 * Return a string with a preferred slash replacement.
	 * 
	 * @param s The string to rewrite prior to constructing a writer
	 *        instance.
	 * @return The result
	 */
	public static String rewritePreferred(String s)
	{
		return s.replaceAll("/", "_");
	}

	/**
	 * Return a string with an alternative slash replacement.
	 * 
	 * @param s The string to rewrite prior to constructing a writer
	 *        instance.
	 * @return The result
	 */
	public static String rewriteAlternative(String s)
	{
		return s.replaceAll("/", "%");
	}

	/**
	 * Constructs a revision from the specified string.
	 * 
	 * @param revisionString revision string
	 */
	public Revision(String revisionString)
	{
		revision = revisionString.toUpperCase().replaceAll("\\s", "");
	}

	/**
	 * Determines whether this revision is equal to another revision.
	 * 
	 * @param obj another revision
	 * @return <code>true</code> if equal
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof Revision)
		{
			Revision that = (Revision)obj;
			return this.getRevisionString().equals(that.getRevisionString());
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		return getRevisionString().hashCode();
	}

}
