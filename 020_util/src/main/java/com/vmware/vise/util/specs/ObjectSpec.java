package com.vmware.vise.util.specs;

import com.vmware.vise.util.IUID;
import com.vmware.vise.util.IdVersionPair;

/**
 * Names an object that a plug-in contributes, and the plug-in it comes from.
 */
public class ObjectSpec implements IUID {

   /**
    * The plug-in the object comes from.
    */
   public IdVersionPair pluginRef;

   private String _uid;

   @Override
   public String getUid() {
      return _uid;
   }

   @Override
   public void setUid(String uid) {
      _uid = uid;
   }
}
