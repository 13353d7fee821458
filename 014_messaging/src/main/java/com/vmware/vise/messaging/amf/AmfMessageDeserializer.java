package com.vmware.vise.messaging.amf;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.AmfTrace;

import java.io.InputStream;

/**
 * The AMF message deserializer of the client's endpoint ({@link AmfEndpoint}): AMF 3 values are
 * read by the client's {@link Amf3Input}, which resolves types through the class loaders of the
 * applications and turns wrapped enums back into enum constants.
 */
public class AmfMessageDeserializer extends flex.messaging.io.amf.AmfMessageDeserializer {

   @Override
   public void initialize(SerializationContext context, InputStream in, AmfTrace trace) {
      super.initialize(context, in, trace);
      Amf0Input amf0Input = new Amf0Input(context) {
         @Override
         public void setInputStream(InputStream input) {
            super.setInputStream(input);
            avmPlusInput = new Amf3Input(this.context);
            avmPlusInput.setInputStream(this.in);
         }

         @Override
         public void setDebugTrace(AmfTrace amfTrace) {
            super.setDebugTrace(amfTrace);
            if (avmPlusInput != null) {
               avmPlusInput.setDebugTrace(amfTrace);
            }
         }
      };
      amf0Input.setInputStream(in);
      amf0Input.setDebugTrace(trace);
      amfIn = amf0Input;
   }
}
