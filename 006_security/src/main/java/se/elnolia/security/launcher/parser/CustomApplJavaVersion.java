package se.elnolia.security.launcher.parser;

/**
 * CustomApplJavaVersion class encapsulates the attributes of the CUSTOM_APPL_JAVA_VERSION element.
 * Without the element both versions are null, which the version check accepts.
 */
public class CustomApplJavaVersion {

   private String min;          // MIN
   private String recommended;  // RECOMMENDED

   public String getMin() {
      return min;
   }

   public void setMin(String min) {
      this.min = min;
   }

   public String getRecommended() {
      return recommended;
   }

   public void setRecommended(String recommended) {
      this.recommended = recommended;
   }
}
