package com.vmware.vise.util.feature;

/**
 * Whether a feature is switched on.
 */
public enum FeatureState {
   ENABLED,
   DISABLED
}
