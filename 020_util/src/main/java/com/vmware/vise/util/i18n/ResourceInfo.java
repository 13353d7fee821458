package com.vmware.vise.util.i18n;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resources of a plug-in, as declared in its manifest:
 * <pre>
 * &lt;resources baseUrl="locales/"&gt;
 *    &lt;resource&gt;bundleName&lt;/resource&gt;
 * &lt;/resources&gt;
 * </pre>
 */
@XmlRootElement(name = "resources")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceInfo {

   /**
    * The folder of the resource bundles, relative to the plug-in manifest.
    */
   @XmlAttribute
   public String baseUrl;

   /**
    * The base names of the resource bundles.
    */
   @XmlElement(name = "resource")
   public String[] resourceBundleNames;
}
