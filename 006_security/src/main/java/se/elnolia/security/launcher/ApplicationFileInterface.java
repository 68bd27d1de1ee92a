package se.elnolia.security.launcher;

/**
 * A file of an application as named in its configuration file.
 */
public interface ApplicationFileInterface
{
	public String getName();

	public String getFilePath();

	public String getProductNumber();

	public String getRevision();
}
