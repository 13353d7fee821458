/*
 * Pairs a public label with a private UID exposed through the IUID getter and a matching setter.
 */
package com.vmware.vise.mvc.model;

import com.vmware.vise.util.IUID;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "object")
public class CategorySpec implements IUID {

   public String label;

   private String _uid;

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
}
