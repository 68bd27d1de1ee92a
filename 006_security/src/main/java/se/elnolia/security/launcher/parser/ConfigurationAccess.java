package se.elnolia.security.launcher.parser;

import java.util.Collection;

/**
 * Access to the values of a launcher configuration XML file.
 */
public interface ConfigurationAccess {

   public CustomApplJavaVersion getCustomApplJavaVersion() throws ParserException, ParserInputEmptyException;

   public EmApplication getEmApplication() throws ParserException, ParserInputEmptyException;

   public EmApplicationConfiguration getEmApplicationConfiguration() throws ParserException,
         ParserInputEmptyException;

   /** @return Collection of CustomApplParameters. */
   public Collection getCustomApplParameters() throws ParserException, ParserInputEmptyException;

   /** @return Collection of EmApplicationFile. */
   public Collection getEmApplicationFile() throws ParserException, ParserInputEmptyException;

   /** @return Collection of EmApplicationFile. */
   public Collection getEmCommonApplicationFile() throws ParserException, ParserInputEmptyException;

   /** @return Collection of EmApplicationSee. */
   public Collection getEmApplicationSee() throws ParserException, ParserInputEmptyException;

   /** @return Collection of EmApplicationFile. */
   public Collection getEmLauncherFile() throws ParserException, ParserInputEmptyException;

   /** @return Collection of EmApplicationSee. */
   public Collection getEmLauncherSee() throws ParserException, ParserInputEmptyException;

   public void setFileContent(String fileContent) throws ParserInputEmptyException;

   public void setFileContentForPartialParsing(String fileContent) throws ParserInputEmptyException;

   public void setFile(String fileName);
}
