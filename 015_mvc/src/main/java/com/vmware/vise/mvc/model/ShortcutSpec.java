package com.vmware.vise.mvc.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.IUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class ShortcutSpec implements IUID {

   /**
    * Placeholder kept when a source supplies no name.
    */
   public String name = "(missing name)";

   /**
    * The annotation applies to icon, not to the comment that follows it.
    */
   @optional
   /**
    * Resource path to an SVG icon to use for the shortcut, if any. This can be inherited from target view configuration.
    */
   public String icon;

   public String categoryUid;

   /**
    * The UID of the target global view
    */
   public String targetViewUid;
   private String _uid;

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
}
