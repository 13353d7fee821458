package com.vmware.vise.data.adapters.core.translator.cornercase;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.vmware.vim.binding.vim.cluster.DasVmConfigInfo;
import com.vmware.vim.binding.vim.cluster.DrsVmConfigInfo;
import com.vmware.vim.binding.vim.host.ProtocolEndpoint;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.translator.cornercase.WebClientDerivedPropertyProviderConnection.DerivedPropertyProviderInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * This class allows the web client to have access to derived properties, that are not possible to use
 * as a property in a web client config.data.json file.
 *
 * A derived property has the following characteristics:
 * - It is not exposed as a property in Rest and therefore is not projectable.
 * - It is not available for filtering, sorting and other querying/display options.
 * - It is exposed only through the CoreQueryService API
 *
 * An example: hostPE/protocolEndpoint derived based on hostPE property, which offers the "protocolEndpoint"
 * related values out of all objects in the hostPE list
 *
 * This class wraps a {@link CoreQueryService} implemented and initialized in the adapter, and it intercepts
 * queries for those derived properties that have the value calculated from an existing property,
 * value that would not be available over the features the web client exposes
 *
 * In order to implement this, a host property is read from the database, then the
 * derivation logic is applied in WebClientDerivedPropertyProviderConnection.
 *
 */
public final class WebClientDerivedProperties {

   /**
    * Rest properties
    */
   final  static String CLUSTER = "ClusterComputeResource";
   final  static String DATASTORE = "Datastore";
   final  static String ANY_COMPUTE_RESOURCE = "AnyComputeResource";

   /**
    * List derived properties
    */
   final  static String DATASTORE_HOST_PE = "Datastore/info/vvolDS/hostPE";
   /**
    * Each derived path is its source path plus one more segment; the map below pairs each one with
    * its source path and the function that computes it.
    */
   final  static String DATASTORE_HOST_PE_ENDPOINT = "Datastore/info/vvolDS/hostPE/protocolEndpoint";

   final static String CLUSTER_DRS_VM_CONFIG = "ClusterComputeResource/configurationEx/drsVmConfig";
   final static String CLUSTER_DRS_VM_CONFIG_KEY = "ClusterComputeResource/configurationEx/drsVmConfig/key";
   /**
    * The AnyComputeResource paths reuse the ClusterComputeResource key functions; only the source
    * path read from the database differs.
    */
   final static String ANY_DRS_VM_CONFIG = "AnyComputeResource/configurationEx/drsVmConfig";
   final static String ANY_DRS_VM_CONFIG_KEY = "AnyComputeResource/configurationEx/drsVmConfig/key";

   final static String CLUSTER_DAS_VM_CONFIG = "ClusterComputeResource/configurationEx/dasVmConfig";
   final static String CLUSTER_DAS_VM_CONFIG_KEY = "ClusterComputeResource/configurationEx/dasVmConfig/key";
   final static String ANY_DAS_VM_CONFIG = "AnyComputeResource/configurationEx/dasVmConfig";
   final static String ANY_DAS_VM_CONFIG_KEY = "AnyComputeResource/configurationEx/dasVmConfig/key";


   /**
    * Used to obtain the list of VvolVolume.HostProtocolEndpoint from Datastore/info/vvolDS/hostPE and
    * compute a list of ProtocolEndpoint in order to be able to select from
    * protocolEndpoint.protocolEndpoint.status, protocolEndpoint.protocolEndpoint.storageArrayTypePolicy
    * ...
    *
    */
   private static   Function<Object,Object> hostPeEndpointDerivedProperty = new Function<Object, Object>() {

      @Override
      public Object apply(Object input) {

         // A missing source value stays missing: null in, null out.
         if (input == null) {
            return null;
         }
         // The helper always throws IllegalArgumentException, so the cast below only runs on the
         // expected array type.
         if (!(input instanceof VvolVolume.HostProtocolEndpoint[])) {
            WebClientDerivedProperties.throwDerivedPropertyInvalidType(input.getClass(),
                  VvolVolume.HostProtocolEndpoint[].class);
         }

         VvolVolume.HostProtocolEndpoint[] hostPeList = (VvolVolume.HostProtocolEndpoint[]) input;

         List<ProtocolEndpoint> endpointList = new ArrayList<>();

         // Every host's endpoints are flattened into one array, in input order, and a host with a
         // null protocolEndpoint array adds nothing. For example, hosts with 2, 0 and 1 endpoints
         // give an array of 3, and an empty input gives an empty array, not null.
         for (VvolVolume.HostProtocolEndpoint host : hostPeList) {

            if (host.protocolEndpoint != null) {
               for (ProtocolEndpoint protocolEndpoint : host.protocolEndpoint) {
                  endpointList.add(protocolEndpoint);
               }
            }
         }

         return  endpointList.toArray(new  ProtocolEndpoint[endpointList.size()]);
      }
   };



   /**
    * This method should return only the {@link DrsVmConfigInfo}.key
    */
   private static   Function<Object,Object> drsVmConfigKeyDerivedProperty = new Function<Object, Object>() {

      @Override
      public Object apply(Object input) {

         // Null in, null out, as for the protocol endpoint property.
         if (input == null) {
            return null;
         }
         if (!(input instanceof DrsVmConfigInfo[])) {
            WebClientDerivedProperties.throwDerivedPropertyInvalidType(input.getClass(),
                  DrsVmConfigInfo[].class);
         }

         DrsVmConfigInfo[] drsVmConfigInfoList = (DrsVmConfigInfo[]) input;
         // There is one key per config, with the same length and order as the input. For example,
         // three DrsVmConfigInfo entries give three ManagedObjectReference keys.
         ManagedObjectReference[] vmReferenceKeyList =
                                                      new ManagedObjectReference[drsVmConfigInfoList.length];
         for (int i = 0; i < drsVmConfigInfoList.length; i++) {
            vmReferenceKeyList [i] = drsVmConfigInfoList[i].getKey();
         }

         return  vmReferenceKeyList;
      }
   };


   /**
    * This method should return only the {@link DasVmConfigInfo}.key
    */
   private static   Function<Object,Object> dasVmConfigKeyDerivedProperty = new Function<Object, Object>() {

      @Override
      public Object apply(Object input) {

         if (input == null) {
            return null;
         }
         if (!(input instanceof DasVmConfigInfo[])) {
            WebClientDerivedProperties.throwDerivedPropertyInvalidType(input.getClass(),
                  DasVmConfigInfo[].class);
         }

         DasVmConfigInfo[] dasVmConfigInfoList = (DasVmConfigInfo[]) input;
         // This is the same mapping as for DRS: an empty input gives an empty array.
         ManagedObjectReference[] vmReferenceKeyList =
                                                      new ManagedObjectReference[dasVmConfigInfoList.length];
         for (int i = 0; i < dasVmConfigInfoList.length; i++) {
            vmReferenceKeyList [i] = dasVmConfigInfoList[i].getKey();
         }

         return  vmReferenceKeyList;
      }
   };




   /**
    * This is a map of all derived properties with the information of
    * the real property which must be fetched and then transformed
    */
   private static ImmutableMap<String,DerivedPropertyProviderInfo> _derivedProperties =
         ImmutableMap.<String, DerivedPropertyProviderInfo>builder().
               put(DATASTORE_HOST_PE_ENDPOINT,
                     DerivedPropertyProviderInfo.of(DATASTORE_HOST_PE, hostPeEndpointDerivedProperty)
               ).

               put(CLUSTER_DRS_VM_CONFIG_KEY,
                     DerivedPropertyProviderInfo.of(CLUSTER_DRS_VM_CONFIG, drsVmConfigKeyDerivedProperty)
               ).
               put(ANY_DRS_VM_CONFIG_KEY,
                     DerivedPropertyProviderInfo.of(ANY_DRS_VM_CONFIG, drsVmConfigKeyDerivedProperty)
               ).

               put(CLUSTER_DAS_VM_CONFIG_KEY,
                     DerivedPropertyProviderInfo.of(CLUSTER_DAS_VM_CONFIG, dasVmConfigKeyDerivedProperty)
               ).
               put(ANY_DAS_VM_CONFIG_KEY,
                     DerivedPropertyProviderInfo.of(ANY_DAS_VM_CONFIG, dasVmConfigKeyDerivedProperty)
               ).

               build();




   /**
    * Returns a new {@link CoreQueryService} which will be able to identify and compute derived
    * properties based on existing properties that are available through REST APIs.
    *
    * @param queryService inner query service
    * @return a wrapped query service which acts as a {@link CoreQueryService} and
    *         allows the web client to use the vc adapter concepts for
    *         inventory, object and relational abstractions.
    */
   public static CoreQueryService withWebClientDerivedProperties(CoreQueryService queryService) {
      // A null service fails here with IllegalArgumentException, so no wrapper is built around
      // null.
      Validate.notNull(queryService);

      // Every wrapper gets the same immutable map, so a new derived property needs a new entry in
      // that map.
      return new WebClientDerivedPropertyProviderConnection(queryService, _derivedProperties);
   }




   /**
    * This always throws and never returns to its caller.
    */
   private static void throwDerivedPropertyInvalidType(Class<?> actual, Class<?> expected) {
      String msg = String.format("The derived property provider expects values of type %s but received value of type %s",
                                 expected, actual);
      throw new IllegalArgumentException(msg);
   }
}
