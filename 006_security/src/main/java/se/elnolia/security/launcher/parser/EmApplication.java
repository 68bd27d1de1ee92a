/*
 * Holds the four EM_APPLICATION attributes as strings that start empty, plus a flag that tells
 * whether the element was read. The flag lets a caller tell an absent element apart from one whose
 * attributes happen to match the defaults.
 */
package se.elnolia.security.launcher.parser;

/**
 * EmApplication class encapsulates the attributes of the EM_APPLICATION element.
 */
public class EmApplication {

   private String customApplInitClass = "";  // CUSTOM_APPL_INIT_CLASS
   private String customApplName = "";       // CUSTOM_APPL_NAME
   private String customApplProdNo = "";     // CUSTOM_APPL_PROD_NO
   private String customApplRev = "";        // CUSTOM_APPL_REV
   /**
    * Any of the four setters turns this on, even when given an empty or null value, and nothing
    * turns it off again.
    */
   private boolean set = false;

   /**
    * @return true if the element was present.
    */
   public boolean isSet() {
      return set;
   }

   public String getCustomApplInitClass() {
      return customApplInitClass;
   }

   public void setCustomApplInitClass(String customApplInitClass) {
      this.customApplInitClass = customApplInitClass;
      set = true;
   }

   public String getCustomApplName() {
      return customApplName;
   }

   public void setCustomApplName(String customApplName) {
      this.customApplName = customApplName;
      set = true;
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
