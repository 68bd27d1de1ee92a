package se.elnolia.security.launcher.parser;

/**
 * EmApplicationSee class encapsulates one EM_APPLICATION_SEE or EM_LAUNCHER_SEE element: a
 * reference from a file name to the configuration file that describes it. Instances are map keys
 * by identity.
 */
public class EmApplicationSee {

   private String refName = "";   // REF_NAME
   private String fileName = "";  // FILE_NAME
   private String filePath = "";  // FILE_PATH

   public String getRefName() {
      return refName;
   }

   public void setRefName(String refName) {
      this.refName = refName;
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public String getFilePath() {
      return filePath;
   }

   public void setFilePath(String filePath) {
      this.filePath = filePath;
   }

   public String toString() {
      return refName + " -> " + filePath + "/" + fileName;
   }
}
