package com.vmware.vise.util.feature.impl;

import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.names.Feature;
import com.vmware.vise.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Feature state service instance which is meant to be used in development
 * environment. It reads the states from a property config file for each of the
 * features.
 */
public class DevEnvFeatureStateService extends AbstractFeatureStateService {
    private static final Log _logger = LogFactory
            .getLog(DevEnvFeatureStateService.class);

    private static final String FEATURE_DISABLED_VALUE = "disabled";

    private static final String FEATURE_ENABLED_VALUE = "enabled";

    /**
     * VMWARE_CFG_DIR has to be set before this class loads, because the file path is fixed once
     * during static initialization. Without it the file is looked for in the working directory.
     */
    private static final String CONFIG_ROOT = System.getenv("VMWARE_CFG_DIR");

    private static final File FEATURE_CONFIG_FILE = Paths
            .get(CONFIG_ROOT == null ? "" : CONFIG_ROOT, "vsphereFeatures", "vsphereFeatures.cfg")
            .toFile();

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

        // The map is built lazily on the first call and at most once. Volatile lets other threads
        // see the finished map. Edits to the file after that are ignored.
        if (_featureStateMap == null) {
            synchronized (this) {
                if (_featureStateMap == null) {
                    _featureStateMap = buildFeatureStateMap();
                }
            }
        }

        FeatureState featureState = _featureStateMap.get(feature);
        if (featureState == null) {
            // This is not an expected behavior, let the developer know.
            _logger.warn("Unconfigured feature: " + feature);
            featureState = FeatureState.DISABLED;
        }

        return featureState;
    }

    private Map<Feature, FeatureState> buildFeatureStateMap() {
        Properties properties = new Properties();
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(FEATURE_CONFIG_FILE);
            properties.load(inputStream);
            Map<Feature, FeatureState> map = new EnumMap<>(Feature.class);
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                Feature feature =
                        parseFeatureName(entry.getKey().toString());
                if (feature == null) {
                    // skip features that are not known here.
                    continue;
                }
                // If a key appears more than once in the file, Properties keeps only the last
                // value, so only that one reaches the map.
                map.put(feature,
                        parseFeatureState(entry.getValue()));
            }
            return map;
        } catch (IOException e) {
            _logger.warn(
                    "Error while reading config file " + FEATURE_CONFIG_FILE,
                    e);
            // The empty map is cached too, so the file is not read again. Every feature then
            // resolves to DISABLED and logs a warning on each call.
            return Collections.emptyMap();
        } finally {
            // Also runs when opening the file failed and inputStream is still null.
            StreamUtil.close(inputStream);
        }
    }

    private Feature parseFeatureName(String featureName) {
        Feature feature = null;
        try {
            // Keys must match the enum constant name exactly, including case. Feature.value() is
            // not used here.
            feature = Feature.valueOf(featureName);
        } catch (IllegalArgumentException e) {
            _logger.warn("Unsupported feature: " + featureName);
        }
        return feature;
    }

    private FeatureState parseFeatureState(Object featureStateObj) {
        // The match is exact and case-sensitive. "Enabled" or "on" fall through to DISABLED with a
        // warning.
        if (FEATURE_ENABLED_VALUE.equals(featureStateObj)) {
            return FeatureState.ENABLED;
        }
        if (!FEATURE_DISABLED_VALUE.equals(featureStateObj)) {
            _logger.warn(String.format(
                    "Unsupported feature state: '%s'. Defaulting to DISABLED.",
                    featureStateObj));
        }
        // Default state
        return FeatureState.DISABLED;
    }

}
