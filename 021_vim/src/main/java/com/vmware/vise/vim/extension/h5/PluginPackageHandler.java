package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.extension.ScriptPluginUtil;

import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 *
 *
 * @ingroup vim-extension
 * @brief Transform script plugin to HTML5 plugin
 */
public class PluginPackageHandler {
   /**
    * handle closes this writer, so each instance can write only once.
    */
   private final FileWriter       _pluginPackage;

   PluginPackageHandler(FileWriter pluginPackage) {
      _pluginPackage = pluginPackage;
   }

   /**
    * Writes the plugin package descriptor and closes the writer.
    */
   void handle(Document node, String pluginId, String version, String description)
      throws IOException
   {
      // A missing vendor becomes an empty string. A missing or empty name falls back to pluginId.
      String vendor = ScriptPluginUtil.getNodeFromDoc(node, "vendor");
      if (vendor == null) {
         vendor = "";
      }
      String title = ScriptPluginUtil.getNodeFromDoc(node, "name");
      if (title == null || title.length() == 0) {
         title = pluginId;
      }

      String m = ScriptPluginUtil.replace(
                                 DataRepository.getSchema("plugin-package"),
                                                            "$id",
                                        pluginId);
      String item =  ScriptPluginUtil.replace(m, "$version", version);
      item =  ScriptPluginUtil.replace(item, "$description", description);
      item =  ScriptPluginUtil.replace(item, "$vendor", vendor);
      item =  ScriptPluginUtil.replace(item, "$name", title);
      try {
         _pluginPackage.write(item);
      } finally {
         // This close runs even if the write throws. After it runs, any further write throws
         // IOException.
         _pluginPackage.close();
      }
   }
}
