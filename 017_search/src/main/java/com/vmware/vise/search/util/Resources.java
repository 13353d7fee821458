package com.vmware.vise.search.util;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Resource related utility methods.  Useful to centralize here implementation
 * specific issues and potentially abstract the server side from them.
 *
 */
public class Resources {

    /**
     * Load a resource as an XML document
     *
     * @param forClass the class whose location will be used to resolve the resource path
     * @param relativeResourceDir resource containing directory, relative to the class
     * @param resourceName the name of the resource
     * @return document the loaded XML document
     */
   public static Document loadXmlResource(Class<?> forClass,
                                           String relativeResourceDir,
                                           String resourceName) {

      ValidationUtil.paramsNotNull(forClass);

      // For example a dir of "config" and a name of "types" give "config/types.xml".
      // Class.getResourceAsStream resolves it against the class's package unless the dir starts
      // with "/".
      String resourcePath = String.format("%1$s/%2$s.xml", relativeResourceDir, resourceName);

      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      InputStream is = forClass.getResourceAsStream(resourcePath);

      // Both features are set before the builder is created, because the builder takes its
      // settings from the factory at that moment.
      try {
         // Do not resolve external entities
         docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
         return docBuilder.parse(is);
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         StreamUtil.close(is);
      }
   }
}
