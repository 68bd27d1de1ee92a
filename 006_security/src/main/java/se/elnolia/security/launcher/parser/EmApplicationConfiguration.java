package se.elnolia.security.launcher.parser;

/**
 * EmApplicationConfiguration class encapsulates the attributes of the EM_APPLICATION_CONFIG_FILE
 * element.
 */
public class EmApplicationConfiguration {

   private String fileName = "";
   private String customApplProdNo = "";     // CUSTOM_APPL_PROD_NO
   private String customApplRev = "";        // CUSTOM_APPL_REV
   private boolean set = false;

   /**
    * @return true if the element was present.
    */
   public boolean isSet() {
      return set;
   }

   /**
    * @return String File name; the element carries none, so it stays "".
    */
   public String getFileName() {
      return fileName;
   }

   public String getCustomApplProdNo() {
      return customApplProdNo;
   }

   public void setCustomApplProdNo(String customApplProdNo) {
      this.customApplProdNo = customApplProdNo;
      set = true;
   }

   public String getCustomApplRev() {
      return customApplRev;
   }

   public void setCustomApplRev(String customApplRev) {
      this.customApplRev = customApplRev;
      set = true;
   }
}
