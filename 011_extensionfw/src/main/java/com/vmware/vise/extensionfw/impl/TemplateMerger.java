package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Class that process the template and the inherited templates.
 * In the end return the merged template info.
 *
 */
public class TemplateMerger {

   private static final Log _logger = LogFactory.getLog(TemplateMerger.class);

   private Map<String, TemplateInfo> _templateById;

   /**
    * Construct an TemplateMerger.
    *
    * @param templateById map the template by their id's
    */
   public TemplateMerger(Map<String, TemplateInfo> templateById) {
      _templateById = templateById;
   }

   /**
    * Merges the given template with the one it's inheriting from
    * @param templateInfo - the template info of the template to be merged
    * @return a templateInfo object with the merged templates
    */
   public TemplateInfo getMergedTemplateInfo(TemplateInfo templateInfo) {
      // Only the direct parent is merged. That parent's own inheritedTemplateId is not followed.
      List<TemplateInfo> mergeInfos = getInheritedTemplateInfos(templateInfo);
      if (mergeInfos == null) {
         return null;
      }

      // Without a parent the same object is returned, not a copy.
      if (mergeInfos.isEmpty()) {
         return templateInfo;
      }
      // Order is parent then child. The parent's root becomes the base, and the child's XML is
      // added to it.
      mergeInfos.add(templateInfo);

      Map<String, TemplateVariableInfo> variableInfosByName =
            new HashMap<String, TemplateVariableInfo>();

      Element templateXml = null;
      for (TemplateInfo mergeInfo : mergeInfos) {
         String mergeXmlStr = mergeInfo.getTemplateXmlStr();
         Element mergeXml =
               XMLUtil.parseXml(mergeXmlStr).getDocumentElement();

         if (templateXml == null) {
            templateXml = mergeXml;
         } else {
            XMLUtil.addChildTags(mergeXml, templateXml);
         }

         // Later puts override earlier ones, so a child variable replaces a parent variable of the
         // same name.
         addVariables(mergeInfo, variableInfosByName);
      }

      // The clone keeps the child's id, parent id and plugin ref. Only the XML and the variables
      // are replaced below.
      TemplateInfo mergedTemplateInfo = (TemplateInfo) templateInfo.clone();
      String xmlStr = null;
      try {
         xmlStr = XMLUtil.xmlToString(templateXml);
      } catch (IOException e) {
         _logger.error(e);
         return null;
      }
      mergedTemplateInfo.setTemplateXmlStr(xmlStr);

      // HashMap order, so the merged variables lose declaration order. That order decides
      // replacement order during instantiation.
      TemplateVariableInfo[] variableInfos =
            variableInfosByName.values().toArray(
                  new TemplateVariableInfo[0]);
      mergedTemplateInfo.setVariableInfos(variableInfos);

      return mergedTemplateInfo;
   }

   /*
    * Get the list of infos to merge: the directly inherited template, or an
    * empty list if there is none. Returns null if the inherited template
    * cannot be found.
    */
   private List<TemplateInfo> getInheritedTemplateInfos(
         TemplateInfo templateInfo) {
      List<TemplateInfo> mergedInfos = new ArrayList<TemplateInfo>();

      String inheritedTemplateId = templateInfo.getInheritedTemplateId();
      if (StringUtil.isNullOrEmpty(inheritedTemplateId)) {
         return mergedInfos;
      }

      TemplateInfo inheritedTemplateInfo = _templateById.get(inheritedTemplateId);
      if (inheritedTemplateInfo == null) {
         _logger.error("The template '" + inheritedTemplateId + "' inherited by " +
               "the template '" + templateInfo.getId() + "' could not be found.");
         return null;
      }

      // The list is empty here, so index 0 is the same as appending.
      mergedInfos.add(0, inheritedTemplateInfo);

      return mergedInfos;
   }

   private void addVariables(TemplateInfo templateInfo,
         Map<String, TemplateVariableInfo> registeredVariableInfosByName) {
      TemplateVariableInfo[] variableInfos =
            templateInfo.getVariableInfos();

      if (variableInfos == null) {
         return;
      }

      for (TemplateVariableInfo variableInfo : variableInfos) {
         String name = variableInfo.getName();
         registeredVariableInfosByName.put(name, variableInfo);
      }
   }
}
