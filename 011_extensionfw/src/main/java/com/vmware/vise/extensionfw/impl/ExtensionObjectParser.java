/*
 * Turns the XML string of each extension into a typed object. parse checks a per-id cache, then
 * asks resolveObjectXml to replace #{...} resource tokens, unmarshals the result with JAXB and
 * stamps the extension id on objects that implement IUID. resolveObjectXml collects the distinct
 * tokens and passes each to resolvePropertyName. That method either rewrites a bare token to name
 * the plugin's default bundle, or looks the key up in the locale resource map of the static
 * i18nManager. On an H5 client, convertH5Icons then turns tokens that fill icon elements into
 * dash-joined names instead of looked-up text.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.IUID;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.I18nManager;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.service.ClassLoaderService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common logic for parsing objects from extension fields. Objects are
 * unmarshalled from string fields.
 * The implementation supports internalization (i18n) of string.
 */
public class ExtensionObjectParser {

   private static final Log _logger =
         LogFactory.getLog(ExtensionObjectParser.class);

   /**
    * Read once when the class is initialized, so whether icons are converted is fixed from then
    * on.
    */
   private static final boolean _isH5Client = BuildProperties.isH5Client();
   /*
    * recognize token like this - #{bundle_name:property_name}. The digits, letters and underscore 
    * are matched for file names or properties defined in the files , i.e 'name.1_test_' is
    * allowed but 'name$' is not.
    */
   private static final Pattern RESOURCE_REG_EX =
         Pattern.compile("#\\{(\\w+)([\\.-]\\w+)*:?(\\w+)([\\.-]\\w+)*\\}");

   //token without bundle name. i.e: #{My-Icon-jpg}
   private static final Pattern RESOURCE_REG_EX_NO_BUNDLE_NAME = 
         Pattern.compile("#\\{(\\w+)([\\.-]\\w+)*\\}");

   private static final String TOKEN_PREFIX = "#{";

   private static final String TOKEN_SUFFIX = "}";

   /**
    * Package-visible and assigned from outside this class; while it is null, resolvePropertyName
    * throws IllegalStateException, which resolveObjectXml logs and swallows.
    */
   static I18nManager i18nManager;

   /**
    * Parse XML from extension XML fields to build object of specified
    * type.
    * @param extensionPointInfo
    * @param extInfoArr
    * @return list of extension objects
    */
   public static <T> List<T> parse(ExtensionPointInfo extensionPointInfo,
         ExtensionInfo[] extInfoArr, ClassLoaderService classLoaderService,
         ConcurrentHashMap<String, Object> cache, boolean includeBundleName) {

      // Keeps input order; extensions that fail to unmarshal are left out, so the result can be
      // shorter than extInfoArr.
      List<T> extOjects = new ArrayList<T>();

      // Built lazily on the first cache miss and reused for every later extension in this call,
      // since all of them share the point's object type.
      Unmarshaller unmarshaller = null;
      T extObj = null;

      String objType = extensionPointInfo.getObjectType();
      // parse objects from info
      for (ExtensionInfo currExt : extInfoArr) {

         // check cache
         String extUid = currExt.getId();
         // A cache hit skips token resolution and unmarshalling, so a cached object keeps the text
         // resolved for the locale in force when it was first built.
         if ((cache != null) && cache.containsKey(extUid)) {
            extObj = (T) cache.get(extUid);
            extOjects.add(extObj);
         } else {
            PluginInfo pluginInfo =
                  ExtensionManager.getInstance()
                        .getPluginInfo(currExt.getPluginRef());
            // This bundle name is used for tokens that name no bundle of their own.
            String defaultPluginId = pluginInfo.getDefaultBundle();
            String objectXml = resolveObjectXml(currExt, defaultPluginId,
                  includeBundleName);
            StringReader xmlReader = null;
            try {
               xmlReader = new StringReader(objectXml);
               if (unmarshaller == null) {
                  try {
                     Class<?> clazz = classLoaderService.loadClass(objType);
                     JAXBContext jc = JAXBContext.newInstance(clazz);
                     unmarshaller = jc.createUnmarshaller();

                  } catch (Exception e) {
                     _logger.error(
                           "Error when creating jaxb unmarshaller for type "
                                 + objType, e);
                  }
                  // If the type cannot be loaded or bound, the loop stops and only the objects
                  // gathered so far, cache hits included, are returned.
                  if (unmarshaller == null) {
                     break;
                  }
               }

               @SuppressWarnings("unchecked")
               T candidate =
                     (T) unmarshaller.unmarshal(new StreamSource(xmlReader));
               // The uid is set before the object goes into the cache, so the cached object
               // already carries its id.
               ExtensionObjectParser.fillValues(candidate, currExt);
               T currObj = candidate;

               if (cache != null) {
                  // If another caller stored an object for this id in the meantime, that one wins
                  // and the freshly built object is discarded, so callers share one instance per
                  // id.
                  Object existingValue =
                        cache.putIfAbsent(extUid, currObj);
                  if (existingValue != null) {
                     // use value from cache
                     currObj = (T) existingValue;
                  } 
               }

               extOjects.add(currObj);
            } catch (JAXBException e) {
               // An extension whose XML fails to unmarshal is logged and skipped, and the loop
               // moves on to the next one.
               _logger.error(
                     "Error when unmarshalling extension object with id - "
                           + extUid,
                     e);
            } finally {
               if (xmlReader != null) {
                  xmlReader.close();
               }
            }
         }
      }
      return extOjects;

   }

   
   /**
    * Only IUID objects receive the extension id as their uid; objects of other types are returned
    * untouched.
    */
   private static void fillValues(Object extensionObj, ExtensionInfo info) {
      if (!(extensionObj instanceof IUID))
            return;

      IUID uidObj = (IUID) extensionObj;
      uidObj.setUid(info.getId());
   }

   private static String resolveObjectXml(ExtensionInfo currExt,
         String defaultPluginId, boolean includeBundleName) {
      String objectXml = currExt.getObjectXmlStr();

      try {
         Matcher m = null;
         // With false, only bare tokens like #{My-Icon-jpg} are sought; with true, the colon in
         // the pattern is optional, so a bare token such as #{ab} also matches and falls back to
         // the default bundle.
         if(includeBundleName) {
            m = RESOURCE_REG_EX.matcher(objectXml);
         } else{
            m = RESOURCE_REG_EX_NO_BUNDLE_NAME.matcher(objectXml);
         }
         // The set drops repeated tokens, so each distinct token is resolved once and replace then
         // swaps every occurrence of it.
         Set<String> tokenSet = new HashSet<String>();
         while (m.find()) {
            _logger.debug("Token matched - " + m.group());
            tokenSet.add(m.group());
         }
         Iterator<String> tokenIt = tokenSet.iterator();
         while (tokenIt.hasNext()) {
            String token = tokenIt.next();
            String resolvedValue =
                  resolvePropertyName(token, defaultPluginId, includeBundleName);
            // A null or empty result leaves the token text in the XML as it was.
            if (!StringUtil.isNullOrEmpty(resolvedValue)) {
               if (_isH5Client) {
                  resolvedValue = convertH5Icons(currExt, defaultPluginId, resolvedValue, token);
               }
               // String.replace is literal rather than a regex, so the braces in the token need no
               // escaping.
               objectXml = objectXml.replace(token, resolvedValue);
            }
         }
      } catch (Exception e) {
         // Any failure, such as a missing i18nManager, stops resolution: tokens not yet handled
         // stay in place and the XML is returned as replaced up to that point.
         _logger.error("Error when resolving xml for extension - "
               + currExt.getId());
      }
      return objectXml;
   }

   /**
    * A token that sits directly after an <icon> or <dialogIcon> start tag in the extension's
    * unresolved XML is replaced by a name built from the token itself, ignoring the looked-up
    * value; any other token keeps resolvedValue.
    */
   private static String convertH5Icons(ExtensionInfo currExt, String defaultPluginId,
         String resolvedValue, String token) {
      String objectXml = currExt.getObjectXmlStr();
      if ((objectXml.contains("<icon>" + token) || objectXml
            .contains("<dialogIcon>" + token)) && token.startsWith(TOKEN_PREFIX)) {
         String bundleName =
               token.substring(TOKEN_PREFIX.length(),
                     token.length() - TOKEN_SUFFIX.length());
         // when it reach here but the token doesn't contains bundle name then it is compose using
         // default plugin ID. See resolvePropertyName
         if(bundleName.indexOf(":")<0){
            // Example: token #{My-Icon-jpg} with default bundle pluginA becomes
            // pluginA:My-Icon-jpg here.
            bundleName = defaultPluginId + ":" + bundleName;
         }
         // Colons and dots both become dashes, so myBundle:icon.png yields myBundle-icon-png and
         // pluginA:My-Icon-jpg yields pluginA-My-Icon-jpg.
         resolvedValue = bundleName.replace(":", "-").replace(".", "-");
         _logger.debug("Icon converted in " + currExt.getId() + ": "
               + resolvedValue);
      }
      return resolvedValue;
   }

   /**
    * Returns null when the bundle exists but lacks the key, and the caller treats that as
    * unresolved.
    */
   private static String resolvePropertyName(String propNameToResolve,
         String defaultPluginId, boolean includeBundleName) {
      // token without bundle name gets the default plugin ID as bundle name
      if(!includeBundleName){
         // No lookup happens here: #{My-Icon-jpg} with default bundle pluginA is rewritten to
         // #{pluginA:My-Icon-jpg}, closing brace kept, and that new token replaces the old one in
         // the XML.
         int indx = propNameToResolve.indexOf("#{")+ ("#{").length();
         return "#{" + defaultPluginId + ":" +  propNameToResolve.substring(indx);
      }
      String propName = propNameToResolve;
      String bundleName = defaultPluginId;
      if (propName.startsWith(TOKEN_PREFIX)) {
         propName =
               propName.substring(TOKEN_PREFIX.length(),
                     propName.length() - TOKEN_SUFFIX.length());
      }
      // parse localeBundleName
      int indx = propName.indexOf(":");
      // Splits at the first colon only, so #{b:k} gives bundle b and key k, while #{k} keeps the
      // default bundle.
      if (indx != -1) {
         // property name contains external resource bundle
         bundleName = propName.substring(0, indx);
         propName = propName.substring(indx + 1);
      }

      // resolve value for propName
      if (i18nManager != null) {
         // The locale comes from ResourceUtil at call time, so the same XML can resolve
         // differently under different locales.
         Locale locale  = ResourceUtil.getLocale();
         Map<String, Map<String, String>> resourceMap =
               i18nManager.getResourceMap(locale);
         Map<String, String> bundle = resourceMap.get(bundleName);
         // An existing, non-empty bundle returns its entry for the key, which is null when the key
         // is absent.
         if (bundle != null && !bundle.isEmpty()) {
            return bundle.get(propName);
         } else {
            // Execution then falls through to return the bare key without the #{ } wrapper, so the
            // XML shows k where #{b:k} stood.
            _logger.warn("No or empty resource map is found for the bundle '"
                  + bundleName + "'");
         }
      } else {
         throw new IllegalStateException(
               "No i18nManager setup.");         
      }

      // no translation found. just use that unresolved text.
      return propName;
      
   }

}
