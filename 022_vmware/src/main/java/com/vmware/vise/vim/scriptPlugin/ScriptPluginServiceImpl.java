/*
 * Keeps string properties in one static HashMap, so every instance reads and writes the same
 * entries.
 */
package com.vmware.vise.vim.scriptPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the ScriptPluginService
 */
public class ScriptPluginServiceImpl implements ScriptPluginService {
   public static Map<String, String> extensionMap = new HashMap<String, String>();

   @Override
   public void setProperty(String key, String value) {
      extensionMap.put(key, value);
   }


   @Override
   public String getProperty(String key) {
      // Returns null for a key that was never set.
      return extensionMap.get(key);
   }

}
