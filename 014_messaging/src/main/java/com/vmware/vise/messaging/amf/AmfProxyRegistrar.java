package com.vmware.vise.messaging.amf;

import com.vmware.vise.util.io.StreamUtil;

import flex.messaging.io.amf.ASObject;

import java.io.File;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Registers BlazeDS BeanProxies as well as ignoring certain properties for
 * those classes.
 *<p>
 * Field mappings can be loaded from a property file where each entry maps a
 * class name to a comma separated list of <em>key:value</em> pairs:
 *
 * <pre>
 *   CustomizationSpec=xxx:aaa,yyy:bbb
 * </pre>
 */
public class AmfProxyRegistrar {

   /**
    * The default field mapping file name.
    */
   public static final String DEFAULT_FIELD_MAPPING_FILENAME =
      "fieldmap.properties";


   /**
    * Hook for subclasses; it runs once in init and again each time a bundle stops.
    */
   protected void registerCustomProxies() {}

   private void initBundleListener(@Nonnull BundleContext bundleContext) {
      bundleContext.addBundleListener(new BundleListener() {
         @Override
         public void bundleChanged(BundleEvent event) {
            switch (event.getType()) {
            // Only STOPPED events cause proxies and ignored properties to be registered again; all
            // other bundle events are ignored.
            case BundleEvent.STOPPED:
               registerCustomProxies();
               reinitStaticBlazedsSetup();
            }
         }
      });
   }

   private void reinitStaticBlazedsSetup() {
      // Types that always have this property "defined" but always empty
      BeanProxy.addIgnoreProperty(AbstractMap.class, "empty"); //$NON-NLS-1$
      BeanProxy.addIgnoreProperty(AbstractCollection.class, "empty"); //$NON-NLS-1$

      // Existing field is always null...
      BeanProxy.addIgnoreProperty(ASObject.class, "type"); //$NON-NLS-1$

      // stackTrace is Object but it is always an empty array so will
      // deserialize fine
      BeanProxy.addIgnoreProperty(Throwable.class, "stackTrace"); //$NON-NLS-1$

      // getParentFile/getCanonicalFile/getAbsoluteFile is File type but
      // may be null, which breaks deserialization.
      BeanProxy.addIgnoreProperty(File.class, "parentFile"); //$NON-NLS-1$
      BeanProxy.addIgnoreProperty(File.class, "canonicalFile"); //$NON-NLS-1$
      BeanProxy.addIgnoreProperty(File.class, "absoluteFile"); //$NON-NLS-1$
   }

   /**
    * Load the field mappings from the property file. Each property value is
    * split into comma separated <em>key:value</em> pairs; malformed pairs
    * are skipped.
    */
   protected static Map<String, Map<String, String>> loadProperties(
         String fileName) {
      // Example: "CustomizationSpec=xxx:aaa,yyy:bbb" yields the key CustomizationSpec mapped to
      // {xxx=aaa, yyy=bbb}.
      Map<String, Map<String, String>> cachedProperties = new HashMap<>();

      InputStream in = null;
      try {
         Properties properties = new Properties();
         in = AmfMessageSerializer.class.getClassLoader().getResourceAsStream(
            fileName);
         // A missing resource gives a null stream, which load rejects; that failure surfaces as
         // the RuntimeException below.
         properties.load(in);

         // Build sub-map from the properties, and Map the field
         // name with clientName
         for (Object key : properties.keySet()) {
            String className = String.valueOf(key);
            String mapping = properties.getProperty(className);
            if (mapping != null) {
               Map<String, String> subMap = new HashMap<>();
               String[] fieldNames = mapping.split(",");
               for (String s : fieldNames) {
                  String[] items = s.split(":");
                  // Pairs without exactly one colon, like "a" or "a:b:c", are dropped; a class
                  // whose pairs are all malformed still gets an empty sub-map.
                  if (items.length == 2) {
                     subMap.put(items[0], items[1]);
                  }
               }
               cachedProperties.put(className, subMap);
            }
         }
         // Clear the map to free memory
         properties.clear();

      } catch(Exception e) {
         // Any load or parse failure is rethrown unchecked, so callers never receive a partial
         // map.
         throw new RuntimeException(e);
      } finally {
         // Runs on failure too; in may still be null here.
         StreamUtil.close(in);
      }
      return cachedProperties;
   }

   protected AmfProxyRegistrar() {}

   /**
    * Proxies are registered right away; the bundle listener is added only when a bundle context is
    * supplied.
    */
   protected void init(BundleContext bundleContext) {
      registerCustomProxies();
      if (bundleContext != null) {
         initBundleListener(bundleContext);
      }
   }

}
