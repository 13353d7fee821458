package com.vmware.vise.util.osgi;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * BundleProxyClassLoader returns classes and resources from a specified bundle.
 */
public class BundleProxyClassLoader extends ClassLoader {

   private final Bundle _bundle;
   private final boolean _getResourcesOnlyFromTheBundleJar;


   /**
    * A null parent means the bootstrap loader, but loadClass and the resource methods are
    * overridden to go straight to the bundle.
    */
   private BundleProxyClassLoader(Bundle bundle,
         boolean getResourcesOnlyFromTheBundleJar) {
      // Pass null as parent
      super(null);
      if (bundle == null) {
         throw new IllegalArgumentException("The bundle should not be null.");
      }
      this._bundle = bundle;
      this._getResourcesOnlyFromTheBundleJar = getResourcesOnlyFromTheBundleJar;
   }

   /**
    * Creates a new ProxyClassLoader that is restricted to the given bundle (it
    * searches the given bundle only for classes or resources)
    *
    * @param bundle
    * a bundle.
    *
    * @return a new ProxyClassLoader instance.
    */
   public static BundleProxyClassLoader createBundleProxyClassLoader(
         final Bundle bundle) {
      return BundleProxyClassLoader.createBundleProxyClassLoader(bundle, true);
   }

   /**
    * Creates a new ProxyClassLoader that is restricted to the given bundle (it
    * searches the given bundle only for classes or resources)
    *
    * @param bundle
    * a bundle.
    * @param getResourcesOnlyFromTheBundleJar
    * if true - will search for resources only in the bundle jar
    *
    * @return a new ProxyClassLoader instance.
    */
   public static BundleProxyClassLoader createBundleProxyClassLoader(
         final Bundle bundle,
         final boolean getResourcesOnlyFromTheBundleJar) {
      // Creating a ClassLoader is a checked permission. doPrivileged makes the check rely on this
      // code's permissions, not on those of its callers.
      return AccessController
            .doPrivileged(new PrivilegedAction<BundleProxyClassLoader>() {
               @Override public BundleProxyClassLoader run() {
                  return new BundleProxyClassLoader(bundle,
                        getResourcesOnlyFromTheBundleJar);
               }
            });
   }

   @Override
   public Class<?> loadClass(String className) throws ClassNotFoundException {
      // Every class name, including java.* classes, is resolved through the bundle's own class
      // loading rules.
      return _bundle.loadClass(className);
   }

   @Override
   public URL getResource(String name) {
      if (_getResourcesOnlyFromTheBundleJar) {
         // getEntry searches only the bundle's own entries, without consulting its class path or
         // imported packages.
         return _bundle.getEntry(name);
      }
      return _bundle.getResource(name);
   }

   @Override
   public Enumeration<URL> getResources(String name) throws IOException {
      if (_getResourcesOnlyFromTheBundleJar) {
         // findEntries takes the folder and the file name apart, and returns null rather than an
         // empty enumeration when nothing matches.
         int slash = name.lastIndexOf('/');
         Enumeration<URL> entries = _bundle.findEntries(slash < 0 ? "/" : name.substring(0, slash),
               name.substring(slash + 1), false);
         return entries != null ? entries : Collections.<URL>emptyEnumeration();
      }
      Enumeration<URL> resources = _bundle.getResources(name);
      return resources != null ? resources : Collections.<URL>emptyEnumeration();
   }
}
