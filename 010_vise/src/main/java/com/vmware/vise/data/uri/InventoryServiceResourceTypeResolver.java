package com.vmware.vise.data.uri;

import com.vmware.vise.util.StringUtil;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Parser for uri created and parsed by InventoryService AutoUid class
 */
public final class InventoryServiceResourceTypeResolver
      implements ResourceTypeResolver {

   private static final Log _logger = LogFactory
         .getLog(InventoryServiceResourceTypeResolver.class);

   public static final String VMODL2_URN_NAMSPACE = "vapi";
   public static final String PREFIX = "urn";

   /*
    * URI stands for UNIFORM RESOURCE IDENTIFIER, so anything starting with
    * "urn" and leads to a resource is a valid uri. However, there are
    * certain additional rules for the uids created by the auto uid framework
    * which this regular expression matches.
    */
   private static final String UID_REGEX = PREFIX + "(:[^:#]++){4,}+(#[^:#]+)??";

   private static final String VMODL2_UID_REGEX = "urn:vapi:([^:]+):.+";

   private static final Pattern VMODL2_PATTERN
         = Pattern.compile(VMODL2_UID_REGEX);

   /**
    * This method will return a UriSchemeResolver to "urn" is registered.
    * 
    * @param registry
    *           The registry in which to register the pair urn-uriSchemeResolver
    * @return InventoryServiceResourceTypeResolver
    */
   public static InventoryServiceResourceTypeResolver
         getResolver(ResourceTypeResolverRegistry registry) {
      InventoryServiceResourceTypeResolver resolver
            = new InventoryServiceResourceTypeResolver();
      // registry must not be null, since it is used without a check.
      registry.registerSchemeResolver(PREFIX, resolver);
      return resolver;
   }

   @Override
   public String getServerGuid(URI uri) {
      String uid = uri.toString();
      // VMODL2 uids are checked first: "urn:vapi:T:x" has too few segments to match UID_REGEX yet
      // is accepted here.
      if (VMODL2_PATTERN.matcher(uid).matches()) {
         // the server guid is not included in the VMODL2 UID
         return null;
      }
      // UID_REGEX needs at least four ':' segments free of ':' and '#', then an optional '#'
      // suffix, e.g. "urn:x:T:id:g#r".
      if (!uid.matches(UID_REGEX)) {
         _logger.warn("Uid does not match regex pattern: " + uid);
         return null;
      }
      // E.g. "urn:x:T:id:g#r" becomes "urn:x:T:id:g", so the guid is the text after the last ':',
      // "g".
      if (uid.indexOf('#') != -1) {
         // must be distributed resource UID. drop the "#...." portion
         uid = StringUtil.removeLastWord(uid, '#').first;
      }
      // uid is in format: urn:...:guid
      // Extract serverGuid as the last element in uid
      return StringUtil.removeLastWord(uid, ':').second;
   }

   @Override
   public String getResourceType(URI uri) {
      String uid = uri.toString();
      Matcher matcher = VMODL2_PATTERN.matcher(uid);
      // Group 1 is the segment after "urn:vapi:", e.g. "T" for "urn:vapi:T:x".
      if (matcher.matches()) {
         // get first capturing group (i.e. the first group defined by
         // parentheses (...) in the pattern), in this case it is
         // the resource type
         return matcher.group(1);
      }

      if (!uid.matches(UID_REGEX)) {
         _logger.warn("Uid does not match regex pattern: " + uid);
         return null;
      }

      // The ':' search starts past "urn:", so the first segment is skipped: "urn:x:A:B:id:g" gives
      // "A:B:id:g". Dropping two trailing words then leaves "A:B". A '#' suffix sits in the last
      // word and goes with it.
      String urn = uid.substring(uid.indexOf(':', PREFIX.length() + 1) + 1);
      // urn = vim.VirtualMachine:host-39:7d5d644a-351d-4de3-a041-e4e51508b0a2
      // without the last word = vim.VirtualMachine:host-39
      String tmpFirst = StringUtil
            .removeLastWord(urn, ':').first;
      // without the last word = vim.VirtualMachine
      return StringUtil.removeLastWord(tmpFirst, ':').first;
   }
}
