package com.vmware.h5.sdk.plugin.migration.model;

import com.vmware.vise.plugin.manifest.model.object.ObjectScope;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

import java.util.Map;

/**
 * Holds the object scopes of the manifest, per object type.
 */
public class ObjectScopes {

   private Map<ObjectType, ObjectScope> objectScopesMap;

   public Map<ObjectType, ObjectScope> getObjectScopesMap() {
      return objectScopesMap;
   }

   public void setObjectScopesMap(Map<ObjectType, ObjectScope> objectScopesMap) {
      this.objectScopesMap = objectScopesMap;
   }
}
