package com.vmware.vise.search;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.CustomCloneable;

import java.util.Arrays;

/**
 * PropertySpec represents a provider (type for which metadata is registered in XML file, a relationship that
 * connects this object to the object used for search, and list of properties (that together with the provider
 * and relationship form a uniquely defined property)
 * 
 */
public class PropertySpec implements CustomCloneable {   
   /** Simple name of the provider - and provider is a type that has metadata registration */
   public String providerType;
   
   /** Simple name of the end-point object relationship, e.g. systemVim/systemBase.
    * The relationship field is optional(i.e. can be null), signifying a local property of the provider type*/
   @optional
   public String relationship;
   
   /** List of the actual properties that should be retrieved for the object */
   public String[] properties;
   
   @Override
   public PropertySpec getDeepCopy() {
      PropertySpec c = new PropertySpec();
      deepCopyTo(c);
      
      return c;
   }
   
   /**
    * Protected so subclasses can fill their own copy and then add their fields. A null properties
    * array stays null in the target.
    */
   protected void deepCopyTo(PropertySpec other) {
      other.providerType = this.providerType;
      other.relationship = this.relationship;
      if (this.properties != null) {
         // The array is copied, so changes to one spec's array leave the other alone. The strings
         // themselves are shared, which is harmless because String is immutable.
         other.properties = Arrays.copyOf(this.properties, this.properties.length);
      }
   }
}
