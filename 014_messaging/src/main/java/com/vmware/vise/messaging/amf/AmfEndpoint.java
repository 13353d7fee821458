package com.vmware.vise.messaging.amf;

import flex.messaging.endpoints.AMFEndpoint;

/**
 * The AMF endpoint of the client (named in the BlazeDS services configuration): it reads and
 * writes messages with the client's {@link AmfMessageDeserializer} and
 * {@link AmfMessageSerializer}.
 */
public class AmfEndpoint extends AMFEndpoint {

   @Override
   protected String getDeserializerClassName() {
      return AmfMessageDeserializer.class.getName();
   }

   @Override
   protected String getSerializerClassName() {
      return AmfMessageSerializer.class.getName();
   }
}
