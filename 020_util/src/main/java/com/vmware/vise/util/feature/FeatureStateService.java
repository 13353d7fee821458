package com.vmware.vise.util.feature;

import com.vmware.vise.util.feature.names.Feature;

/**
 * Tells which features are switched on.
 */
public interface FeatureStateService {

   /**
    * @return true if the feature is enabled
    */
   boolean isEnabled(Feature feature);
}
