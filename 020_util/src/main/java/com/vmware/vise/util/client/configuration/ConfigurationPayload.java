package com.vmware.vise.util.client.configuration;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.names.Feature;

import java.util.Map;

/**
 * Payload holding the webclient configuration and the state of all features.
 */
@data
public class ConfigurationPayload {

   /**
    * A map containing webclient config params.
    *    The key is the config param and the value is the value(Object) of that config param.
    */
   public Map<Object, Object> configParams;

   /**
    * A map containing the state of all features and subfeatures.
    *     The keys in this map are feature names and the values are
    *     featureStates for those features
    */
   public Map<Feature, FeatureState> featureStates;
}
