/*
 * Hooks the H5 transformation into the inherited script plugin manager. transform opens writers
 * for the plugin and plugin package files. It then hands them, together with the parsed script
 * document, to H5VcScriptPluginTransformer, which writes both outputs.
 */
package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.VcScriptPluginManager;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * This class is responsible for managing Script plugins which register themselves 
 * through script.xml files. It transforms the script.xml into the plugin and
 * plugin package files.
 */
public class H5VcScriptPluginManager extends VcScriptPluginManager {

   private static final Log _logger = LogFactory.getLog(H5VcScriptPluginManager.class);

   public H5VcScriptPluginManager(ExtensionService extensionService, String extensionType,
         ConfigurationService configurationService, ScriptPluginService scriptPluginService,
         KeystoreService keystoreService) {
      super(extensionService, extensionType, configurationService, scriptPluginService, keystoreService);
   }

   /**
    * Overrides the base-class step that converts one parsed registration. Any failure, such as an
    * I/O error opening either file or a malformed document, is logged with the script url and not
    * rethrown, so the caller never sees it.
    */
   @Override
   protected void transform(Document doc, VcService vcService, String url) {

      FileWriter plugin = null;
      FileWriter pluginPackageWriter = null;
      try {
         // pluginFile and pluginPackage are inherited paths, and FileWriter creates or truncates
         // each file. processXml closes the plugin writer once it finishes.
         plugin = new FileWriter(pluginFile);
         pluginPackageWriter = new FileWriter(pluginPackage);
         H5VcScriptPluginTransformer scriptPluginTransformer = new H5VcScriptPluginTransformer(
               _scriptPluginService, vcService, plugin, pluginPackageWriter);
         scriptPluginTransformer.processXml(doc, url);
      } catch (Exception e) {
         _logger.error("An exception occured in the xml transformer for script plugin: " + url, e);
      }
   }
}
