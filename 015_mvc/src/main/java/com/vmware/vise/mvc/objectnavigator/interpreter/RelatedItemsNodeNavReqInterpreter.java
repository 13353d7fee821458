package com.vmware.vise.mvc.objectnavigator.interpreter;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.mvc.model.ObjectSpec;
import com.vmware.vise.mvc.objectnavigator.model.NavigationRequest;
import com.vmware.vise.mvc.objectnavigator.model.NavigationResponse;
import com.vmware.vise.mvc.objectnavigator.util.ObjectNavigatorUtil;
import com.vmware.vise.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * {@link NavigationRequestInterpreter} extension which provides navigational
 * pane in relation to selected object.
 * <p/>
 * - if no context object is set, no response is returned
 * <p/>
 * - if the context object cannot be resolved via {@link ObjectReferenceService}
 * or does not exist according to {@link DataService}, a response pointing to
 * the ObjectNotFound view is returned
 * <p/>
 * - if the target view or the root extension is the server object views
 * extension, a response pointing to the RelatedItemsView is returned;
 * otherwise no response is returned
 */

public class RelatedItemsNodeNavReqInterpreter implements NavigationRequestInterpreter {

   private static final Log _logger =
      LogFactory.getLog(RelatedItemsNodeNavReqInterpreter.class);

   private final ObjectReferenceService _objRefService;
   private final DataService _dataService;

   /**
    * Context object displayed on navigation pane has this extensionId.
    */
   private static final String SERVER_EXTENSION_ID = "vsphere.core.inventory.serverObjectViewsExtension";

   /**
    * URL path of RelatedItemsView view displayed on navigation pane.
    */
   private final static String RELATED_ITEMS_VIEW = "resources/ui/views/objectnavigator/RelatedItemsView.html";

   /**
    * URL path of ObjectNotFound view displayed on navigation pane.
    */
   private final static String OBJECT_NOT_FOUND_VIEW = "resources/ui/views/objectnavigator/error/ObjectNotFound.html";

   /**
    * Points to view displayed on navigation pane
    */
   private final ObjectSpec _relatedItemSpec;

   /**
    * Points to view saying that object is not found
    */
   private final ObjectSpec _notFoundObjectSpec;

   /**
    * Creates the interpreter.
    *
    * @param objRefService {@link ObjectReferenceService}
    * @param dataService {@link DataService}
    */
   @Autowired
   public RelatedItemsNodeNavReqInterpreter(@Qualifier("objectReferenceService")
                                            ObjectReferenceService objRefService, DataService dataService) {
      this._objRefService = objRefService;
      this._dataService = dataService;

      // Both specs are built once, and the same instances go into every response. A caller that
      // mutates a response's viewSpec changes it for all later requests.
      this._relatedItemSpec = new ObjectSpec();
      this._relatedItemSpec.url = RELATED_ITEMS_VIEW;

      this._notFoundObjectSpec = new ObjectSpec();
      this._notFoundObjectSpec.url = OBJECT_NOT_FOUND_VIEW;

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public NavigationResponse interpretNavigationRequest(NavigationRequest request) {

      // Stays null unless the server extension matches. A null result means this interpreter does
      // not handle the request.
      NavigationResponse response = null;

      // Null and empty context ids both end here without a response, so the reference service is
      // never called with them.
      if (StringUtil.isNullOrEmpty(request.contextObject)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("interpretNavigationRequest(): Null context object set. Target extension id="
               + request.targetViewId);
         }
         return response;
      }

      Object referencedObject = _objRefService.getReference(request.contextObject);
		
      // An id that cannot be resolved and a reference whose object no longer exists both get the
      // ObjectNotFound view. This check runs before the extension test, so such objects get a
      // response whatever the target view is.
      if (referencedObject == null || !QueryUtil.objectExists(referencedObject, _dataService)){
         if (_logger.isDebugEnabled()) {
            _logger.debug(new StringBuilder(200)
               .append("interpretNavigationRequest(): Context object is not a valid resource ref. Target extension id=")
               .append(request.targetViewId)
               .append(", objectId=").append(request.contextObject).toString());
         }
         return createNavigationResponse(request.contextObject, this._notFoundObjectSpec);
      }
      else {
         ExtensionInfo rootViewExtension = ObjectNavigatorUtil.getRootExtension(request.extensionPaths);
         // The root extension may be absent. A null id here just fails the comparison below,
         // because equals is called on the constant.
         String rootViewExtensionId = rootViewExtension != null ? rootViewExtension.getId() : null;

         // Only the server object views extension gets the related items view
         if (SERVER_EXTENSION_ID.equals(request.targetViewId) ||
            SERVER_EXTENSION_ID.equals(rootViewExtensionId)) {
            response = createNavigationResponse(request.contextObject, this._relatedItemSpec);
         } else {
            if (_logger.isDebugEnabled()) {
               _logger.debug(new StringBuilder(200)
                  .append("interpretNavigationRequest(): Target or root extension id not SERVER_EXTENSION_ID. " +
                     "targetExtensionID=")
                  .append(request.targetViewId)
                  .append(", rootViewExtensionId=")
                  .append(rootViewExtensionId).toString());
            }
         }
      }
      return response;
   }

   /**
    * Creates object of type {@link NavigationResponse} containing the uid
    * and {@link ObjectSpec}
    *
    * @param uid {@link String} representing serialized selected object
    * @param os {@link ObjectSpec} representing path to View
    * @return object of type {@link NavigationResponse} containing
    * the uid and ObjectSpec
    */
   private NavigationResponse createNavigationResponse(String uid, ObjectSpec os) {

      NavigationResponse response = new NavigationResponse();
      // The uid is the raw context string from the request, not the resolved reference.
      response.uid = uid;
      response.viewSpec = os;


      return response;
   }

}
