package com.vmware.vise.data.query;

/**
 * A property provider whose properties are derived from source properties that other
 * providers serve; the request carries their values (PropertyRequestSpec.derivedPropertyData).
 */
public interface DerivedPropertyProviderAdapter extends PropertyProviderAdapter {
}
