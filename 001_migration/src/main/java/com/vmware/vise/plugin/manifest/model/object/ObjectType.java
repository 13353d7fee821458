package com.vmware.vise.plugin.manifest.model.object;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The inventory object types a plugin can extend. In the manifest each one is keyed by its
 * inventory type name (toString).
 */
public enum ObjectType {

   VM("VirtualMachine"),
   HOST("HostSystem"),
   CLUSTER("ClusterComputeResource"),
   DATACENTER("Datacenter"),
   DATASTORE("Datastore"),
   NETWORK("Network"),
   DVS("DistributedVirtualSwitch"),
   DV_PORTGROUP("DistributedVirtualPortgroup"),
   RESOURCE_POOL("ResourcePool"),
   VAPP("VirtualApp");

   private final List<String> vsphereObjectTypes;

   /**
    * Further qualifiers of the type (none of the types above has one).
    */
   private final Map<String, Object> metadata = Collections.emptyMap();

   ObjectType(final String... vsphereObjectTypes) {
      this.vsphereObjectTypes = Collections.unmodifiableList(Arrays.asList(vsphereObjectTypes));
   }

   public List<String> getVsphereObjectTypes() {
      return vsphereObjectTypes;
   }

   public Map<String, Object> getMetadata() {
      return metadata;
   }

   @Override
   public String toString() {
      return String.join(",", vsphereObjectTypes);
   }
}
