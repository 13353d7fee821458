package com.vmware.vise.data.common;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Helper methods for matching path templates against object paths and
 * resolving the arguments of mapped methods.
 */
public class MappingUtil {

   /**
    * Match both a call template and mapping template, to give the method to
    * be invoked on the call template and its params.
    * @param parentTemplate - parent object node template
    * @param template - the property call template
    * @param parentPath - resource path of the parent object node
    * @param path - resource path of the object node
    * @param params - output parameter, will add newly discovered params to it
    * @return true if both parent template and template match with their
    * corresponding object paths
    */
   public static boolean matchesMapping(String parentTemplate, String template,
         String parentPath, String path, Map<String, Object> params) {
      // The parent path is checked first, and the call template is parsed only when the parent
      // matches. Both templates are parsed leniently, so a bare "*" matches any non-null path.
      PathTemplate parentPathTemplate = new PathTemplate(parentTemplate);
      boolean parentMatches = parentPathTemplate.matches(parentPath);

      if (!parentMatches) {
         return false;
      }

      PathTemplate pathTemplate = new PathTemplate(template);

      if (!pathTemplate.matches(path)) {
         return false;
      }
      // The params map is only written when both paths match, so a failed match leaves it
      // untouched.
      addDiscoveredArgs(template, path, params);

      return true;

   }

   /**
    * Helper method that adds to the arguments map any discovered parameters
    * when matching an object path with the property call template.
    */
   public static void addDiscoveredArgs(String template, String path, Map<String, Object> outArgs) {
      PathTemplate pathTemplate = new PathTemplate(template);
      Map<String, String> params = pathTemplate.match(path);

      // Any key already in outArgs with the same variable name is overwritten.
      outArgs.putAll(params);
   }

   /**
    * Builds one argument per declared parameter. Extra actual args are ignored, and missing ones
    * stay null. A PathParam value always replaces the passed-in argument, and an unknown variable
    * name yields null.
    */
   public static Object[] resolveArgs(Method method, Object[] actualArgs,
         Map<String, Object> discoveredArgs) {
      Annotation[][] paramAnnotations =
            method.getParameterAnnotations();
      Object[] args = new Object[paramAnnotations.length];

      for (int i = 0; i < paramAnnotations.length; i++) {
         // by default lets treat required args as passed-in args
         if (i < actualArgs.length) {
            args[i] = actualArgs[i];
         }
         // any args annotated by PathParam is a discovered value
         for (Annotation annotation : paramAnnotations[i]) {
            if (annotation instanceof PathParam) {
               // discoveredArgs may be null only when no parameter carries PathParam.
               if (discoveredArgs == null) {
                  throw new IllegalArgumentException("No matched URI variables passed.");
               }
               args[i] = discoveredArgs.get(((PathParam)annotation).value());
            }
         }
      }

      return args;
   }
}
