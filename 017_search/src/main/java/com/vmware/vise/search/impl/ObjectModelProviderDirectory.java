package com.vmware.vise.search.impl;

import com.vmware.vise.search.ObjectModelProvider;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This is a multi-{@code ObjectModelProvider} directory. Providers are associated with namespaces
 * (within which they provide object model information), one provider per namespace.
 * <br>
 * {@code get(...)} always returns a single delegating provider which forwards each call to the
 * {@code ObjectModelProvider} registered for the namespace of the requested type.
 */
final class ObjectModelProviderDirectory implements Directory<ObjectModelProvider> {

    /**
     * Shared by every lookup that finds no provider. A zero-length array has no elements to
     * change, so handing out one instance is harmless.
     */
    private static final String[] EMPTY_TYPE_ARRAY = new String[0];

    private final ConcurrentMap<String, ObjectModelProvider> _providerByNamespace;

    /* Delegates the provider calls to the actual object model provider implementation which is associated
     * with the specified namespace
     */
    private final DelegatingObjectModelProvider _delegatingProvider;

    /**
     * Constructor
     */
    ObjectModelProviderDirectory() {
        // Initial capacity 8 and concurrency level 2. The map is read on every delegated call and
        // written only on registration or removal.
        _providerByNamespace = new ConcurrentHashMap<String, ObjectModelProvider>(8, 0.75f, 2);
        _delegatingProvider = new DelegatingObjectModelProvider();
    }

    /*
     * If a provider is already registered for <code>namespace</code>, the given
     * <code>objectModelProvider</code> is ignored and the registered one is returned.
     */
    @Override
    public ObjectModelProvider addIfAbsent(String namespace, ObjectModelProvider objectModelProvider) {
        ValidationUtil.paramsNotNull(objectModelProvider);
        if (StringUtil.isNullOrEmpty(namespace)) {
            throw new IllegalArgumentException("Namespace cannot be null or empty");
        }

        // Returns null when this provider was stored. Otherwise it returns the already registered
        // provider, which stays in place.
        return _providerByNamespace.putIfAbsent(namespace, objectModelProvider);
    }

    @Override
    public ObjectModelProvider add(String namespace, ObjectModelProvider objectModelProvider) {
        ValidationUtil.paramsNotNull(objectModelProvider);
        if (StringUtil.isNullOrEmpty(namespace)) {
            throw new IllegalArgumentException("Namespace cannot be null or empty");
        }

        // Replaces any existing provider for the namespace and returns the previous one, or null.
        return _providerByNamespace.put(namespace, objectModelProvider);
    }

    @Override
    public ObjectModelProvider remove(String namespace) {
        ValidationUtil.paramsNotNull(namespace);
        return _providerByNamespace.remove(namespace);
    }

    // This call always succeeds
    @Override
    public ObjectModelProvider get(String name) {
        // The name is ignored. The delegate consults the map on every call, so providers added or
        // removed later take effect without fetching it again.
        return _delegatingProvider;
    }

    /*
     * This is a delegating class. It is not responsible whether the actual object model provider exists or not.
     * If it exists, it serves all calls to this provider. If not - it returns a valid empty result according to
     * the contract of a service method.
     */
    private final class DelegatingObjectModelProvider implements ObjectModelProvider {

        /**
         * Constructor
         */
        DelegatingObjectModelProvider() {
            // nothing to do here
        }

        /* (non-Javadoc)
         * @see com.vmware.vise.search.ObjectModelProvider#getSuperTypes(java.lang.String)
         */
        @Override
        public String[] getSuperTypes(String type) {
            String namespace = NamespaceUtils.getNamespace(type);

            ObjectModelProvider objectModel = null;
            // ConcurrentHashMap rejects null keys, so a type without a namespace must skip the
            // lookup and fall through to the empty result.
            if (namespace != null) {
                objectModel = _providerByNamespace.get(namespace);
            }

            if (objectModel == null) {
                // An unknown namespace yields an empty array rather than null or an exception.
                return EMPTY_TYPE_ARRAY;
            }

            return objectModel.getSuperTypes(type);
        }

        /* (non-Javadoc)
         * @see com.vmware.vise.search.ObjectModelProvider#getImmediateSuperType(java.lang.String)
         */
        @Override
        public String getImmediateSuperType(String type) {
            String namespace = NamespaceUtils.getNamespace(type);

            ObjectModelProvider objectModel = null;
            if (namespace != null) {
                objectModel = _providerByNamespace.get(namespace);
            }

            if (objectModel == null) {
                return null;
            }
            return objectModel.getImmediateSuperType(type);
        }
    }
}
