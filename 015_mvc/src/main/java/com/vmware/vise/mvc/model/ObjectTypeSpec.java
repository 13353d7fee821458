package com.vmware.vise.mvc.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.IUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class ObjectTypeSpec implements IUID {

   public String label;

   public String labelPlural;

   /* List of short names that identify the object type, which can be referenced from other configurations */
   public String[] types;

   public String icon;

   /**
    * The annotation applies to listViewId. The block comment between them does not change that.
    */
   @optional
   /* ID of the list view that should render this kind of item. If defined, it should refer to an element
    * in the vise.lists.tables extension point. If not defined, we will show only "name" in the list view,
    * with the object type icon. */
   public String listViewId;

   private String _uid;

   /**
    * Returns the namespace that precedes the object type's local id. For example,
    * the dot-separated identifier "host.HostSystem.folder" returns the namespace
    * "host.HostSystem".
    *
    * @return namespace string of this object type spec's UID, or null if the UID is not set
    *         or contains no dot
    */
   public String getNamespace() {
      if (_uid != null) {
         // Cuts at the last dot only, so a namespace that itself contains dots is kept whole.
         int dot = _uid.lastIndexOf('.');
         return dot < 0 ? null : _uid.substring(0, dot);
      }
      return null;
   }

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
}
