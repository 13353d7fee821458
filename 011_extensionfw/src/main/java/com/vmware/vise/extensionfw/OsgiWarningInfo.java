package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.ValidationUtil;

/**
 * It indicates that a OSGi related validation check has failed for simple object -
 * package or JAR file - or for Plugin Package with specific Package ref (ID and version).
 */
public class OsgiWarningInfo {

    /**
     * Types of objects for which validation can fail.
     */
    public enum ObjectType {
        /**
         * Each constant carries the display label used in warning text.
         */
        PLUGIN_PACKAGE("Plugin package"), BUNDLE("Bundle"), PACKAGE("Package"), JAR("JAR");

        private final String _type;

        private ObjectType(String type) {
            _type = type;
        }

        @Override
        public String toString() {
            // Returns the label, such as "Plugin package", not the constant name. name() still
            // gives PLUGIN_PACKAGE.
            return _type;
        }
    }

    /**
     * All fields are final and set once in the constructor.
     */
    private final IdVersionPair _pluginPackageRef;
    private final String _validationCheck;
    private final ObjectType _sourceType;
    private final String _sourceRef;
    private final ObjectType _targetType;
    /**
     * A single string that may hold several ids; its format is not checked here.
     */
    private final String _targetRefs;

    /**
     * Constructor
     *
     * @param pluginPackageRef
     *            reference id and version of the Plugin Package that has failed its
     *            validation check
     * @param validationCheck
     *            description of the validation check on the Plugin Package that has
     *            failed
     * @param sourceType
     *            type of the object that the validation logic checks if is good to
     *            be used by target
     * @param sourceRef
     *            id of the object that the validation logic checks if is good to be
     *            used by target
     * @param targetType
     *            type of the object that is checking whether source is good to be
     *            used by it
     * @param targetRefs
     *            id(s) of the object(s) that is checking whether source is good to
     *            be used by it
     */
    public OsgiWarningInfo(IdVersionPair pluginPackageRef, String validationCheck, ObjectType sourceType, String sourceRef,
            ObjectType targetType, String targetRefs) {
        super();
        // All six arguments go through the non-null check before any field is assigned.
        ValidationUtil.paramsNotNull(pluginPackageRef, validationCheck, sourceType, sourceRef, targetType, targetRefs );
        this._pluginPackageRef = pluginPackageRef;
        this._validationCheck = validationCheck;
        this._sourceType = sourceType;
        this._sourceRef = sourceRef;
        this._targetType = targetType;
        this._targetRefs = targetRefs;
    }

    /**
     * @return reference id and version of the Plugin Package that has failed its
     *         validation check
     */
    public IdVersionPair getPluginPackageRef() {
        return _pluginPackageRef;
    }

    /**
     * @return description of the validation check for which the Plugin Package has
     *         failed
     */
    public String getValidationCheck() {
        return _validationCheck;
    }

    /**
     * @return type of the object that the validation logic checks if is good to be
     *         used by target
     */
    public ObjectType getSourceType() {
        return _sourceType;
    }

    /**
     * @return id of the object that the validation logic checks if is good to be
     *         used by target
     */
    public String getSourceRef() {
        return _sourceRef;
    }

    /**
     * @return type of the object that is checking whether source is good to be used
     *         by it
     */
    public ObjectType getTargetType() {
        return _targetType;
    }

    /**
     * @return id of the object that is checking whether source is good to be used
     *         by it
     */
    public String getTargetRefs() {
        return _targetRefs;
    }

    @Override
    public String toString() {
        // Types print as their labels, for example "<ref> check [Package: a.b; Bundle: x]", where
        // <ref> is the pair's own string form.
        return String.format("%s %s [%s: %s; %s: %s]", _pluginPackageRef, _validationCheck, _sourceType, _sourceRef,
                _targetType, _targetRefs);
    }

}
