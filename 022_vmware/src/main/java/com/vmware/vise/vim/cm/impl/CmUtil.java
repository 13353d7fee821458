package com.vmware.vise.vim.cm.impl;

import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.vim.cm.ComponentManagerConnectionException;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CmUtil {
   private static final Log _logger = LogFactory.getLog(CmUtil.class);

   /**
    * Handles an exception from a method call to the component manager.
    *
    * When executing some API methods from the Component Manager, an exception
    * not declared to be thrown from the API method can occur.  In this case,
    * wrap this exception in a {@link ComponentManagerFault} and throw it.
    *
    * Some methods on {@link com.vmware.vim.binding.cis.cm.ComponentManager
    * ComponentManager} can thrown {@link RuntimeException}, in this case it
    * will be re-thrown.
    *
    * Some method on {@link com.vmware.vim.binding.cis.cm.ComponentManager
    * ComponentManager} can thrown {@link ExecutionException} and
    * {@link InterruptedException}, the underlying cause of the thrown
    * {@link ComponentManagerFault} has to be unwrapped.
    *
    * @param ex to handle.
    * @throws ComponentManagerFault if the <code>ex</code> argument is
    * (derived) instance of {@link ComponentManagerFault}
    * @throws RuntimeException if the <code>ex</code> argument is (derived)
    * {@link RuntimeException} or {@link ExecutionException} and
    * {@link InterruptedException}.
    *
    */

   public static void handleException(Exception ex, URI uri) throws ComponentManagerFault {
      // Unwrapping happens first, so the fault, 503 and runtime checks below apply to the
      // underlying cause rather than the wrapper.
      if (ex instanceof ExecutionException || ex instanceof InterruptedException) {
         /*
          * System exception caused by a RuntimeException in the Component
          * Manager. Or interrupt exception causing an abrupt end of execution.
          * Simply unwrap.
          */
         Throwable tbl = ex.getCause();
         if (tbl != null && !(tbl instanceof Exception)) {
            // A cause that is an Error or other non-Exception Throwable is wrapped so it can still
            // be rethrown as unchecked.
            ex = new RuntimeException("System error thrown.", tbl);
         } else if (tbl != null) {
            ex = (Exception) tbl;
         }
      }

      if (ex instanceof ComponentManagerFault) {
         throw (ComponentManagerFault) ex;
      } else if (ex instanceof UnexpectedStatusCodeException &&
            ((UnexpectedStatusCodeException) ex).getStatusCode() == 503) {
         String cmUri = uri.toString();
         String message = String.format(ComponentManagerConnectionException.CONNECTION_ERROR, cmUri);
         throw new ComponentManagerConnectionException(message);
      } else if (ex instanceof RuntimeException) {
         throw (RuntimeException) ex;
      }

      _logger.error("CM exception detected. Will wrap in a " + ComponentManagerFault.class.getSimpleName() +
            " and will throw that", ex);
      // Any remaining checked exception is wrapped with fault code 0, keeping the original as the
      // fault cause.
      ComponentManagerFault emf = new ComponentManagerFault(0, ex.getMessage());
      emf.setFaultCause(ex);

      throw emf;
   }
}
