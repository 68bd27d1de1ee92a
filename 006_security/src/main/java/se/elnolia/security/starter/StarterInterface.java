package se.elnolia.security.starter;

/**
 * Interface for stub starters that may be plugged into the Starter.
 */
public interface StarterInterface {

    /**
     * A one liner presentation of the starter
     * @param line_end A line ending string (such as "\n")
     * @return A short presentation of the starter
     */
    public abstract String getStarterOnleLinerPresentationMessage(String line_end);


    /**
     * A presentation of the usage of the parameters supported by this Starter.
     *
     * @param linePrefix A line prefix string (such  as 4 or 5 blanks)
     * @return One or several lines describing the parameters 
     */
    public abstract String getParameterUsageMessage(String linePrefix);
    
    
    /**
     * @param argv Arguments
     * @return An updated set of arguments if you have a reason to do that
     * @throws Exception If the start did go wrong
     */
    public abstract String[] start(String[] argv) throws Exception;
    
}
