package com.vmware.vise.mvc.objectnavigator.interpreter;

import com.vmware.vise.mvc.objectnavigator.model.NavigationRequest;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;

/**
 * Interprets navigation requests of the object navigator. Implementations are found as services
 * of the service registry under this interface's name.
 */
public interface NavigationRequestInterpreter {

   /**
    * @return the response to the request, or null when this interpreter does not handle it
    */
   NavigationResponse interpretNavigationRequest(NavigationRequest request);
}
