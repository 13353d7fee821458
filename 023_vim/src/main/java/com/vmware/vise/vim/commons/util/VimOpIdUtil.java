package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vise.util.OpIdUtil;

/**
 *
 * Utility class for operation ID (opId) generation and assignment to VIM connections/requests.
 *
 */
public abstract class VimOpIdUtil {

   /**
    * Generates and assigns unique opId to the VIM stub specified.
    *
    * If there is an opId already assigned to the stub, then it is replaced with the newly assigned
    * one.
    *
    * @param stub
    */
   public static void assignOpId(ManagedObject stub) {
      // create and assign a unique operationID
      String opId = OpIdUtil.generateOpId();
      // A fresh opId on each call replaces whatever opId the stub carried.
      assignOpId(stub, opId);
   }

   /**
    * Assigns the specified opId to the VIM stub.
    *
    * @param stub
    * @param opId   the opId to assign to the VIM connection
    */
   public static void assignOpId(ManagedObject stub, String opId) {
      // The stub must be a vmomi Stub, otherwise this cast throws ClassCastException.
      final RequestContext requestContext = ((Stub) stub)._getRequestContext();

      final RequestContext rqContext;
      // A stub without a context gets a new one attached, so the opId persists for later calls on
      // that stub.
      if (requestContext == null) {
         rqContext = new RequestContextImpl();
         ((Stub) stub)._setRequestContext(rqContext);
      } else {
         rqContext = requestContext;
      }

      // put opId in the vmomi connection context
      rqContext.put("operationID", opId);
   }


   /**
    * Returns the opId assigned to the specified VIM stub.
    *
    * The opId is stored as part of the RequestContext of the connection.
    *
    * @param stub
    * @return the opId in the VIM stub, null if not set
    */
   public static String getAssignedOpId(ManagedObject stub) {
      final RequestContext requestContext = ((Stub) stub)._getRequestContext();

      if (requestContext == null) {
         return null;
      }

      // This is the same "operationID" key used by OpIdAwareClientFactory. A non-String value
      // stored there makes this cast throw.
      return (String) requestContext.get("operationID");
   }

}
