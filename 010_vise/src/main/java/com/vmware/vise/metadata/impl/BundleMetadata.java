package com.vmware.vise.metadata.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.impl.jaxb.JaxbTypeDescriptorAdapter;

/**
 * The content of a resource-info.xml file:
 * &lt;resourceInfo&gt; with &lt;typeInfo&gt; and &lt;propertyInfo&gt; elements.
 */
@XmlRootElement(name = "resourceInfo")
@XmlAccessorType(XmlAccessType.FIELD)
public class BundleMetadata {
   /** The types. */
   @XmlElement(name = "typeInfo")
   @XmlJavaTypeAdapter(JaxbTypeDescriptorAdapter.class)
   public TypeDescriptorEx[] typeInfo;

   /** The properties. */
   @XmlElement(name = "propertyInfo")
   public PropertyDescriptor[] propertyInfo;
}
