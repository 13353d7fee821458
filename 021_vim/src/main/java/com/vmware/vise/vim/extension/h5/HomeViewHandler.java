package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Element;

class HomeViewHandler extends PluginHandler {

   HomeViewHandler(H5VcScriptPluginTransformer transformer, ScriptPluginService scriptPluginService,
         VcService vcService, FileWriter plugin) {
      super(transformer, scriptPluginService, vcService, plugin);
   }

   /** 
    * Processes the HomeView extensions in the registration type document 
    * 
    * @param extension [in] HomeView extension element
    * @param pluginId [in] plugin id
    * @param url [in] url to the HTML 
    * @param extensionPt [in] type of the HomeView extension point
    * @param multiVCsupported [in] whether multiple vCenter Servers are supported
    */
   void handle(Element extension, String pluginId, String url, String extensionPt, String multiVCsupported)
         throws IOException {

      _transformer._uniqueIdentifier++;
      String extensionUId = ScriptPluginUtil.createUniqueKey(null, _transformer._uniqueIdentifier, pluginId);

      String icon = ScriptPluginUtil.getNodeValue(extension, "icon");
      String smallerIcon = ScriptPluginUtil.getNodeValue(extension, "iconSmaller");
      icon = ScriptPluginUtil.generateUrl(icon, _vcService);
      smallerIcon = ScriptPluginUtil.generateUrl(smallerIcon, _vcService);

      // get the data from repository, replace with all tag value for the extension
      // generate and append the formatted data
      String formattedData = DataRepository.getSchema("HomeView");
      formattedData = ScriptPluginUtil.replace(formattedData, "$id", extensionUId);
      formattedData = ScriptPluginUtil.replace(formattedData, "$extensionId", extensionUId);
      formattedData = ScriptPluginUtil.replace(formattedData, "$multiVCsupported", multiVCsupported);
      formattedData = ScriptPluginUtil.replace(formattedData, "$name",
            ScriptPluginUtil.getEnglishTitle(extension));
      formattedData = ScriptPluginUtil.replace(formattedData, "$icon", (icon == null? "":icon));
      formattedData = ScriptPluginUtil.replace(formattedData, "$smallerIcon", (smallerIcon == null? "":smallerIcon));

      url = ScriptPluginUtil.generateUrl(url, _vcService);
      formattedData = ScriptPluginUtil.replace(formattedData, "$url", url);
      _plugin.append(formattedData);

      // create the extension id to script url mapping
      ScriptPluginUtil.createExtensionToUrlMap(_scriptPluginService, _vcService, extensionUId, url);
   }

}
