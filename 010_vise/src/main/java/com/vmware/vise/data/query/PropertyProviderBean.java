package com.vmware.vise.data.query;

/**
 * Marks a plain provider class whose annotated getter methods (@type, @ModelMetadata)
 * serve properties; the service wraps it in a property provider adapter.
 */
public interface PropertyProviderBean {
}
