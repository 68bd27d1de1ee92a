package se.elnolia.security.launcher.parser;

/**
 * EmApplicationFile class encapsulates file information.
 */
public class EmApplicationFile {
   
   /**
    * Fields start as "" so that getters return an empty string when the setter was never called.
    * The trailing names are the XML attributes that ConfigurationAccessImpl copies into each
    * field.
    */
   private String fileName = "";    // FILE_NAME
   private String fileProdNo = "";   // FILE_PROD_NO
   private String fileRev = "";  // FILE_REV
   private String filePath = ""; // FILE_PATH

   /**
    * @return String File name.
    */
   public String getFileName() {
      return fileName;
   }

   /**
    * Set file name.
    * 
    * @param fileName
    *            arg1 file name.
    */
   public void setFileName(String fileName) {
      // The setters store the value as given, with no checks, so null is stored if passed.
      this.fileName = fileName;
   }


   /**
    * @return String file product number.
    */
   public String getFileProdNo() {
      return fileProdNo;
   }

   /**
    * Set file product number.
    * 
    * @param fileProdNo
    *            file product number.
    */
   public void setFileProdNo(String fileProdNo) {
      this.fileProdNo = fileProdNo;
   }

   /**
    * @return File revision. This is a string with revision
    *         number of the file.
    */
   public String getFileRev() {
      return fileRev;
   }

   /** Set file revision. */
   public void setFileRev(String fileRev) {
      this.fileRev = fileRev;
   }

   /**
    * @return file path in the file system.  
    */
   public String getFilePath() {
      return filePath;
   }

   /** Set file path. 
    * @param path file path in the file system.
    */
   public void setFilePath(String path) {
      this.filePath = path;
   }
}
