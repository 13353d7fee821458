/*
 * Copies an event detail object field by field into a class of public strings and back again, so
 * the detail can travel as plain data. Every field is assigned as it is, except the key, which is
 * held here as its type name string and rebuilt into a type name object by makeEventDetail.
 */
package com.vmware.vise.core.model.event;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.event.EventDescription;
import com.vmware.vise.core.model.data;

/**
 * Mirror class for the {@link EventDescription.EventDetail} data object, holding the
 * {@code key} type name as a plain string.
 *
 */
@data
public class ClientEventDetailInfo {

   public String category;
   public String description;
   public String formatOnComputeResource;
   public String formatOnDatacenter;
   public String formatOnHost;
   public String formatOnVm;
   public String fullFormat;
   public String key;
   public String longDescription;

   public ClientEventDetailInfo() {
   }

   public ClientEventDetailInfo(EventDescription.EventDetail detail) {
      this.category = detail.category;
      this.description = detail.description;
      this.formatOnComputeResource = detail.formatOnComputeResource;
      this.formatOnDatacenter = detail.formatOnDatacenter;
      this.formatOnHost = detail.formatOnHost;
      this.formatOnVm = detail.formatOnVm;
      this.fullFormat = detail.fullFormat;
      // The key is reduced to its name string so this class holds only strings; makeEventDetail
      // reverses this step.
      this.key = detail.getKey().getName();
      this.longDescription = detail.longDescription;
   }

   public EventDescription.EventDetail makeEventDetail() {
      EventDescription.EventDetail detail = new EventDescription.EventDetail();
      detail.category = this.category;
      detail.description = this.description;
      detail.formatOnComputeResource = this.formatOnComputeResource;
      detail.formatOnDatacenter = this.formatOnDatacenter;
      detail.formatOnHost = this.formatOnHost;
      detail.formatOnVm = this.formatOnVm;
      detail.fullFormat = this.fullFormat;
      // Wraps the stored name in a new TypeNameImpl, reversing the getName() step in the copying
      // constructor.
      detail.key = new TypeNameImpl(this.key);
      detail.longDescription = this.longDescription;

      return detail;
   }

}
