/*
 * Holds the name and value of one element as strings that start empty, so the getters return ""
 * rather than null until a setter is called.
 */
package se.elnolia.security.launcher.parser;

/**
 * CustomApplParameters class encapsulates one CUSTOM_APPL_PARAMETERS element.
 */
public class CustomApplParameters {

   private String parameterName = "";  // PARAMETERNAME
   private String value = "";          // VALUE

   public String getParameterName() {
      return parameterName;
   }

   public void setParameterName(String parameterName) {
      this.parameterName = parameterName;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
