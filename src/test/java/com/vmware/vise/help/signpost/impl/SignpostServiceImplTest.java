package com.vmware.vise.help.signpost.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.help.signpost.SignpostData;

import java.io.File;

import org.junit.Test;

/**
 * Signpost texts come from the help/signpost folder of each deployed package and go with it.
 */
public class SignpostServiceImplTest {
   private static final String KEY = "sample.moveHelp.1.0";

   @Test
   public void servesTheSignpostsOfADeployedPackageUntilItIsUndeployed() throws Exception {
      SignpostHelpExtensionListenerImpl listener = new SignpostHelpExtensionListenerImpl();
      SignpostServiceImpl service = new SignpostServiceImpl();
      PluginPackageInfo[] pkg = {
         new PluginPackageInfo(new File("server/webapps/sample-plugin"))
      };

      listener.handleEvent(new PluginPackageEvent("pluginPackageDeployed", pkg));
      SignpostData data = service.getSignpostData(KEY, "en_US");
      assertEquals("Moves the selected <b>sample nodes</b> into a folder.", data.displayText);
      assertEquals("sample.move.topic", data.helpContextId);

      listener.handleEvent(new PluginPackageEvent("pluginPackageUndeployed", pkg));
      data = service.getSignpostDataArray(new String[] { KEY }, "en_US")[0];
      assertEquals(KEY, data.displayText);
   }
}
