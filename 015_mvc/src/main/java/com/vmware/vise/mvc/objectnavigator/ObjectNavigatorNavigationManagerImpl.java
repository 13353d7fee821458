/*
 * Answers navigation requests by offering them to each NavigationRequestInterpreter registered in
 * the ServiceRegistry, in list order, and returning the first non-null response. The constructor
 * registers a service listener; on every service addition or removal the listener, holding LOCK,
 * rebuilds the _interpreters list from the registry. handleNavigationRequest reads that volatile
 * list without locking and throws IllegalStateException until the listener has run at least once.
 * destroy unregisters the listener.
 */
package com.vmware.vise.mvc.objectnavigator;

import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.mvc.objectnavigator.interpreter.NavigationRequestInterpreter;
import com.vmware.vise.mvc.objectnavigator.model.NavigationRequest;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;
import com.vmware.vise.util.concurrent.annotation.GuardedBy;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ObjectNavigatorNavigationManagerImpl
      implements ObjectNavigatorNavigationManager {

   private static final String INTERFACE_NAME =
         NavigationRequestInterpreter.class.getName();

   private final ServiceRegistry _serviceRegistry;
   private final ExtensionService _extensionService;

   /**
    * Replaced wholesale rather than modified, so a thread iterating an old list is unaffected when
    * a new list is published; volatile makes the new reference visible to request threads.
    */
   @GuardedBy("LOCK")
   private volatile List<NavigationRequestInterpreter> _interpreters;
   private static final Log _logger = LogFactory.getLog(ObjectNavigatorNavigationManagerImpl.class);
   private final Object LOCK = new Object();

   /**
    * Listener which will process the available navigation request interpreters. Will be called when a new service is
    * available/removed.
    */
   private final ServiceListener _serviceListener = new ServiceListener() {
      @Override
      public void serviceAdded(Object service) {
         synchronized (LOCK) {
            processNavRequestInterpreters();
         }
      }

      @Override
      public void serviceRemoved(Object service) {
         synchronized (LOCK) {
            processNavRequestInterpreters();
         }
      }
   };

   @Autowired
   public ObjectNavigatorNavigationManagerImpl(ServiceRegistry serviceRegistry,
         ExtensionService extensionService) {
      _serviceRegistry = serviceRegistry;
      _extensionService = extensionService;
      registerNavRequestInterpreters();
   }

   @Override
   public NavigationResponse handleNavigationRequest(String targetViewId,
         String contextObject, String navigator, String prevNavigator) {
      // Null until the listener has run processNavRequestInterpreters at least once.
      if (_interpreters == null) {
         throw new IllegalStateException("Interpreters have not been initialized");
      }

      NavigationResponse response = null;
      for (NavigationRequestInterpreter nri: _interpreters) {
         // A fresh request is built for each interpreter, so extension paths are queried again per
         // attempt and one interpreter's changes to its request do not reach the next.
         NavigationRequest request = createNavigationRequest(
                              targetViewId, contextObject, navigator, prevNavigator);

         try {
            response = nri.interpretNavigationRequest(request);
         }
         catch (Exception ex) {
            // A failing interpreter is logged and skipped; response is still null here because the
            // loop stops at the first non-null result.
            _logger.error("Error in interpreting request, interpreter=" + nri + " error: ", ex);
         }

         if (response != null) {
            break;
         }
      }
      if (response == null) {
         _logger.info(new StringBuilder(200)
         .append("handleNavigationRequest(). Could not interpret navigation request. targetID=")
         .append(targetViewId)
         .append(" ,context=")
         .append(contextObject).toString());
      }

      return response;
   }

   public void destroy() {
      _serviceRegistry.unregisterServiceListener(INTERFACE_NAME, _serviceListener);
   }

   /**
    * Creates a navigation request based on the input values.
    * @param targetViewId targetViewId
    * @param contextObject contextObject
    * @param navigator navigator
    * @param prevNavigator previous navigator
    * @return navigation request
    */
   private NavigationRequest createNavigationRequest(String targetViewId,
                           String contextObject, String navigator, String prevNavigator) {
      NavigationRequest request = new NavigationRequest();

      request.targetViewId = targetViewId;
      request.contextObject = contextObject;
      request.navigator = navigator;
      request.prevNavigator = prevNavigator;
      try {
         // On failure extensionPaths stays unset and the request is still returned, so
         // interpreters can receive a request without paths.
         request.extensionPaths = _extensionService.getExtensionHosts(targetViewId);

      } catch (Exception e) {
         _logger.error("Error in querying extension paths.", e);
      }
      return request;
   }

   /**
    * Registers the listener for handling the navigation request interpreters.
    */
   private void registerNavRequestInterpreters() {
      _serviceRegistry.registerServiceListener(INTERFACE_NAME, _serviceListener);
   }

   /**
    * Retrieves the nav request interpreters and keeps them as an array list.
    */
   private void processNavRequestInterpreters() {
      List<?> services = _serviceRegistry.getServices(
            NavigationRequestInterpreter.class.getName());

      // Copies the registry's list into a new ArrayList before publishing it, so later changes to
      // the registry's list do not show up in _interpreters.
      _interpreters = new ArrayList<>((List<NavigationRequestInterpreter>) services);
   }
}
