package com.vmware.vise.mvc.controllers;

import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vsphere.client.security.util.Util;

import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * All mappings here accept GET only, from the class-level method setting.
 */
@Controller
@RequestMapping(value = "/usersession", method = RequestMethod.GET)
public class UserSessionController extends ExceptionHandler {
   /**
    * The service is looked up lazily on first use and cached here. The atomic reference lets
    * concurrent first requests agree on a single instance.
    */
   final private AtomicReference<UserSessionService> _userSessionServiceRef =
                                                     new AtomicReference<UserSessionService>();
   final private ServiceRegistry _serviceRegistry;
   private static final Log _logger = LogFactory.getLog(UserSessionController.class);

   @Autowired
   public UserSessionController(ServiceRegistry registry) {
      _serviceRegistry = registry;
   }

   /**
    * Once the service is cached it is never cleared, so the second getUserSessionService() call
    * returns the same instance the null check saw.
    */
   @RequestMapping
   @ResponseBody
   public UserSession getUserSession() {
      // Falls back to the UserSession from Util when the UserSessionService
      // is not available
      return (getUserSessionService() == null) ? Util.getUserSession()
                                               : getUserSessionService().getUserSession();
   }

   /**
    * Pings the server to keep the current session alive.
    */
   @RequestMapping("/ping")
   @ResponseBody
   public void ping() {
      // With no service available, the ping is only logged and the session is not touched.
      UserSessionService userSessionService = getUserSessionService();
      if (userSessionService != null) {
         userSessionService.ping();
      } else {
         _logger.warn("No-op on ping operation, since userSessionService is un-available.");
      }
   }

   /**
    * This method is invoked by JSONP when requests for particular file comes from
    * different domain. Browser security only allows adding new script tags, so data coming
    * from JSONP requests must be wrapped in a function.
    *
    * @param callback the name of the javascript function wrapping the result
    * @param response HttpServletResponse object whose caching headers are disabled.
    * @return The script containing the data and function wrapper.
    */
   @RequestMapping(value="/checkUserSession", produces="application/javascript",
                   method = RequestMethod.GET)
   @ResponseBody
   public String checkUserSession(@RequestParam("callback") String callback,
                                  HttpServletResponse response) {
      // These headers stop the browser reusing a cached answer, so every check reflects the
      // current session state.
      response.setHeader("Cache-Control", "no-cache, no-store");
      response.setHeader("Pragma", "no-cache");
      // The regex keeps only word characters, dots and dollar signs, so the callback can only be a
      // dotted name. Example: "a.b$c();x" becomes "a.b$cx".
      if (callback != null) {
         // NOTE: Clean up the potential hack attempt on the callback function, which if succeeded,
         // will become an executable javascript code that runs on clients.
         callback = callback.replaceAll("[^\\w.$]", "");
      }

      // When there is no user session, getUserSession() returns null,
      // so result is false.
      boolean result = (getUserSession() != null);
      // Building our return value. Mimicking the standard jsonp call:
      // itemRequestCallback(false) - means that the user has logged out
      // itemRequestCallback(true) - means the user is still logged in
      // The leading new line separates the call from any preceding output.
      return "\n" + callback + "(" + result + ")";
   }

   /**
    * Lookup is by class name. On an exception it logs and returns null without caching, so the
    * next call tries again.
    */
   private UserSessionService getUserSessionService() {
      UserSessionService instance = _userSessionServiceRef.get();

      if (instance == null) {
         try {
            // Get instance of the UserSessionService by name.
            UserSessionService serviceObj = (UserSessionService) _serviceRegistry.getService(
                                               UserSessionService.class.getName());
            // If the registry returns null, compareAndSet(null, null) still succeeds and null is
            // returned. Nothing is cached, so the next call looks up again.
            if (_userSessionServiceRef.compareAndSet(null, serviceObj)) {
               return serviceObj;
            }
            // Another thread stored its instance first; returning that one keeps all callers on
            // the same object.
            instance = _userSessionServiceRef.get();

         } catch (Exception e) {
            _logger.error("Error when getting service of UserSessionService interface"
            + e.getMessage());
            return null;
         }
      }
      return instance;
   }
}
