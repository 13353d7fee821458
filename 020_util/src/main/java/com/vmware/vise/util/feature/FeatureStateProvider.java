package com.vmware.vise.util.feature;

import com.vmware.vise.util.feature.names.Feature;

import java.util.Map;

/**
 * Gives the states of all known features.
 */
public interface FeatureStateProvider {

   /**
    * @return the state of every feature
    */
   Map<Feature, FeatureState> getAllFeatures();
}
