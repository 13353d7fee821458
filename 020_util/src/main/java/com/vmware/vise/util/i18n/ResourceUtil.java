package com.vmware.vise.util.i18n;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.text.ParseException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides methods for performing resource manager operations such as fetching
 * resource strings for given locale, performing localization for user specific
 * languages session.
 */
public class ResourceUtil {

   /** Application resource manager cached in the user session */
   public static final String RESOURCE_MANAGER_KEY = "resourceManager";

   /** The current localization scheme for requests in the application */
   public static final String APPLICATION_LOCALE_KEY = "applicationLocale";

   /** The query parameter that can be used for forcing a certain locale */
   private static final String LOCALE_QUERY_PARAM = "locale";

   /** A default locale, to use when no locale is available */
   public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

   /** Default relative path to the static resources manifest file */
   private static final String RESOURCE_MANIFEST_URI = "config/resources.xml";

   /** The prefix used for marking message keys to be localized */
   private static final String LOCALIZATION_KEY_PREFIX = "${";

   /** The suffix used for marking message keys to be localized */
   private static final String LOCALIZATION_KEY_SUFFIX = "}";

   private static final Log _logger = LogFactory.getLog(ResourceUtil.class);

   /**
    * Gets the string for the specified modulepackage, message key
    * 
    * @param modulepackage
    * @param messageKey
    * @return string corresponding to the specified parameters
    */
   public static String getString(String modulepackage, String messageKey, ClassLoader loader) {
      return getResourceManager().getString(modulepackage, messageKey, loader);
   }

   /**
    * Gets the string for the specified modulepackage and message key, loading
    * the bundle through the context class loader of the current thread.
    * 
    * @param modulepackage
    * @param messageKey
    * @return string corresponding to the specified parameters
    */
   public static String getString(String modulepackage, String messageKey) {
      return getString(modulepackage, messageKey, Thread.currentThread().getContextClassLoader());
   }

   /**
    * Parses a locale string such as "de_DE" or "en".
    * 
    * @param localeString
    * @return the locale
    * @throws IllegalArgumentException if the string is not a valid locale
    */
   public static Locale parseLocale(String localeString) {
      Locale locale = StringUtils.parseLocaleString(localeString);
      if (locale == null) {
         throw new IllegalArgumentException("Invalid locale: " + localeString);
      }
      return locale;
   }

   /**
    * Retrieves string from resource bundle for specified messageKey. If there
    * are parameters, they are substituted into the value.
    * 
    * @param packageName
    *           Name of the module
    * @param messageKey
    *           Key into the property file
    * @param arguments
    *           Arguments to be substituted into the messageKey
    * @return localized string
    */
   public static String getString(String packageName, String messageKey, String[] arguments, ClassLoader loader) {
      return getResourceManager().getString(packageName, messageKey, arguments, loader);
   }

   /**
    * Get the current session locale. If not found, the request locale is used
    * instead. If the URL query string contains a key "locale", with a valid
    * value as expected by {@link StringUtils#parseLocaleString(String)}, the
    * locale values from the query string will be used instead of the current
    * session or the request locales.
    * 
    * @param request
    *           The HTTP request to extract the locale from
    * @return the locale determined from the request
    */
   public static Locale getLocale(HttpServletRequest request) {
      // The query parameter wins over session and request, e.g. "fr_FR" becomes Locale fr_FR; an
      // empty value counts as absent.
      String localeString = request.getParameter(LOCALE_QUERY_PARAM);
      if (localeString != null && !localeString.isEmpty()) {
         // Prefer the locale in the query string, if it exists
         return StringUtils.parseLocaleString(localeString);
      }
      // Try to fetch local from session
      Locale locale = getLocale(request.getSession());
      if (locale != null) {
         return locale;
      }
      // Fall back to request locale
      return request.getLocale();
   }

   /**
    * Get the current session locale.
    * 
    * @return the current session locale, or null if none is stored
    */
   public static Locale getLocale() {
      // With no session passed, the thread's current session is used when one is set.
      return getLocale((HttpSession) null);
   }

   /**
    * Get the current session locale.
    * 
    * @param session
    *           the HTTP session associated with the current request
    * @return the current session locale, or null if none is stored
    */
   private static Locale getLocale(HttpSession session) {

      // If the locale has previously been associated with this session, return
      // that.
      Locale locale = (Locale) SessionUtil.getData(APPLICATION_LOCALE_KEY, session);
      // SessionUtil data acts as a cache and is checked before the HTTP session attribute.
      if (locale != null) {
         return locale;
      }

      // NOTE: Cannot rely on the thread local session to be set on servlet
      // startup
      if (session == null) {
         session = SessionUtil.getHttpSession();
      }

      // If locale was previously stored in the HTTP session, retrieve it and
      // cache it as SessionUtil data
      if (session != null) {
         locale = (Locale) session.getAttribute(APPLICATION_LOCALE_KEY);
         if (locale != null) {
            // Copied into SessionUtil data so the next lookup does not read the attribute again.
            SessionUtil.setData(APPLICATION_LOCALE_KEY, locale, session, false);
         }
      }
      return locale;
   }

   /**
    * Extracts request's locale and saves it in session.
    * 
    * @param request
    *           The HTTP request
    */
   public static void extractAndSaveLocale(HttpServletRequest request) {

      // Resolved before saving, so a locale query parameter replaces the stored one for the rest
      // of the session.
      Locale locale = ResourceUtil.getLocale(request);

      // Get http session and save the selected locale
      HttpSession session = request.getSession();
      // Stored both as SessionUtil data and as an HTTP session attribute, the two places
      // getLocale(HttpSession) reads from.
      SessionUtil.setData(ResourceUtil.APPLICATION_LOCALE_KEY, locale, session,
            false);
      session.setAttribute(ResourceUtil.APPLICATION_LOCALE_KEY, locale);
   }

   /**
    * 
    * Verifies a valid Application locale based on request locale against static
    * resource manifest file
    * 
    * 
    * @param request
    *           The HTTP request
    */
   public static Locale getVerifiedAppLocale(HttpServletRequest request) {

      Locale nLocale = null;
      Locale templatedLocale = null;
      NodeList localesList = null;
      NodeList childNodes = null;
      Node locales = null;
      String manifestPath = null;
      Node nChild = null;
      String value = null;
      String language = null;
      Node localeAttr = null;

      nLocale = ResourceUtil.getLocale(request);
      // Retrieve locale config entries from resource manifest file
      try {
         // Get Resource Manifest File path
         manifestPath = request.getSession().getServletContext()
               .getRealPath(RESOURCE_MANIFEST_URI);
         // Build the document.
         DocumentBuilderFactory domFactory = DocumentBuilderFactory
               .newInstance();
         // Do not resolve external entities
         domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         // With external entities off, parsing the manifest fetches no outside content; a parser
         // that rejects a feature throws, and the catch below then yields en_US.
         domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         domFactory.setExpandEntityReferences(false);
         DocumentBuilder builder = domFactory.newDocumentBuilder();
         Document doc = builder.parse(manifestPath);

         // An entry whose text equals the request locale wins outright; otherwise the first entry
         // with the same language is kept. Request fr_CA against entries en_US and fr_FR yields
         // fr_FR; request fr_FR yields fr_FR exactly.
         localesList = doc.getElementsByTagName("locales");
         // Extract list of supported locales
         for (int i = 0; i < localesList.getLength(); i++) {
            locales = localesList.item(i);
            childNodes = locales.getChildNodes();
            for (int childCount = 0; childCount < childNodes.getLength(); childCount++) {
               nChild = childNodes.item(childCount);
               if (nChild.getNodeType() == Node.ELEMENT_NODE) {
                  // Get Locale for the child
                  value = nChild.getTextContent().trim();
                  if (!value.isEmpty()) {
                     // Exact Match if present, No need to loop more
                     if (nLocale.toString().equals(value)) {
                        templatedLocale = nLocale;
                        // Leaves only this locales element; later elements cannot replace a
                        // partial match, and another exact match sets the same value.
                        break;
                     } else if (templatedLocale == null) {
                        language = null;
                        localeAttr = null;

                        if (nChild.hasAttributes()) {
                           localeAttr = nChild.getAttributes().getNamedItem(
                                 "lang");
                        }
                        if (localeAttr != null) {
                           // A lang attribute overrides the language parsed from the entry text.
                           language = localeAttr.getTextContent().trim();
                        } else {
                           language = StringUtils.parseLocaleString(value)
                                 .getLanguage();
                        }
                        if (language != null
                              && language.equals(nLocale.getLanguage())) {
                           templatedLocale = StringUtils
                                 .parseLocaleString(value);
                        }
                     }
                  }
               }

            }
         }
      } catch (Exception ex) {
         // A missing or malformed manifest is logged, not thrown; whatever matched before the
         // failure, or en_US, is returned.
         _logger.error(ex.getMessage(), ex);
      }

      // With no match the result is en_US, not the request locale.
      if (templatedLocale == null) {
         templatedLocale = DEFAULT_LOCALE;
      }

      return templatedLocale;
   }

   /**
    * Gets the resource manager cached in the session, creating and caching a
    * new one if none is present.
    * 
    * @return the resource manager
    */
   private static ResourceManager getResourceManager() {
      // check for resource manager in session and initialize if null
      ResourceManager resourceManager = (ResourceManager) SessionUtil
            .getData(ResourceUtil.RESOURCE_MANAGER_KEY);
      // Created once per session from the locale current at that moment; a later locale change
      // does not rebuild the cached manager.
      if (resourceManager == null) {
         resourceManager = I18nFactory.newResourceManager(getLocale());
         SessionUtil.setData(ResourceUtil.RESOURCE_MANAGER_KEY,
               resourceManager, false);
      }
      return resourceManager;
   }

   /**
    * Extracts message keys from the given source string and replaces them with
    * localized messages from the given {@link MessageLocalizer}.
    * 
    * <p>
    * For end users, localizable messages are marked with "keychain" URIs as
    * follows: {@code "${" + PATH + "}"}, where the PATH denotes the location of
    * the given message and its key in the underlying message source. Each
    * string can have at least none and up to as many URIs as possible.
    * </p>
    * 
    * <p>
    * Example:<br/>
    * <code>Here's the list of your collectibles:&nbsp;${collectibles/legendary/dragons}&nbsp;${collectibles/legendary/dfitosi}</code>
    * </p>
    * 
    * <p>
    * When localized, it will be converted to:<br/>
    * <code>Here's the list of your collectibles:&nbsp;Dragons&nbsp;Dark Faerie</code>
    * </p>
    * 
    * @param sourceString
    *           the string to be processed
    * @param msgLoc
    *           a message localizer used to replace message keys with their
    *           localized representations
    * @return a new messages with all the message keys replaced with their
    *         localized representations by means of the given localizer
    * @throws ParseException
    *            if the given string contains invalid message keys
    */
   public static String localizeString(String sourceString,
         MessageLocalizer msgLoc) throws ParseException {
      // Null input yields null and a null localizer leaves the text as is; neither case parses for
      // keys.
      if (sourceString == null) {
         return null;
      }

      if (msgLoc == null) {
         return sourceString;
      }

      int start = 0;
      int stringLength = sourceString.length();
      // The extra 50 characters allow for messages longer than their keys.
      StringBuilder result = new StringBuilder(stringLength + 50);
      while (start < stringLength) {
         int curPos = sourceString.indexOf(LOCALIZATION_KEY_PREFIX, start);

         // When no key was ever found, the original string is returned without copying.
         if (curPos < 0) {
            // No message keys detected
            if (start == 0) {
               // Nothing has been replaced
               return sourceString;
            }

            result.append(sourceString.substring(start));
            break;
         }

         // For "a ${k} b", the prefix is at 2, the key starts at 4, the suffix is at 5, the key is
         // "k" and scanning resumes at 6.
         curPos += LOCALIZATION_KEY_PREFIX.length();
         int nextPos = sourceString.indexOf(LOCALIZATION_KEY_SUFFIX, curPos);
         // indexOf returns -1 when no suffix follows; 0 cannot occur since curPos is at least 2.
         // For "${a${b}" the key is "a${b".
         if (nextPos <= 0) {
            // The message gives a 1-based position of the prefix; the error offset is 0-based.
            throw new ParseException(
                  "Non-terminated message key detected at position "
                        + (curPos - LOCALIZATION_KEY_PREFIX.length() + 1)
                        + " in: " + sourceString, curPos
                        - LOCALIZATION_KEY_PREFIX.length());
         } else if (nextPos == curPos) {
            throw new ParseException(
                  "Empty key detected at position "
                        + (curPos - LOCALIZATION_KEY_PREFIX.length() + 1)
                        + " in: " + sourceString, curPos
                        - LOCALIZATION_KEY_PREFIX.length());
         }

         String messageKey = sourceString.substring(curPos, nextPos);
         String messageValue = msgLoc.getMessage(messageKey);
         // An unknown key is replaced by an empty string, so its text disappears from the result.
         if (messageValue == null) {
            // TODO: Should the key be returned instead?
            messageValue = "";
         }

         // Append the string preceding the key and the message corresponding to
         // the key
         result.append(sourceString.substring(start,
               curPos - LOCALIZATION_KEY_PREFIX.length()));
         result.append(messageValue);
         start = nextPos + LOCALIZATION_KEY_SUFFIX.length();
      }

      return result.toString();
   }

   /**
    * Silently ignores null or empty strings and wraps the given
    * key into I18n keychain tags (
    * {@link #LOCALIZATION_KEY_PREFIX}&lt;key>{@link #LOCALIZATION_KEY_SUFFIX})
    * to make it localizable.
    * 
    * @param resourceKey message key to be wraped
    * @return wraped i18n key
    */
   public static String wrapIntoLocalizableTags(String resourceKey) {
      // Null and empty keys are returned unchanged, which avoids producing "${}" that
      // localizeString rejects as an empty key.
      if (StringUtil.isNullOrEmpty(resourceKey)) {
         return resourceKey;
      }

      return LOCALIZATION_KEY_PREFIX + resourceKey + LOCALIZATION_KEY_SUFFIX;
   }

}
