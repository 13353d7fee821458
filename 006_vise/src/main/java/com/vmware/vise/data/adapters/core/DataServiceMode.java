package com.vmware.vise.data.adapters.core;

import com.vmware.vise.util.feature.FeatureStateService;
import com.vmware.vise.util.feature.names.Feature;

/**
 *
 * Enum for the current mode of the data services in Webclient as either 'Inventory Service (IS)' or 'Rise adapted to
 * IS'
 *
 */
public enum DataServiceMode {
   IS,
   RISE;

   /**
    *
    * @param featureStateService
    *           - the feature service
    * @return Data Service Mode - either IS or RISE
    */
   public static DataServiceMode getCurrentMode(FeatureStateService featureStateService) {
      // Either RISE feature flag selects RISE; IS is used only when both are disabled.
      if (featureStateService.isEnabled(Feature.RISE)
            || featureStateService.isEnabled(Feature.RISE_vSphere)) {
         return RISE;
      }
      else {
         return IS;
      }
   }

}
