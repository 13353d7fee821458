package com.vmware.vise.metadata;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.i18n.MessageLocalizer;

/**
 * Descriptor which represents metadata about an operation. It provides
 * details about the parameters and the result value of the operation.  
 *
 */
@data
public final class OperationDescriptor extends Descriptor {

   /**
    * Array containing the names of all parameters of the represented operation
    * <br>
    * Mandatory
    */
   public String parameters[];

   /**
    * Metadata describing the result of the represents operation
    * <br>
    * Optional
    */
   public PropertyDescriptor resultInfo;

   public OperationDescriptor() {
   }

   /**
    * Creates a shallow copy of the given descriptor
    *
    * @param other
    */
   public OperationDescriptor(OperationDescriptor other) {
      // Shallow: parameters and resultInfo are shared with other.
      other.copyFieldsTo(this, false);
   }

   @Override
   protected void copyFieldsTo(Descriptor target, boolean isDeep) {
      super.copyFieldsTo(target, isDeep);
      // Copying into a plain Descriptor transfers only the base fields.
      if (target instanceof OperationDescriptor) {
         OperationDescriptor descr = (OperationDescriptor) target;
         // The parameters array is shared even in a deep copy; only resultInfo is cloned.
         descr.parameters = this.parameters;
         if (isDeep && resultInfo != null) {
            descr.resultInfo = new PropertyDescriptor();
            resultInfo.copyFieldsTo(descr.resultInfo, true);
         } else {
            descr.resultInfo = resultInfo;
         }
      }
   }

   @Override
   protected void localize(MessageLocalizer localizer) {
      super.localize(localizer);
      // Checked after the super call; parameter names are never localized, only resultInfo.
      if (localizer == null) {
         return; //cannot localize
      }
      if (resultInfo != null) {
         resultInfo.localize(localizer);
      }
   }
}
