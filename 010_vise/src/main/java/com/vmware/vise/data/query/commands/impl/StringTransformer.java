/*
 * Converts a property value to a String. Strings pass through, and other non-null values use
 * String.valueOf. Null yields null with a warning, whatever returnDefaultIfNull says.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.commands.DataFetchCommandFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class StringTransformer implements Transformer {

   private static Log _logger = LogFactory.getLog(DataFetchCommandFactory.class);

   @Override
   public Object value(String propertyName, Object object, boolean returnDefaultIfNull, 
                       boolean suppressExceptions) {
      if (object instanceof String) {
         return object;
      } else if (object == null){
         _logger.warn(propertyName + ":" + "Null value is returned from data service. ");
         return null;
      }

      // If conversion throws, suppressExceptions returns null; otherwise it logs a warning and
      // rethrows wrapped in a RuntimeException.
      try {
         return String.valueOf(object);
      } catch (Exception e) {
         if (suppressExceptions) {
            return null;
         } else {
            _logger.warn(propertyName + ":" + object + " can not be converted to a string. ");
            throw new RuntimeException(e);
         }
      }
   }
}
