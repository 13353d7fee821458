/*
 * Contract for storing and reading string properties by string key.
 */
package com.vmware.vise.vim.scriptPlugin;

public interface ScriptPluginService {

   void setProperty(String key, String value);
   String getProperty(String key);

}
