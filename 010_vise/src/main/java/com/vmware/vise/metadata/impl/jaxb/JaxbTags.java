package com.vmware.vise.metadata.impl.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * For JAXB mapping.
 * <p>
 * Wrapper class that holds a list of JaxbTag objects.
 *
 * @see JaxbTag
 */
public class JaxbTags {
   /**
    * The list is kept as given and is not copied.
    */
   private List<JaxbTag> _tags;

   public JaxbTags() {
   }

   public JaxbTags(List<JaxbTag> tags) {
      _tags = tags;
   }

   /**
    * Each entry is written as its own repeated "tag" element.
    */
   @XmlElement(name = "tag")
   public List<JaxbTag> getTags() {
      return _tags;
   }

   public void setTags(List<JaxbTag> tags) {
      _tags = tags;
   }
}
