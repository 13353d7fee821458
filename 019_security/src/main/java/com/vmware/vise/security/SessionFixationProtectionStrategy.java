/*
 * Decides which attributes of the old session are carried into the new one when Spring Security
 * swaps sessions at login. The configured set picks the mode: null keeps only attributes whose
 * names start with SPRING_SECURITY_, a non-empty set keeps just those listed names that have a
 * value, and an empty set yields no map at all.
 */
package com.vmware.vise.security;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionFixationProtectionStrategy extends
      org.springframework.security.web.authentication.session.SessionFixationProtectionStrategy {

   private static final Log _logger = LogFactory
         .getLog(SessionFixationProtectionStrategy.class);

   /**
    * Null and empty are distinct modes here; the reference is stored as passed, not copied.
    */
   private final Set<String> _retainedAttributes;

   public SessionFixationProtectionStrategy(Set<String> retainedAttributes) {
      super();
      _logger.info("inside the constructor of SessionFixationProtectionStrategy");
      _retainedAttributes = retainedAttributes;
   }

   @Override
   protected Map<String, Object> extractAttributes(HttpSession session) {
      return createMigratedAttributeMap(session);
   }

   private HashMap<String, Object> createMigratedAttributeMap(HttpSession session) {
      HashMap<String, Object> attributesToMigrate = null;

      if (_retainedAttributes == null) {
         // preserve attributes added by spring-security

         attributesToMigrate = new HashMap<String, Object>();
         Enumeration<String> attrNames = session.getAttributeNames();

         while (attrNames.hasMoreElements()) {

            String attrName = attrNames.nextElement();

            if (attrName.startsWith("SPRING_SECURITY_")) {
               attributesToMigrate.put(attrName, session.getAttribute(attrName));
            }
         }
      }
      else if (!_retainedAttributes.isEmpty()) {
         attributesToMigrate = new HashMap<String, Object>();

         for (String attrName : _retainedAttributes) {
            Object value = session.getAttribute(attrName);
            // Listed names absent from the session are skipped, so the map never holds a null
            // value.
            if (value != null) {
               attributesToMigrate.put(attrName, value);
            }
         }
         return attributesToMigrate;
      }

      // Reached with the prefix-filtered map when the set is null, or with null when the set is
      // empty.
      return attributesToMigrate;
   }

}
