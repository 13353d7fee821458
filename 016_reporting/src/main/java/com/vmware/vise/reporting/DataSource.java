package com.vmware.vise.reporting;

import java.io.Serializable;
import java.util.Map;

/**
 * Defines the data source, which is used for the reports with explicitly
 * defined structure and content.
 */
public abstract class DataSource implements Serializable {

   /**
    * Represents a field in the report
    */
   public static class Field {

      public String name;
      public Class valueClass;
      public String description;
      public Map<String, String> properties;

      /**
       * Creates an instance of the object which represents a data set field in
       * a report.
       *
       * @param name
       *           the name of the field (required)
       * @param valueClass
       *           the class of the value of the field (required)
       * @param description
       *           the description of the field
       * @param properties
       *           optional set of properties for the field
       */
      public Field(String name, Class valueClass, String description, Map<String, String> properties) {
         assert name != null : "The name parameter is required";
         assert valueClass != null : "The type parameter is required";
         this.name = name;
         this.valueClass = valueClass;
         this.description = description;
         this.properties = properties;
      }

      protected Field(String name) {
         this(name, String.class, null, null);
      }
   };

   /**
    * Retrieves the value of the given field
    *
    * @param field
    *       a field whose value is requested
    * @return the value of the provided field
    */
   public abstract Object getValue(Field field);

   /**
    * Moves to the next row
    *
    * @return <code>true</code> if there's a next row, <code>false</code> otherwise
    */
   public abstract boolean nextRow() throws ReportingException;

}
