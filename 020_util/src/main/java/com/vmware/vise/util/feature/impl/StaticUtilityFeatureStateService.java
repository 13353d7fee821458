/*
 * Reports feature states from a map built lazily on the first getState call. The map is filled by
 * calling, through reflection, a no-argument getter named "get" plus each Feature constant's value
 * on the external FeatureState switch class, after that class is initialized. Features with no
 * such getter are absent from the map and read as DISABLED.
 */
package com.vmware.vise.util.feature.impl;

import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.names.Feature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Feature state service instance which is meant to be used with the static
 * FeatureState utility.
 */
public class StaticUtilityFeatureStateService extends AbstractFeatureStateService {
    private static final Log _logger = LogFactory
            .getLog(StaticUtilityFeatureStateService.class);

    /**
     * A map to ensure feature existence check in constant time.
     */
    private volatile Map<Feature, FeatureState> _featureStateMap;

    /**
     * {@inheritDoc}
     */
    @Override
    public FeatureState getState(Feature feature) {
        Validate.notNull(feature, "The feature shouldn't be null");

        if (_featureStateMap == null) {
            // Double-checked locking on the volatile field builds the map at most once per
            // instance, even under concurrent first calls.
            synchronized (this) {
                if (_featureStateMap == null) {
                    _featureStateMap = buildStatesMap();
                }
            }
        }

        FeatureState featureState = _featureStateMap.get(feature);
        if (featureState == null) {
            featureState = FeatureState.DISABLED;
        }

        return featureState;
    }

    private Map<Feature, FeatureState> buildStatesMap() {
        Map<Feature, FeatureState> featuresMap = new EnumMap<>(Feature.class);
        _logger.debug("Initializing FeatureState static utility");
        com.vmware.vim.featurestateswitch.FeatureState.init();
        for (Feature feature : Feature.values()) {
            String featureName = feature.value();
            Method method = getFeatureStateMethod(featureName);
            if (method != null) {
                FeatureState featureState = FeatureState.DISABLED;
                try {
                    // The getter is invoked with a null target, as for a static method; any result
                    // other than Boolean.TRUE, including false or null, leaves the state DISABLED.
                    Object retValue = method.invoke(null);
                    if (Boolean.TRUE.equals(retValue)) {
                        featureState = FeatureState.ENABLED;
                    }
                } catch (IllegalAccessException | InvocationTargetException e) {
                    String message =
                            "Cannot access state for feature: " + featureName;
                    _logger.error(message, e);
                }
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format("Rerieved feature: %s = %s",
                            featureName, featureState));
                }
                featuresMap.put(feature, featureState);
            }
        }
        return featuresMap;
    }

    private static Method getFeatureStateMethod(String featureName) {
        try {
            // For example, a feature whose value is "Foo" is looked up as the public no-argument
            // method "getFoo"; if it is missing, this returns null and the feature stays out of
            // the map.
            String methodName = "get" + featureName;
            return com.vmware.vim.featurestateswitch.FeatureState.class
                    .getMethod(methodName);
        } catch (NoSuchMethodException e) {
            String message = "No such feature found: " + featureName;
            _logger.error(message);
        }
        return null;
    }
}
