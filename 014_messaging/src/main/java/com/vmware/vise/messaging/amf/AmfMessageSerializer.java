package com.vmware.vise.messaging.amf;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf0Output;
import flex.messaging.io.amf.AmfTrace;

import java.io.OutputStream;

/**
 * The AMF message serializer of the client's endpoint ({@link AmfEndpoint}): AMF 3 values are
 * written by the client's {@link Amf3Output}, which wraps enums and writes XML documents.
 */
public class AmfMessageSerializer extends flex.messaging.io.amf.AmfMessageSerializer {

   @Override
   public void initialize(SerializationContext context, OutputStream out, AmfTrace trace) {
      super.initialize(context, out, trace);
      Amf0Output amf0Output = new Amf0Output(context) {
         @Override
         protected void createAMF3Output() {
            avmPlusOutput = new Amf3Output(this.context);
            avmPlusOutput.setOutputStream(this.out);
            avmPlusOutput.setDebugTrace(this.trace);
         }
      };
      amf0Output.setOutputStream(out);
      amf0Output.setAvmPlus(version >= 3);
      amf0Output.setDebugTrace(trace);
      amfOut = amf0Output;
   }
}
