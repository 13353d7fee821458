/*
 * Returns the whole client configuration from ConfigurationService as the response body of a GET
 * to "/" under /configuration.
 */
package com.vmware.vise.mvc.controllers;

import com.vmware.vise.util.client.configuration.ConfigurationPayload;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/configuration")
public class ConfigurationServiceController extends ExceptionHandler {
   private final ConfigurationService _configurationService;

   @Autowired
   public ConfigurationServiceController(final ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   /**
    * Only GET is mapped. The payload is returned exactly as ConfigurationService builds it, with
    * no request parameters.
    */
   @RequestMapping(value = "/", method = RequestMethod.GET)
   @ResponseBody
   public final ConfigurationPayload getConfiguration() throws Exception {
      return _configurationService.getConfiguration();
   }
}
