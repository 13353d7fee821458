package com.vmware.vise.vim.extension;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class used to check and update the URL template.
 */
public class ScriptPluginUtil {

   private static final Log _logger = LogFactory.getLog(ScriptPluginUtil.class);

   /**
    * This method generates the URL by checking from the url template
    * @param url the URL template
    * @param vc the VC service whose host replaces the '*' in the template
    * @return the generated URL
    */
   public String generateUrl(String url, VcService vc) {
      // A null template is returned unchanged.
      if (url == null) {
         return url;
      }

      // Check if the url contains '*' after https:// or http://
      if ((url.length() > 7 && url.charAt(7) == '*')
            || (url.length() > 8 && url.charAt(8) == '*')) {
         URL serviceUrl;
         String vcUrl = vc.getServiceUrl();

         try {
            serviceUrl = new URL(vcUrl);
         } catch (MalformedURLException e) {
            _logger.error("The url provided is malformed.");
            // Returns null, not the template, when the VC service URL cannot be parsed.
            return null;
         }

         String[] split = url.split("://\\*", -1);
         url = split.length > 1 ? split[0] + "://" + serviceUrl.getHost() + split[1] : url;
      }
      return url;
   }
}
