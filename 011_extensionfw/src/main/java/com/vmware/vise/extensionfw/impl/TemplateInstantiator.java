package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class that used for instance a specific template instance
 */
public class TemplateInstantiator {

   private static final Log _logger =
         LogFactory.getLog(TemplateInstantiator.class);

   /**
    * Regex pieces: together with the name they match the literal token ${name}. The name is
    * inserted unescaped, so regex characters in a name keep their regex meaning.
    */
   private static final String VARIABLE_TOKEN_PATTERN_PREFIX =
         "\\$\\{";

   private static final String VARIABLE_TOKEN_PATTERN_SUFFIX =
         "\\}";

   private TemplateInfo _templateInfo;

   private TemplateInstanceInfo _instanceInfo;

   private List<ExtensionPointInfo> _extensionPointInfos =
         new ArrayList<ExtensionPointInfo>();

   private List<ExtensionInfo> _extensionInfos = new ArrayList<ExtensionInfo>();

   private boolean _useH5MetadataParser;

   /**
    * Construct a TemplateInstantiator.
    *
    * @param templateInfo      holds the template info
    * @param instanceInfo      holds the instance info
    * @param useH5MetadataParser flag to use the H5 metadata parser
    */
   public TemplateInstantiator(TemplateInfo templateInfo,
                               TemplateInstanceInfo instanceInfo,
                               boolean useH5MetadataParser) {
      _templateInfo = templateInfo;
      _instanceInfo = instanceInfo;
      _useH5MetadataParser = useH5MetadataParser;
   }

   //calculate the extension point infos and the extensions infos
   public void instantiate(Map<String, String> uiTokens) {
      // Null when a required variable has no value; the error is already logged.
      String templateXmlStr = resolveTemplateXml();
      if (templateXmlStr == null) {
         return;
      }

      Document templateXml = XMLUtil.parseXml(templateXmlStr);
      if (templateXml == null) {
         _logger.error("The template '" + _templateInfo.getId() + "' could not " +
               "be parsed.");
         return;
      }

      Element root = templateXml.getDocumentElement();
      // Extensions are attributed to the instance's plugin, not to the plugin that declared the
      // template.
      IdVersionPair pluginId = _instanceInfo.getPluginRef();
      PluginManifestParser parser = new PluginManifestParser(_useH5MetadataParser);

      // If a step throws, the earlier assignments stay. Extension points may be new while
      // extensions keep their previous value, which is empty before the first successful run.
      try {
         _extensionPointInfos = parser.getExtensionPointInfos(root, pluginId);

         _extensionInfos = parser.getExtensionInfos(root,
               pluginId, templateXml, uiTokens);

         // Runs after parsing because exclusion works on the parsed extension ids.
         excludeExtensions();

      } catch (Exception e) {
         _logger.error("Error while creating the template instance '" +
               _instanceInfo.getId() + "'", e);
      }
   }

   /**
    * Returns the internal lists. They stay empty until instantiate succeeds.
    */
   public List<ExtensionPointInfo> getExtensionPointInfos() {
      return _extensionPointInfos;
   }

   public List<ExtensionInfo> getExtensionInfos() {
      return _extensionInfos;
   }

   /*
    * Resolve the global template to the template XML by replacing all
    * the variables from the template instance
    */
   private String resolveTemplateXml() {
      String templateXmlStr = _templateInfo.getTemplateXmlStr();
      TemplateVariableInfo[] variableInfos =
            _templateInfo.getVariableInfos();

      // Without declared variables the XML is used unchanged, ${...} tokens included.
      if (variableInfos == null) {
         return templateXmlStr;
      }

      for (TemplateVariableInfo variableInfo : variableInfos) {
         String variableName = variableInfo.getName();

         String defaultValue = variableInfo.getDefaultValue();
         // Precedence: the instance's value, then a non-empty default, else null.
         String value = getVariableValue(variableName, defaultValue);

         if (value == null) {
            if (variableInfo.isRequired()) {
               _logger.error("The template variable '" + variableName + "' " +
                     "should be specified in the template instance '" +
                     _instanceInfo.getId());
               return null;
            } else {
               /*
                * Replace the variable with an empty string.
                */
               value = "";
            }
         }

         String variableToken = VARIABLE_TOKEN_PATTERN_PREFIX + variableName +
                VARIABLE_TOKEN_PATTERN_SUFFIX;
         // The value is quoted for replaceAll, so '$' and '\' in it are inserted literally. Variables
         // are applied in array order, so a value containing another variable's token gets
         // replaced when that variable comes later.
         templateXmlStr = templateXmlStr.replaceAll(variableToken,
               Matcher.quoteReplacement(value));
      }

      return templateXmlStr;
   }

   /*
    * Exclude all the extensions that are specified in the template instance
    */
   private void excludeExtensions() {
      String[] excludedExtensions =  _instanceInfo.getExcludedExtensionIds();
      if (excludedExtensions == null) {
         return;
      }

      /*
       * Put all excluded extension ids in the efficient set.
       */
      Set<String> excludedExtensionsSet = new HashSet<String>();
      // Duplicate ids collapse in the set.
      for (String extensionId : excludedExtensions) {
         excludedExtensionsSet.add(extensionId);
      }

      Iterator<ExtensionInfo> eiIterator = _extensionInfos.iterator();
      while (eiIterator.hasNext()) {
         ExtensionInfo extensionInfo = eiIterator.next();
         
         if (excludedExtensionsSet.contains(extensionInfo.getId())) {
            eiIterator.remove();
         }
      }
   }

   /*
    * Get the value of the variable with name "variableName" in the scope of
    * the current template instance
    *
    */
   private String getVariableValue(String variableName, String defaultValue) {
      Pair<String, String>[] variableNameValues =
            _instanceInfo.getVariableNameValues();
      
      if (variableNameValues != null) {
         for (Pair<String, String> variableNameValue : variableNameValues) {
   
            if (variableNameValue.first.equals(variableName)
                  && variableNameValue.second != null) {
               return variableNameValue.second;
            }
         }
      }

      // An empty default counts as no default, so a required variable with "" as its default still
      // fails.
      if (! StringUtil.isNullOrEmpty(defaultValue)) {
         return defaultValue;
      } else {
         return null;
      }
   }

}
