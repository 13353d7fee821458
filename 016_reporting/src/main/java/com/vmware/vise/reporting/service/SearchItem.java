package com.vmware.vise.reporting.service;

import com.vmware.vise.core.model.data;
import com.vmware.vise.reporting.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 *
 * Describes a search item.
 * SearchItems are combined using a SearchMode setting.
 *
 ***************************************************************************/
@data
public final class SearchItem {
   private static Log _log = Logger.getLog(SearchItem.class);

   public String key;
   public String value;
   public String op;

   public SearchItem() {
   }

   /**
    * Describes a search item.
    * @param key
    * @param op
    * @param value
    */
   public SearchItem(String key, String op, String value) {
      if (!validate(key)) {
         throw new IllegalArgumentException("Key " + key + " is not supported");
      }
      if (value != null) {
         validate(value);
      }
      this.key = key;
      this.op = op;
      this.value = value;
   }

   @Override
   public String toString() {
      if (key == null || !validate(key)) {
         throw new IllegalArgumentException("Key " + key + " is not supported");
      }
      StringBuilder repr = new StringBuilder();
      repr.append(key).append(" ")
         .append(op2String(op)).append(" ")
         .append("'")
         .append(value == null ? null : value.replace("'", "''"))
         .append("'");
      return repr.toString();
   }

   private String op2String (String op) {
      if (op.equals("EQUALS")) {
         return "=";
      } else if (op.equals("CONTAINS")) {
         return "like";
      } else {
         throw new IllegalArgumentException("Operator " + op + " is not supported");
      }
   }

   /**
    * Performs a simple validation on the given input to ensure no malicious SQL statements
    * will be allowed.
    *
    * @return true if the provided input is valid/allowed. Returns false when the input contains
    * non allowed characters.
    */
   protected static boolean validate(String s) {
      if (s.isEmpty()) {
         return true;
      } else {
         Pattern p = Pattern.compile("[\\w-\\+:\\., ]+");
         Matcher m = p.matcher(s);
         if (!m.matches()) {
            _log.debug("Invalid input: " + s);
            return false;
         }
      }
      return true;
   }
}
