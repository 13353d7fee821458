package com.vmware.vise.help.signpost;

/**
 * Gives the signpost texts loaded from the plugin packages.
 */
public interface SignpostService {

   /**
    * @param key the signpost key: componentName.id.componentVersion
    * @param locale the locale, e.g. "en_US"
    * @return the signpost data
    */
   SignpostData getSignpostData(String key, String locale);

   /**
    * @return the signpost data of each key, in order; null when no key is given.
    */
   SignpostData[] getSignpostDataArray(String[] keys, String locale);
}
