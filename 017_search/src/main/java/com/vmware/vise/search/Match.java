package com.vmware.vise.search;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;

import java.util.List;

/**
 * One object found by a search, with the requested properties.
 */
public interface Match {
   Object getObjectReference();

   List<PropertyValue> getProperties();

   /**
    * @return the generation numbers of the objects the properties were read from
    */
   List<IdentifiableGenerationNumber> getGenerations();
}
