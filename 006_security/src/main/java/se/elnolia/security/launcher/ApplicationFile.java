package se.elnolia.security.launcher;

/**
 * This class is supposed to contain all information needed for an application or file
 */
public class ApplicationFile implements ApplicationFileInterface
{
    private String name;
    private String filePath;
    private Revision revision;
    /**
     * The product number is held as a Revision as well.
     */
    private Revision productNumber;
    /**
     * Stays 0 until setCheckSum is called.
     */
    private int checkSum;


    public ApplicationFile(String _name, String _filePath, String _productNumber, String _revision)
    {
	name = _name;
	filePath = _filePath;
	productNumber = new Revision(_productNumber);
	revision = new Revision(_revision);
    }

    public String getName()
    {
	return name;
    }

    public String getFilePath()
    {
	return filePath;
    }

    public String getProductNumber()
    {
	return productNumber.getRevisionString();
    }

    public String getRevision()
    {
	return revision.getRevisionString();
    }

    // set new checksum
    public void setCheckSum(int c) {
	checkSum = c;
    }

    // get new checksum
    public int getCheckSum() {
	return checkSum;
    }


    public String toString()
    {
	return getFilePath() + " " +
	       getName() + " " +
	       getProductNumber() + " " +
	       getRevision();

    }


    /**
     * Two files are equal if they have identical productnumbers and revisions.
     * @param anObject - the object to compare this object with
     * @return - true if and only if the argument is not null and
     * is a ApplicationFile object that is equal to this object.
     */
    public boolean equals(Object anObject)
    {
	boolean ret = false;
	// Name and path are ignored, so the same product number and revision at different paths
	// compare equal.
	if (anObject instanceof ApplicationFile)
	{
	    ApplicationFileInterface file = (ApplicationFileInterface)anObject;
	    if (getProductNumber().equals(file.getProductNumber()) &&
		getRevision().equals(file.getRevision()))
	    {
		ret = true;
	    } else {
		ret = false;
	    }
	} else
	{
	    ret = false;
	}

	return ret;
    }

    /**
     * Returns a hash code value for this object
     * @return -  a hash code value for this object
     */
    public int hashCode()
    {
	// Uses the same two fields as equals, so equal files hash alike.
	return getProductNumber().hashCode() + getRevision().hashCode();
    }

}
