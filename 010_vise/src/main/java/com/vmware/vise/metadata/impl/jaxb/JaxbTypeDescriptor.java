package com.vmware.vise.metadata.impl.jaxb;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.vmware.vise.metadata.impl.TypeOwnership;

/**
 * The XML form of a type descriptor (&lt;typeInfo&gt;).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbTypeDescriptor {
   public String name;
   public String title;
   public String description;
   public String supertype;
   @XmlJavaTypeAdapter(JaxbTagsMapAdapter.class)
   public Map<String, String> tags;
   public boolean immutable;
   public String[] mutationArguments;
   public TypeOwnership ownership;
}
