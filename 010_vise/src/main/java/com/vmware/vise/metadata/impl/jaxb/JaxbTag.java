package com.vmware.vise.metadata.impl.jaxb;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * For JAXB mapping.
 * <p>
 * Represents entry (name and value) from a tags map.
 *
 */
public class JaxbTag {
   /**
    * Unmarshalling creates the object through the no-argument constructor and then fills these
    * fields through the setters.
    */
   private String _name;
   private String _value;

   public JaxbTag() {
   }

   public JaxbTag(String name, String value) {
      _name = name;
      _value = value;
   }

   /**
    * The name is written as an XML attribute and the value as the element text.
    */
   @XmlAttribute
   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   @XmlValue
   public String getValue() {
      return _value;
   }

   public void setValue(String value) {
      _value = value;
   }
}
