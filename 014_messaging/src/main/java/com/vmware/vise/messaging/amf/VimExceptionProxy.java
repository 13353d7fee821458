/*
 * Converts the error carried by OperationResult and ResultSet instances into VIM exceptions before
 * the normal bean serialization. Both preprocess overloads write the result of
 * convertToVimException back into the object's error field, so the instance itself is changed
 * before BeanProxy's serialization runs on it. Other instances are serialized without change.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.query.DataException;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.List;

/**
 * Responsible for replacing vise exceptions in operation results and result
 * sets with their vim-based counterparts.
 */
public class VimExceptionProxy extends BeanProxy {

   static final long serialVersionUID = -1L;

   public VimExceptionProxy() {
      this(null);
   }

   public VimExceptionProxy(Throwable defaultInstance) {
      super(defaultInstance);
   }

   @Override
   public Object getInstanceToSerialize(final Object instance) {
      if (instance instanceof OperationResult) {
         preprocess((OperationResult)instance);
      } else if (instance instanceof ResultSet) {
         preprocess((ResultSet)instance);
      }

      return super.getInstanceToSerialize(instance);
   }

   private void preprocess(OperationResult op) {
      op.error = convertToVimException(op.error);
   }

   private void preprocess(ResultSet rs) {
      rs.error = convertToVimException(rs.error);
   }

   private Exception convertToVimException(Exception e) {
      // A DataException is kept as the outer object and only its root cause is converted; a
      // CompositeException is kept while its members are converted; any other exception is
      // replaced outright by the result of MixedUtil.getVimException.
      if (e instanceof DataException) {
         DataException de = (DataException)e;
         de.rootCause = MixedUtil.getVimException(de.rootCause);
         return de;
      } else if (e instanceof CompositeException) {
         CompositeException ce = (CompositeException)e;
         List<Exception> faults = ce.getExceptions();
         // A composite's exceptions are converted in place, in the same list. A null list is
         // left alone.
         if (faults != null) {
            for (int i = 0; i < faults.size(); i++) {
               faults.set(i, MixedUtil.getVimException(faults.get(i)));
            }
         }
         return ce;
      } else {
         return MixedUtil.getVimException(e);
      }
   }
}
