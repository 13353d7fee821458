package com.vmware.vise.mvc.objectnavigator;

import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;

/**
 * Resolves a navigation of the object navigator to the view and navigator node to show.
 */
public interface ObjectNavigatorNavigationManager {

   /**
    * @param targetViewId the extension id of the target view
    * @param contextObject the uid of the context object, or null
    * @param navigator the navigator node to navigate in, or null
    * @param prevNavigator the navigator node navigated from, or null
    * @return the response of the first interpreter that handles the request, or null
    */
   NavigationResponse handleNavigationRequest(String targetViewId, String contextObject,
         String navigator, String prevNavigator);
}
