/*
 * Gives every kind of event argument one common shape: the argument's name and the entity it
 * refers to, held as a plain Object. Each of the ten constructors takes one argument subclass and
 * reads that subclass's own reference field into entity. Callers can then handle arguments for
 * different entity kinds alike. No field is checked or converted on the way in, and there is no
 * constructor without arguments.
 */
package com.vmware.vise.core.model.event;

import com.vmware.vim.binding.vim.event.AlarmEventArgument;
import com.vmware.vim.binding.vim.event.ComputeResourceEventArgument;
import com.vmware.vim.binding.vim.event.DatacenterEventArgument;
import com.vmware.vim.binding.vim.event.DatastoreEventArgument;
import com.vmware.vim.binding.vim.event.DvsEventArgument;
import com.vmware.vim.binding.vim.event.HostEventArgument;
import com.vmware.vim.binding.vim.event.ManagedEntityEventArgument;
import com.vmware.vim.binding.vim.event.NetworkEventArgument;
import com.vmware.vim.binding.vim.event.ResourcePoolEventArgument;
import com.vmware.vim.binding.vim.event.VmEventArgument;
import com.vmware.vise.core.model.data;

/**
 * Mirror class for the event argument subclasses, keeping the argument name and
 * the referenced entity.
 *
 */
@data
public class ClientEventEntityInfo {

   public String name;

   /**
    * Typed as Object because the source field differs by argument kind, for example datastore for
    * a datastore argument or alarm for an alarm argument, so readers must know or test which kind
    * it holds.
    */
   public Object entity;

   public ClientEventEntityInfo(ComputeResourceEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.computeResource;
   }

   public ClientEventEntityInfo(DatacenterEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.datacenter;
   }

   public ClientEventEntityInfo(DatastoreEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.datastore;
   }

   public ClientEventEntityInfo(DvsEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.dvs;
   }

   public ClientEventEntityInfo(HostEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.host;
   }

   public ClientEventEntityInfo(NetworkEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.network;
   }

   public ClientEventEntityInfo(VmEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.vm;
   }

   /**
    * Reads the general entity field, unlike the other constructors, which each read a field named
    * for their kind.
    */
   public ClientEventEntityInfo(ManagedEntityEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.entity;
   }

   /**
    * An alarm reference lands in entity the same way as the others, so entity is not always an
    * inventory item.
    */
   public ClientEventEntityInfo(AlarmEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.alarm;
   }

   public ClientEventEntityInfo(ResourcePoolEventArgument arg) {
      this.name = arg.name;
      this.entity = arg.resourcePool;
   }
}
