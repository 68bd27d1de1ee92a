package se.elnolia.security.launcher;

import java.net.URL;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

/**
 * "Configuration File" is a container for all configuration information of an application:
 * the configuration file itself, the referred configuration files, the application files,
 * the common application files, the launcher file, the application parameters, the
 * application name and class name, the display name, the SLS URLs, the NE address and
 * the security state.
 */

class ConfigurationFile
{

  /**
   * Fields are package-private; other classes of this package may read them directly.
   */
  ApplicationFileInterface launcherFile;
  ApplicationFileInterface theConfigurationFile;
  /**
   * Raw Vectors. Elements are ApplicationFile for referred files and ApplicationFileInterface for
   * the other lists.
   */
  Vector referencedConfigFiles;
  Vector theApplicationFiles;

  Vector theCommonApplicationFiles;
  String applicationName;
  String applicationClassName;
  String displayName;
  String slsURLs;
  URL neAddress;
  SecurityState securityState;
  /**
   * Null until setApplicationParameters is called.
   */
  Properties applicationParameters;

  /**
   * Creates an empty configuration with the given application name and class name.
   */

  ConfigurationFile(String applicationName, String applicationClassName){
    this.applicationName = applicationName;
    this.applicationClassName = applicationClassName;
    theApplicationFiles = new Vector();
    theCommonApplicationFiles= new Vector();
    referencedConfigFiles = new Vector();
  }

  void addTheConfigurationFile(ApplicationFileInterface aFile){
    theConfigurationFile = aFile;
  }

  void addAReferredConfigurationFile (ApplicationFile aFile){
    referencedConfigFiles.addElement (aFile);
  }

  void addApplicationFile (ApplicationFileInterface aFile){
    theApplicationFiles.addElement( aFile);
  }

  void addCommonApplicationFile (ApplicationFileInterface aFile){
    theCommonApplicationFiles.addElement( aFile);
  }

  void setApplicationParameters (Properties aProperties){
    applicationParameters = aProperties;
  }

  void setLauncherFile (ApplicationFileInterface aFile){
    launcherFile = aFile;
  }

  void setSlsURLs (String SLSURLs){
    slsURLs = SLSURLs;
  }

  void setNEAddress (URL NEaddress){
    neAddress = NEaddress;
  }

  void setDisplayName(String aliasname){
    displayName = aliasname;
  }

  void setSecurityState(SecurityState securityState) {
      this.securityState = securityState;
  }

  /**
   * Returns the live Vector, not a copy, so changes made by the caller show up in this
   * configuration.
   */
  Collection getTheReferredConfigurationFiles (){
    return referencedConfigFiles;
  }

  ApplicationFileInterface getTheConfigurationFile (){
    return theConfigurationFile;
  }

  /**
   * Returns the live Vector; callers share it with this object.
   */
  Vector getApplicationFiles (){
    return theApplicationFiles;
  }

  Vector getCommonApplicationFiles (){
    return theCommonApplicationFiles;
  }

  Properties getApplicationParameters (){
      return applicationParameters;
  }

  String getApplicationName (){
      return applicationName;
  }

  String getApplicationClassName (){
    return applicationClassName;
  }

  ApplicationFileInterface getLauncherFile(){
    return launcherFile;
  }

  String getSlsURLs (){
    return slsURLs;
  }

  String getDisplayName(){
    return displayName;
  }

  URL getNEAddress (){
    return neAddress;
  }

  SecurityState getSecurityState(){
      return securityState;
  }
}
