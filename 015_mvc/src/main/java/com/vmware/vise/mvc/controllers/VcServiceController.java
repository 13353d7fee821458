/*
 * GET endpoints that say whether the vCenter server named by the serverGuid request parameter has
 * reached a version threshold. is51VcOrLater parses the server's version string into a Version and
 * checks it with VcServiceUtil.isMNNextVcOrLater. is65VcOrLater hands the guid directly to
 * VcServiceUtil. Both return a bare boolean body.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for VcService related queries.
 */
@Controller
@RequestMapping(method=RequestMethod.GET)
public class VcServiceController {

   @RequestMapping("/is51VcOrLater")
   @ResponseBody
   public final boolean is51VcOrLater(@RequestParam("serverGuid")
         String serverGuid) throws Exception {
      VcService vcService = VimSessionUtil.getService(serverGuid);
      // The comparison rule itself lives in VcServiceUtil; this only wraps the raw version string.
      Version serverVersion = new Version(vcService.getServiceVersion());
      boolean equalOrLater = VcServiceUtil.
            isMNNextVcOrLater(serverVersion);
      return equalOrLater;
   }

   @RequestMapping("/is65VcOrLater")
   @ResponseBody
   public final boolean is65VcOrLater(@RequestParam("serverGuid")
         String serverGuid) throws Exception {

      // Here VcServiceUtil does the guid lookup itself, unlike the endpoint above.
      return VcServiceUtil.
            is65VcOrLaterByServerGuid(serverGuid);
   }
}
