/*
 * Keeps an extension only when its comma-separated "objectType" metadata lists the resource type
 * of every context object. Types come from the ObjectReferenceService and are gathered into a set,
 * so each distinct type is checked once against the extension's list with an exact, case-sensitive
 * match. A null context returns the input unchanged, and an extension whose objectType is empty or
 * blank is dropped. The constructor declares the required objectType filter property and the
 * contextObjects context property that apply reads.
 */
package com.vmware.vise.mvc.filters;

import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionObjectFilter;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Filters extensions for the given object type.
 */
public class TypeFilter implements ExtensionObjectFilter {

   /**
    * Metadata key holding a comma-separated list of accepted types, such as "A, B".
    */
   private static final String OBJECT_TYPE = "objectType";

   private static final String CONTEXT_OBJECTS = "contextObjects";

   private final PropertyInfo[] _filterProperties;

   private final PropertyInfo[] _contextProperties;

   private final ObjectReferenceService _objRefService;

   @Autowired
   public TypeFilter(
         @Qualifier("objectReferenceService") ObjectReferenceService objectRefService) {
      _objRefService = objectRefService;
      PropertyInfo prop = new PropertyInfo();
      prop.name = OBJECT_TYPE;
      prop.type = String.class.getName();
      prop.optional = false;
      _filterProperties = new PropertyInfo[] { prop };

      PropertyInfo objects = new PropertyInfo();
      objects.name = CONTEXT_OBJECTS;
      objects.type = Object[].class.getName();
      objects.optional = false;
      _contextProperties = new PropertyInfo[] { objects };
   }

   @Override
   public List<ExtensionInfo> apply(List<ExtensionInfo> extensionInfos,
         Map<String, Object> context) {
      List<ExtensionInfo> result;

      // Without a context there are no types to test, so all extensions are kept.
      if (context == null) {
         return extensionInfos;
      }
      result = new ArrayList<ExtensionInfo>();

      // Distinct types only: two objects of type A and one of type B give the set {A, B}, and both
      // must appear in an extension's list.
      Set<String> resourceObjectTypes = getObjectTypes(context
            .get(CONTEXT_OBJECTS));

      // A simple algorithm that keep a particular extension if and only if that
      // extension supports all objects in the context.
      for (ExtensionInfo extInfo : extensionInfos) {
         String objectType = (String) extInfo.getMetadata().get(OBJECT_TYPE);
         objectType = objectType.trim();

         // An empty or blank type list supports nothing, so the extension is dropped.
         if (StringUtil.isNullOrEmpty(objectType)) {
            continue;
         }
         // "A, B" becomes ["A", "B"], so spaces around commas do not block a match.
         String[] objecTypes = splitAndTrim(objectType, ",");

         // suppose the extension must matches all types
         boolean matchAll = true;
         // If the context held an empty array the set is empty, the loop does not run, and the
         // extension is kept.
         for (String resObjectType : resourceObjectTypes) {
            if (!matchType(resObjectType, objecTypes)) {
               matchAll = false;
               break;
            }
         }
         if (matchAll) {
            result.add(extInfo);
         }
      }
      return result;
   }

   @Override
   public boolean returnsInstantly() {
      return true;
   }

   @Override
   public PropertyInfo[] getContextProperties() {
      return _contextProperties;
   }

   @Override
   public PropertyInfo[] getFilterProperties() {
      return _filterProperties;
   }

   /**
    * A non-array value, including null for a missing key, is wrapped in a one-element array, so
    * its type is resolved once.
    */
   private Set<String> getObjectTypes(Object contextObjects) {
      Set<String> result = new HashSet<String>();

      Object[] objects = null;
      if (contextObjects instanceof Object[]) {
         objects = (Object[]) contextObjects;
      } else {
         objects = new Object[] { contextObjects };
      }

      for (Object o : objects) {
         String type = _objRefService.getResourceObjectType(o);
         result.add(type);
      }

      return result;
   }

   /**
    * Exact String equality only; there is no wildcard or case-insensitive match.
    */
   private boolean matchType(String sourceObjectType, String[] patterns) {
      for (String pattern : patterns) {
         if (sourceObjectType.equals(pattern)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The separator is a regular expression, and String.split keeps inner empty entries but drops
    * trailing ones: "A,,B," gives ["A", "", "B"].
    */
   private String[] splitAndTrim(String basic, String separator) {
      String[] result = basic.split(separator);
      for (int i = 0; i < result.length; i++) {
         result[i] = result[i].trim();
      }
      return result;
   }
}
