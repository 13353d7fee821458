package com.vmware.vise.search.impl;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.PropertyValue;
import com.vmware.vise.util.ValidationUtil;

import java.util.Collections;
import java.util.List;

/**
 * Immutable implementation of {@link Match}
 */
final class MatchImpl implements Match {

   private final Object _objectReference;
   private final List<PropertyValue> _properties;
   private final List<IdentifiableGenerationNumber> _generations;

   /**
    * Constructs immutable match instance with no other<br/>
    * object fields than parameters (except {@link #_properties}).
    *
    * @param objectReference identifying matched object across query
    * @param properties list of matched object's requested properties values
    * @param generations generation numbers of the matched object
    * @throws NullPointerException if any input argument is null
    */
   MatchImpl(Object objectReference,
      List<PropertyValue> properties, List<IdentifiableGenerationNumber> generations) {
      ValidationUtil.paramsNotNull(new Object[] { objectReference, properties , generations});

      _objectReference = objectReference;
      // Properties are exposed as a read-only view, so changes the caller makes to its list still
      // show through.
      _properties = Collections.unmodifiableList(properties);
      // Generations are stored and returned as passed, without a read-only wrapper.
      _generations = generations;
   }

   @Override
   public Object getObjectReference() {
      return _objectReference;
   }

   @Override
   public List<PropertyValue> getProperties() {
      return _properties;
   }

   @Override
   public List<IdentifiableGenerationNumber> getGenerations() {
      return _generations;
   }
}
