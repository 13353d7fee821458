/*
 * Picks one of two feature state services once, at construction, and forwards every state lookup
 * to it. The choice comes from the "local.development" setting in the configuration service: true
 * selects the development service, otherwise the default one is used.
 */
package com.vmware.vise.util.feature.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.feature.FeatureState;
import com.vmware.vise.util.feature.names.Feature;

import org.apache.commons.lang.Validate;

public class DelegatingFeatureStateService
        extends AbstractFeatureStateService {
    private static final String SETTING_NAME_LOCAL_DEVELOPMENT_MODE =
            "local.development";

    private final ConfigurationService _configService;

    private final AbstractFeatureStateService _featureStateService;

    public DelegatingFeatureStateService(ConfigurationService configService,
            AbstractFeatureStateService defaultStateService,
            AbstractFeatureStateService devEnvStateService) {

        Validate.notNull(configService);
        Validate.notNull(defaultStateService);
        Validate.notNull(devEnvStateService);

        // This must be assigned before the mode check below, which reads this field; the chosen
        // delegate then stays fixed even if the setting changes later.
        _configService = configService;

        _featureStateService = isInLocalDevelopmentMode()
                ? devEnvStateService : defaultStateService;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected FeatureState getState(Feature feature) {
        return _featureStateService.getState(feature);
    }

    private boolean isInLocalDevelopmentMode() {
        String settingValue = _configService
                .getProperty(SETTING_NAME_LOCAL_DEVELOPMENT_MODE);
        // Passes false as the fallback, so the default service is chosen unless the setting parses
        // as true.
        return StringUtil.parseBoolean(settingValue, false);
    }
}
