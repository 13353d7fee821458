package com.vmware.vise.actionsfw;

import com.vmware.vise.util.IUID;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents an ordered list of actionUids. The first one is supposed to have higher priority,
 * and shown in the menu. All others shall be moved to other places (depending on the region
 * of the action) from where they can be accessed.
 *
 */
@XmlRootElement(name = "object")
public class ActionPriorityGroup implements IUID {

   private String _uid;

   /**
    * The UID of the the priority group. It's not used by any core
    * services. For debugging/identification purpose only.
    */
   @Override
   public String getUid() {
      return _uid;
   }
   public void setUid(String uid) {
      _uid = uid;
   }

   /**
    * Must be one of the values in {@link Shelf}.
    */
   public String regionId;

   @XmlElementWrapper(name = "prioritizedIds")
   @XmlElement(name = "String")
   public List<String> prioritizedIds;
}
