package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.TypeDescription;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

/**
 * Abstract proxy with internationalization support. It fills label and
 * summary attributes of descriptions with localized strings.
 */
public abstract class I18nFilterProxyBase extends DataObjectProxy {

   public static final String CLASSNAME = "#cname";
   public static final String QNAME = "#qname";
   public static final String RES_DESC_LABEL = ".label";
   public static final String RES_DESC_SUMMARY = ".summary";
   public static final String RES_PKG_NAME = "vim.";

   public static final String GENERIC_STR_FORMAT = "%s%s%s";

   private static final long serialVersionUID = -113935172442883046L;

   /**
    * Class name representations:
    * SIMPLE: the simple class name
    * QNAME: the fully qualified class name
    */
   enum NameStyle {
      SIMPLE, QNAME
   }

   public I18nFilterProxyBase() {
      this(null);
   }

   public I18nFilterProxyBase(final Object defaultInstance) {
      super(defaultInstance);
   }

   /**
    * Filling label and summary attributes of a {TypeDescription} with
    * localized strings.
    *
    * @param resPrefix
    *           helps in finding localized strings.
    * @param arr
    *           an array of {TypeDescription}.
    */
   protected void fillTypeDescription(final String resPrefix,
         final TypeDescription[] arr) {
      if (arr != null) {
         for (final TypeDescription description : arr) {
            if (description != null) {
               // Joins the prefix and the key with exactly one dot. "" gives "key", "a.b" gives
               // "a.b.key", and "a.b." also gives "a.b.key". The prefix must not be null.
               String prefix = resPrefix;
               final String key = description.getKey().getName();
               if (prefix.length() == 0) {
                  prefix = key;
               } else if (!prefix.endsWith(".")) {
                  prefix = String.format(GENERIC_STR_FORMAT, prefix, ".", key);
               } else {
                  prefix = prefix.concat(key);
               }
               fillDescription(prefix, description);
            }
         }
      }
   }

   /**
    * Filling label and summary of the {ElementDescription} with
    * available localized strings.
    *
    * @param resPrefix
    *           helps in finding localized strings.
    * @param arr
    *           an array of {ElementDescription}.
    */
   protected void fillElementDescription(final String resPrefix,
         final ElementDescription[] arr) {
      if (arr != null) {
         for (final ElementDescription description : arr) {
            if (description != null) {
               // Same prefix joining as in fillTypeDescription, but keyed by the element's string
               // key.
               String prefix = resPrefix;
               final String key = description.getKey();
               if (prefix.length() == 0) {
                  prefix = key;
               } else if (!prefix.endsWith(".")) {
                  prefix = String.format(GENERIC_STR_FORMAT, prefix, ".", key);
               } else {
                  prefix = prefix.concat(key);
               }
               fillDescription(prefix, description);
            }
         }
      }
   }

   /**
    * Creating label and summary of a {Description} with available localized
    * strings.
    *
    * @param prefix
    *           of the key to resolve localized string.
    * @param description
    *           description object.
    */
   protected void fillDescription(final String prefix,
         final Description description) {
      if (description == null) {
         return;
      }

      // If no localized string is found, the current label and summary are kept.
      description.setLabel(getMessage(prefix.concat(RES_DESC_LABEL),
            description.getLabel()));
      description.setSummary(getMessage(prefix.concat(RES_DESC_SUMMARY),
            description.getSummary()));
   }

   protected String getMessage(final String key, final String defaultValue) {
      return getMessage(key, null, defaultValue);
   }

   /**
    * Gets localized string
    *
    * @param key
    *           the key to look up localized string.
    * @param args
    *           the format arguments.
    * @param defaultValue
    *           for label and summary of {Description} if there is no localized
    *           string.
    */
   protected String getMessage(final String key, final KeyAnyValue[] args,
         final String defaultValue) {
      String value = LocalizationUtil.getLocalizedMessage(key, args);
      // A lookup that returns null or echoes the key back counts as having no localized string.
      if (value == null || value.equals(key)) {
         value = defaultValue;
      }
      return value;
   }

   /**
    * Gets name of an instance from its class.
    *
    * @param nameStyle
    *           style of name representation
    * @return name of an instance.
    */
   public String getClassName(final Object instance, final NameStyle nameStyle) {
      Class<?> clazz = instance.getClass();
      String className = clazz.getSimpleName();
      if (nameStyle == NameStyle.QNAME) {
         className = clazz.getName();
      }
      // Nested class names use dots. With QNAME, "a.Outer$Inner" becomes "a.Outer.Inner".
      className = className.replace("$", ".");
      return className;
   }
}
