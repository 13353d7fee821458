package com.vmware.vise.util.osgi;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class OSGIUtil {
   private static final Log _logger = LogFactory.getLog(OSGIUtil.class);

   /**
    * A null array gives null, not an empty list.
    */
   @SuppressWarnings("unchecked")
   public static <Type> List<Type> getServices(ServiceReference[] refs) {
      if (refs == null) {
         return null;
      }

      int length = refs.length;
      List<Type> services = new ArrayList<Type>(length);

      for (ServiceReference serviceRef : refs) {
         BundleContext ctx = serviceRef.getBundle().getBundleContext();
         // Each service is obtained through the context of the bundle that registered it, and is
         // released right after. The returned objects hold no usage count.
         services.add((Type) ctx.getService(serviceRef));
         ctx.ungetService(serviceRef);
      }

      return services;
   }

   public static String getAttributeFilter(String tool,
         String toolAlias, boolean exactFilter) {
      if (exactFilter) {
         // For tool "alias" and toolAlias "x", the exact filter is "(alias=x)". The loose filter
         // is "(|(alias=x)(!(alias=*)))", which also matches services without the attribute.
         return ("(" + tool + "=" + toolAlias + ")");
      }
      // take into account situation where some of the services don't have this
      // attribute
      return "(|(" + tool + "=" + toolAlias + ")" + "(!(" + tool + "=*)))";
   }

   /**
    * Helper method to get service registered by the caller bundle based on the
    * class
    *
    * @param clazz
    * @return service
    */
   @SuppressWarnings("unchecked")
   public static <Type> Type getService(Class<?> clazz) {
      Bundle bundle = FrameworkUtil.getBundle(clazz);

      // the class may not have been loaded from a bundle
      if (bundle == null) {
         return null;
      }

      BundleContext ctx = bundle.getBundleContext();
      // The service is looked up under the class's own name. If several are registered, the
      // framework picks one by service ranking.
      ServiceReference serviceRef = ctx.getServiceReference(clazz.getName());

      if (serviceRef == null) {
         return null;
      }

      Object service = ctx.getService(serviceRef);

      // The service is released immediately, so the returned object is used without a held
      // reference count.
      ctx.ungetService(serviceRef);
      return (Type) service;
   }

   /**
    * Tries to determine if the specified file is available in the
    * specified bundle.
    *
    * @param ctx
    *        bundle context
    * @param relativePathToSearch
    *        file's location relative to the bundle root directory
    * @return File object that references the system-dependent path name of the
    *         found file if it exists, null - otherwise
    */
   public static File getFile(BundleContext ctx, String relativePathToSearch) {

      ValidationUtil.paramsNotNull(ctx, relativePathToSearch);

      Bundle bundle = ctx.getBundle();

      String location = bundle.getLocation();

      // e.g 88@/path/to/bundles/target/sample-bundle.jar
      if (location.indexOf("@") > -1) {
         // "88@/path/x.jar" yields "/path/x.jar". Only the text between the first and second '@'
         // is kept.
         String[] segments = location.split("@");
         location = segments[1];
      }

      // e.g. /path/to/bundles/target/sample-bundle.jar#1
      int indexHash = location.indexOf("#");
      // This strips a suffix such as "#1" from the location.
      if (indexHash > -1) {
         location = location.substring(0, indexHash);
      }

      // resolve file relative to specified bundle
      File basefile;
      try {
         // getUri returns null for a malformed location, and isValidFileUri rejects null.
         URI uri = getUri(location);

         // File(URI) throws unless the URI is absolute, hierarchical, uses the "file" scheme and
         // has no authority, query or fragment. These are the conditions isValidFileUri checks.
         if (!isValidFileUri(uri)) {
            _logger.debug("Location is not a file. Not loading metadata for: "
                  + location);
            return null;
         }

         basefile = new File(uri);
      } catch (Exception ex) {
         _logger.error("Could not convert " + location + " to File", ex);
         return null;
      }

      // The path is resolved under the location itself, so it can only exist when the bundle
      // location is a directory.
      File metaFile = new File(basefile, relativePathToSearch);
      if (metaFile.exists()) {
         return metaFile;
      }

      // the file cannot be found - ignore
      return null;
   }

   /**
    * Checks whether the given URI is an absolute file URI that can be used
    * with the File class.
    *
    * @param relativeURI
    * @return true if provided relativeURI is a usable file URI
    */
   private static boolean isValidFileUri(URI relativeURI) {
      if (relativeURI == null) {
         return false;
      }

      // First, check to make sure the URI is in the expected format
      if (!relativeURI.isAbsolute() ||
            !relativeURI.getSchemeSpecificPart().startsWith("/")) {
         return false;
      }

      // Second, check to make sure it's really referencing a file already
      if (!"file".equals(relativeURI.getScheme())) {
         return false;
      }

      // If path is null or empty, it cannot resolve to a file we just got a
      // URI to.
      if (StringUtil.isNullOrEmpty((relativeURI.getPath()))) {
         return false;
      }

      // There should never be an authority, query or fragment part. If this
      // happens, it might not be a valid file that works with File class.
      if (relativeURI.getAuthority() != null || relativeURI.getQuery() != null ||
            relativeURI.getFragment() != null) {
         return false;
      }

      return true;
   }

   private static URI getUri(String jarLocation) {
      try {
         URL url = new URL(jarLocation);

         return url.toURI();
      } catch (Exception ex) {
         _logger.debug("Unable to create URI from url string: " + jarLocation);
      }

      return null;
   }
}
