package se.elnolia.security.launcher.parser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * Each getter asks the parser for every occurrence of one element and copies that element's
 * attributes into a bean.
 */
class ConfigurationAccessImpl implements ConfigurationAccess {

   /**
    * Fields for  Java version of the custom application.
    */
   private final static String CUSTOM_APPL_JAVA_VERSION = "CUSTOM_APPL_JAVA_VERSION";
   private final static String MIN = "MIN";
   private final static String RECOMMENDED = "RECOMMENDED";

   /**
    * Fields for the custom application and it's initial class.
    */
   private final static String EM_APPLICATION = "EM_APPLICATION";
   private final static String EM_APPLICATION_CONFIG_FILE = "EM_APPLICATION_CONFIG_FILE";
   private final static String CUSTOM_APPL_INIT_CLASS = "CUSTOM_APPL_INIT_CLASS";
   private final static String CUSTOM_APPL_NAME = "CUSTOM_APPL_NAME";
   private final static String CUSTOM_APPL_PROD_NO = "CUSTOM_APPL_PROD_NO";
   private final static String CUSTOM_APPL_REV = "CUSTOM_APPL_REV";

   /**
    * Fields for Custom application parameters. A list of parameters specific
    * for this application.
    */
   private final static String CUSTOM_APPL_PARAMETERS = "CUSTOM_APPL_PARAMETERS";
   private final static String PARAMETERNAME = "PARAMETERNAME";
   private final static String VALUE = "VALUE";

   
   /**
    * Fields for EM Applikation Files. Files specific for the custom
    * application and it's content.
    */
   private final static String EM_APPLICATION_FILE = "EM_APPLICATION_FILE";
   private final static String EM_COMMON_APPLICATION_FILE = "EM_COMMON_APPLICATION_FILE";
   private final static String EM_APPLICATION_SEE = "EM_APPLICATION_SEE";
   private final static String REF_NAME = "REF_NAME";
   private final static String FILE_NAME = "FILE_NAME";
   private final static String FILE_PROD_NO = "FILE_PROD_NO";
   private final static String FILE_REV = "FILE_REV";
   private final static String FILE_PATH = "FILE_PATH";

   /**
    * Fields for the common files belonging to the Launcher.
    */
   private final static String EM_LAUNCHER_FILE = "EM_LAUNCHER_FILE";
   private final static String EM_LAUNCHER_SEE = "EM_LAUNCHER_SEE";

  
   /**
    * theFileContent is kept beside the parser so that checkInput can reject missing or empty
    * content before any parse is attempted.
    */
   private ParseXml itsParser = null;
   private String theFileContent = null;

   public ConfigurationAccessImpl() {
      itsParser = new ParseXml();
     }
   
   /**
    * Empty content is accepted here, and the getters then throw ParserInputEmptyException. A null
    * string throws NullPointerException from the StringReader.
    */
   public ConfigurationAccessImpl(String fileContent) {
      theFileContent = fileContent;
      itsParser = new ParseXml(new InputSource(new StringReader(fileContent)));
     }
   /**
    * The string is only stored here and is parsed on each getter call. Null or empty content makes
    * the getters throw ParserInputEmptyException.
    */
   public ConfigurationAccessImpl(String fileContent, boolean partial) {
      theFileContent = fileContent;
      itsParser = new ParseXml(partial, fileContent);
     }

   /**
    * Returns the value of the first attribute with a matching name, or "" when there is none, so
    * bean fields get an empty string for a missing attribute.
    */
   private String getParamValue(Collection data, String param) 
   {
      Iterator it = data.iterator();
    
      while (it.hasNext()) 
         {
           NameValue nv = (NameValue) it.next();
           if (nv.getName().equals(param))
              {
               return nv.getValue();
              }
         }
      return "";
  }
   
   /**
    * Get the java version requirement of application. It contains minimum and
    * recommended version of the application.
    * 
    * @return CustomApplJavaVersion The class containing the java version of the
    *         application.
    */
   public CustomApplJavaVersion getCustomApplJavaVersion()
         throws ParserException, ParserInputEmptyException {

      // A null parser yields a default bean instead of an exception.
      if (itsParser == null)
         return new CustomApplJavaVersion();
      
      // Checked before parsing, so null or empty content surfaces as ParserInputEmptyException
      // rather than as a parse error.
      checkInput();

      Collection applVer = itsParser.parse(CUSTOM_APPL_JAVA_VERSION);
      Iterator it = applVer.iterator();
      CustomApplJavaVersion javaVer = new CustomApplJavaVersion();
      // Each occurrence overwrites the same bean, so the last occurrence wins. With no occurrence,
      // the bean keeps its defaults.
      while (it.hasNext()) {
         Collection elem = (Collection) it.next();
         javaVer.setMin(getParamValue(elem, MIN));
         javaVer.setRecommended(getParamValue(elem, RECOMMENDED));
      }
      return javaVer;
   }

   /**
    * Get the information about the applications jar file. Name, version and
    * production number.
    * 
    * @return EmApplication The class containing application
    *         information.
    */
   public EmApplication getEmApplication() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new EmApplication();

      checkInput();

      Collection applJar = itsParser.parse(EM_APPLICATION);
      Iterator it = applJar.iterator();
      EmApplication _applInfo = new EmApplication();
      // As in getCustomApplJavaVersion, the last EM_APPLICATION element wins.
      while (it.hasNext()) {
         Collection elem = (Collection) it.next();
         _applInfo.setCustomApplInitClass(getParamValue(elem,
               CUSTOM_APPL_INIT_CLASS));
         _applInfo.setCustomApplName(getParamValue(elem,
               CUSTOM_APPL_NAME));
         _applInfo.setCustomApplProdNo(getParamValue(elem,
               CUSTOM_APPL_PROD_NO));
         _applInfo.setCustomApplRev(getParamValue(elem,
               CUSTOM_APPL_REV));
      }
      return _applInfo;
   }

   /**
    * Get the information about the applications configuration file. Version
    * and production number.
    * 
    * @return EmApplicationConfiguration The class containing application
    *         configuration information.
    */
   public EmApplicationConfiguration getEmApplicationConfiguration()
         throws ParserException, ParserInputEmptyException {
      if (itsParser == null)
         return (new EmApplicationConfiguration());
     
      checkInput();

      Collection applConfig = itsParser.parse(EM_APPLICATION_CONFIG_FILE);
      Iterator it = applConfig.iterator();
      EmApplicationConfiguration _applConfig = new EmApplicationConfiguration();
      // The last EM_APPLICATION_CONFIG_FILE element wins.
      while (it.hasNext()) {
         Collection elem = (Collection) it.next();
         _applConfig.setCustomApplProdNo(getParamValue(elem,
               CUSTOM_APPL_PROD_NO));
         _applConfig.setCustomApplRev(getParamValue(elem,
               CUSTOM_APPL_REV));
      }
      return _applConfig;
   }

   /**
    * Get the custom application parameters. A equals/value string containing
    * parameters.
    * 
    * @return Collection A collection of class containing parameter
    *         name and value.
    */
   public Collection getCustomApplParameters() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      Collection appPars = itsParser.parse(CUSTOM_APPL_PARAMETERS);
      Iterator it = appPars.iterator();
      // One bean per element occurrence, in document order. The capacity is only a starting size.
      Collection col = new ArrayList(5);
      while (it.hasNext()) {
         CustomApplParameters p = new CustomApplParameters();
         Collection elem = (Collection) it.next();
         p.setParameterName(getParamValue(elem,
               PARAMETERNAME));
         p.setValue(getParamValue(elem,
               VALUE));
         col.add(p);
      }
      return col;
   }

   /**
    * Get a list of file information about custom application.
    * 
    * @return Collection A collection of EmApplicationFile class.
    */
   public Collection getEmApplicationFile() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      Collection files = itsParser.parse(EM_APPLICATION_FILE);
      Iterator it = files.iterator();
      Collection col = new ArrayList(10);
      while (it.hasNext()) {
         EmApplicationFile f = new EmApplicationFile();
         Collection elem = (Collection) it.next();
         f.setFileName(getParamValue(elem,
               FILE_NAME));
         f.setFileProdNo(getParamValue(elem,
               FILE_PROD_NO));
         f.setFileRev(getParamValue(elem,
               FILE_REV));
         f.setFilePath(getParamValue(elem,
               FILE_PATH));
         col.add(f);
      }
      return col;
   }

   /**
    * Get a list of file information of common custom application for the launcher.
    * 
    * @return Collection A collection of EmApplicationFile class.
    */
   public Collection getEmCommonApplicationFile() throws ParserException,
         ParserInputEmptyException 
         {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      // This is the same mapping as getEmApplicationFile, applied to a different element name.
      Collection files = itsParser.parse(EM_COMMON_APPLICATION_FILE);
      Iterator it = files.iterator();
      Collection col = new ArrayList(10);
      while (it.hasNext()) {
         EmApplicationFile f = new EmApplicationFile();
         Collection elem = (Collection) it.next();
         f.setFileName(getParamValue(elem,
               FILE_NAME));
         f.setFileProdNo(getParamValue(elem,
               FILE_PROD_NO));
         f.setFileRev(getParamValue(elem,
               FILE_REV));
         f.setFilePath(getParamValue(elem,
               FILE_PATH));
         col.add(f);
      }
      return col;
   }


   /**
    * Get a list of file information about custom application. The datum in
    * EmApplicationSee is the link between a special file and a possible
    * corresponding configuration file for that file. Thus a JAR-file may have
    * references to several configuration files(XML-files).
    * 
    * @return Collection A collection of EmApplicationSee class.
    */
   public Collection getEmApplicationSee() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      Collection files = itsParser.parse(EM_APPLICATION_SEE);
      Iterator it = files.iterator();
      Collection col = new ArrayList(10);
      while (it.hasNext()) {
         EmApplicationSee f = new EmApplicationSee();
         Collection elem = (Collection) it.next();
         f.setRefName(getParamValue(elem,
               REF_NAME));
         f.setFileName(getParamValue(elem,
               FILE_NAME));
         f.setFilePath(getParamValue(elem,
               FILE_PATH));
         col.add(f);
      }
      return col;
   }

   /**
    * Get a list of file information about the launcher.
    * 
    * @return Collection A collection of EmApplicationFile class.
    */
   public Collection getEmLauncherFile() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      Collection files = itsParser.parse(EM_LAUNCHER_FILE);
      Iterator it = files.iterator();
      // A capacity of 1 is only a hint, and every occurrence is still collected.
      Collection col = new ArrayList(1);
      while (it.hasNext()) {
         EmApplicationFile f = new EmApplicationFile();
         Collection elem = (Collection) it.next();
         f.setFileName(getParamValue(elem,
               FILE_NAME));
         f.setFileProdNo(getParamValue(elem,
               FILE_PROD_NO));
         f.setFileRev(getParamValue(elem,
               FILE_REV));
         f.setFilePath(getParamValue(elem,
               FILE_PATH));
         col.add(f);
      }
      return col;
   }

   /**
    * Get a list of file information about the launcher. The datum in
    * EmApplicationSee is the link between a special file and a possible
    * corresponding configuration file for that file. Thus a JAR-file may have
    * references to several configuration files(XML-files).
    * 
    * @return Collection A collection of EmApplicationSee class.
    */
   public Collection getEmLauncherSee() throws ParserException,
         ParserInputEmptyException {
      if (itsParser == null)
         return new ArrayList();
      
      checkInput();

      Collection files = itsParser.parse(EM_LAUNCHER_SEE);
      Iterator it = files.iterator();
      Collection col = new ArrayList(1);
      while (it.hasNext()) {
         EmApplicationSee f = new EmApplicationSee();
         Collection elem = (Collection) it.next();
         f.setRefName(getParamValue(elem,
               REF_NAME));
         f.setFileName(getParamValue(elem,
               FILE_NAME));
         f.setFilePath(getParamValue(elem,
               FILE_PATH));
         col.add(f);
      }
      return col;
   }

   /**
    * Set the content containing XML.
    * 
    * @param fileContent
    *            arg1, string containing XML.
    * @exception ParserInputEmptyException
    *                is thrown if there is a null or zero length input string.
    */
   public void setFileContent(String fileContent) 
                               throws ParserInputEmptyException {
      // On rejection, the previous content and parser stay in place.
      if (null == fileContent || fileContent.length() == 0)
         throw new ParserInputEmptyException();
      
      theFileContent = fileContent;
      // A new parser drops any elements cached from earlier content, because the parsed-once flag
      // lives in the parser.
      itsParser = new ParseXml(new InputSource(new StringReader(fileContent)));
   }
   
   /**
    * Set the content containing XML, to be parsed partially on each request.
    * 
    * @param fileContent
    *            arg1, string containing XML.
    * @exception ParserInputEmptyException
    *                is thrown if there is a null or zero length input string.
    */
   public void setFileContentForPartialParsing(String fileContent) 
                               throws ParserInputEmptyException {
      if (null == fileContent || fileContent.length() == 0)
         throw new ParserInputEmptyException();
      
      theFileContent = fileContent;
      // In partial mode, the content is parsed again on every query.
      itsParser = new ParseXml(true, fileContent);
   }

   public void setFile(String fileName) {
   }

   /**
    * Guards every getter, since the constructors accept empty content.
    */
   private void checkInput() throws ParserInputEmptyException 
   {
      if ((theFileContent == null) || (theFileContent.length() == 0))
          throw new ParserInputEmptyException();
   }
 
}
