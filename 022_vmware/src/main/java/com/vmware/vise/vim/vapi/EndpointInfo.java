package com.vmware.vise.vim.vapi;

/**
 * Types identifying an endpoint.
 */
public class EndpointInfo {

   /**
    * Immutable value, and none of the ids are checked for null. All four are combined into the CM
    * search criteria, and toString() appears in log and error messages.
    */
   private final String _productId;
   private final String _serviceTypeId;
   private final String _endpointTypeId;
   private final String _endpointProtocolId;

   /**
    * Public constructor.
    *
    * @param productId The product id
    * @param serviceTypeId The service type id
    * @param endpointTypeId The endpoint type id
    * @param endpointProtocolId The endpoint protocol id
    */
   public EndpointInfo(String productId, String serviceTypeId,
         String endpointTypeId, String endpointProtocolId) {
      _productId = productId;
      _serviceTypeId = serviceTypeId;
      _endpointTypeId = endpointTypeId;
      _endpointProtocolId = endpointProtocolId;
   }

   public String getProductId() {
      return _productId;
   }

   public String getServiceTypeId() {
      return _serviceTypeId;
   }

   public String getEndpointTypeId() {
      return _endpointTypeId;
   }

   public String getEndpointProtocolId() {
      return _endpointProtocolId;
   }

   @Override
   public String toString() {
      return String.format("[product = %s,  service = %s, endpoint = %s, protocol = %s]",
         _productId, _serviceTypeId , _endpointTypeId, _endpointProtocolId);
   }
}
