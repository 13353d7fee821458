package com.vmware.vise.data.query.commands.impl;

/**
 * Converts a fetched value to the type of a model field.
 */
interface Transformer {
   /**
    * The value converted; the default of the type when it is null or of another type and
    * the matching flag is set.
    */
   Object value(String name, Object data, boolean useDefaultWhenNull,
         boolean useDefaultWhenTypeMismatch);
}
