package com.vmware.vise.util.feature.impl;

import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.FeatureStateProvider;
import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;

import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the feature state services: subclasses give the state of one
 * feature, this class answers the rest from it.
 */
public abstract class AbstractFeatureStateService
      implements FeatureStateService, FeatureStateProvider {

   /**
    * @return the state of the feature, never null
    */
   protected abstract FeatureState getState(Feature feature);

   @Override
   public boolean isEnabled(Feature feature) {
      return getState(feature) == FeatureState.ENABLED;
   }

   @Override
   public Map<Feature, FeatureState> getAllFeatures() {
      Map<Feature, FeatureState> states = new EnumMap<Feature, FeatureState>(Feature.class);
      for (Feature feature : Feature.values()) {
         states.put(feature, getState(feature));
      }
      return states;
   }
}
