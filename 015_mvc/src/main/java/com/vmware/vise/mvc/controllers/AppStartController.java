/*
 * Builds the models for the two server-rendered pages the client starts from: the index page at /
 * and the h5-namespace-init page. For the index page it walks the plugin list from
 * ExtensionService, collecting the ids of AngularJS plugins as a JSON array along with every
 * plugin dependency. It also reads the installation id and context-menu flag from
 * ConfigurationService and checks whether telemetry is enabled, then hands all of this, with a
 * FilenameHelper, to the "index" view. The namespace page gets localized strings, the XSRF cookie
 * and header names, the release-build flag and the time this controller was created.
 */
package com.vmware.vise.mvc.controllers;

import com.google.gson.Gson;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginDependency;
import com.vmware.vise.extensionfw.PluginInfo;
import com.vmware.vise.mvc.telemetry.DataCollectionConfigurator;
import com.vmware.vise.mvc.util.I18nServiceHelper;
import com.vmware.vise.util.BuildProperties;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionDataContainerMissingException;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 *  The controller responsible for loading the index page.
 *
 */
@Controller
public class AppStartController {

   private final ExtensionService _extensionService;
   private final I18nServiceHelper _i18nServiceHelper;
   private final ConfigurationService _configurationService;
   /**
    * These are static, so they are read once when the class loads and are the same for every
    * request.
    */
   private static final boolean _isReleaseBuild =
            BuildProperties.isReleaseBuild();
   private static final String _xsrfCookieName =
            BuildProperties.getXsrfCookieName();
   private static final String _xsrfHeaderName =
            BuildProperties.getXsrfHeaderName();
   /**
    * Set once in the constructor, so it records when this controller bean was created, not when
    * each request arrives.
    */
   private Date _applicationStartedDate;

   private final DataCollectionConfigurator _dataCollectionConfigurator;

   @Autowired
   public AppStartController(
         final ExtensionService extensionService,
         final I18nServiceHelper i18nServiceHelper,
         final ConfigurationService configurationService,
         final DataCollectionConfigurator dataCollectionConfigurator) {
      _extensionService = extensionService;
      _i18nServiceHelper = i18nServiceHelper;
      _configurationService = configurationService;
      _applicationStartedDate = new Date();
      _dataCollectionConfigurator = dataCollectionConfigurator;
   }

   /**
    * debug defaults to false and only affects the FilenameHelper. stylesheet defaults to
    * "clarity-preview" and is passed to the view unchanged.
    */
   @RequestMapping(value = "/", method = RequestMethod.GET)
   public final String getIndexPage(
         final ModelMap modelMap,
         @RequestParam(value = "debug", required = false, defaultValue = "false")
         final boolean debug,
         @RequestParam(value = "stylesheet", required = false, defaultValue = "clarity-preview")
         final String stylesheet)

               throws Exception {
      List<String> angularJSModuleNames = new ArrayList<String>();
      List<PluginDependency> allDependencies = new ArrayList<PluginDependency>();

      PluginInfo[] plugInfos = _extensionService.getPluginInfos();
      FilenameHelper filenameHelper = new FilenameHelper(debug);
      for (PluginInfo plugInfo : plugInfos) {
         // Angular JS module names
         String angularJSType = "angularjs";
         // The type is trimmed and compared without regard to case, so " AngularJS " counts. A
         // null type is skipped before trim is called.
         if (plugInfo.getType() != null
               && angularJSType.equalsIgnoreCase(plugInfo.getType().trim())) {
            angularJSModuleNames.add(plugInfo.getId().trim());
         }

         // Plugin dependencies
         PluginDependency[] pDependencies = plugInfo.getDependencies();
         // Plugins with null dependencies add nothing. Dependencies are appended as found, so an
         // entry shared by several plugins appears more than once.
         if (pDependencies != null) {
            List<PluginDependency> dependencies = Arrays.asList(pDependencies);
            allDependencies.addAll(dependencies);
         }
      }

      Gson gson = new Gson();
      // Serialized so the view can embed the names as a JSON array, for example ["a","b"].
      String angularJSModulesAsJsonString = gson.toJson(angularJSModuleNames);

      String installationId = _configurationService.getProperty("installation.id");
      if (installationId == null) {
         // A missing property becomes the empty string, so the view never receives null for
         // installationId.
         installationId = "";
      }

      String isEnabledProperty =
            _configurationService.getProperty("browser.context.menu");
      // parseBoolean returns true only for "true" in any letter case, so a missing or unrecognized
      // property disables the browser context menu.
      boolean isBrowserContextMenuEnabled = Boolean.parseBoolean(isEnabledProperty);

      boolean isTelemetryEnabled = false;

      // An unauthenticated session, or none, counts as telemetry off, so the index page still
      // renders before login.
      try {
         isTelemetryEnabled = _dataCollectionConfigurator.isCeipEnabled();
      } catch (NotAuthenticatedError | SessionDataContainerMissingException e) {
         isTelemetryEnabled = false;
      }

      modelMap.addAttribute("angularModules", angularJSModulesAsJsonString);
      modelMap.addAttribute("dependencies", allDependencies);
      modelMap.addAttribute("installationId", installationId);
      modelMap.addAttribute("filenameHelper", filenameHelper);
      modelMap.addAttribute("stylesheet", stylesheet);
      modelMap.addAttribute("isBrowserContextMenuEnabled", isBrowserContextMenuEnabled);
      modelMap.addAttribute("isTelemetryEnabled", isTelemetryEnabled);

      return "index";
   }

   @RequestMapping(value = "/cache/h5-namespace-init", method = RequestMethod.GET)
   public final String getH5NamespaceInitPage(final ModelMap modelMap)
         throws Exception {
      final Locale locale = ResourceUtil.getLocale();
      // Without a session locale the helper gives the strings of the default locale.
      String resourceJSON = _i18nServiceHelper.getResources(locale != null ? locale.toString() : null);
      modelMap.addAttribute("applicationStartedDate", _applicationStartedDate);
      modelMap.addAttribute("languageResource", resourceJSON);
      modelMap.addAttribute("xsrfCookieName", _xsrfCookieName);
      modelMap.addAttribute("xsrfHeaderName", _xsrfHeaderName);
      modelMap.addAttribute("isReleaseBuild", _isReleaseBuild);
      return "h5-namespace-init";
   }

   /**
    * Placed in the index model so the view can pick minified or readable asset names per request.
    * It is an inner class and holds a reference to its controller.
    */
   public class FilenameHelper {
      private Boolean _debug;

      public FilenameHelper(Boolean debug) {
         _debug = debug;
      }

      /**
       * In debug mode every ".min" is removed, so "app.min.js" becomes "app.js". Otherwise the
       * name is returned as given.
       */
      public String getFilename(final String filename) {
         if (_debug) {
            return filename.replace(".min", "");
         }
         return filename;
      }
   }
}
