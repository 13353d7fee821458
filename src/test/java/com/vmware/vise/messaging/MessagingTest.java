package com.vmware.vise.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.vise.messaging.amf.AmfMessageDeserializer;
import com.vmware.vise.messaging.amf.AmfMessageSerializer;
import com.vmware.vise.messaging.amf.CoreAmfProxyRegistrar;
import com.vmware.vise.messaging.remoting.JavaAdapterEx;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;

import flex.messaging.FlexContext;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.messages.RemotingMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * AMF messages through the client's serializer and deserializer, and the session checks of the
 * remoting adapter.
 */
public class MessagingTest {

   @Test
   public void enumsTravelWrappedAndComeBackAsTheirConstants() throws Exception {
      CoreAmfProxyRegistrar.newInstance(null);
      SerializationContext context = SerializationContext.getSerializationContext();
      ActionMessage sent = new ActionMessage(ActionMessage.CURRENT_VERSION);
      // a constant with a body of its own is of a subclass of its enum
      List<Object> data = Arrays.<Object>asList(TimeUnit.SECONDS, "x", 3, Shade.LIGHT, Shade.DARK);
      sent.addBody(new MessageBody("/1/onResult", null, data));

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      AmfMessageSerializer serializer = new AmfMessageSerializer();
      serializer.setVersion(ActionMessage.CURRENT_VERSION);
      serializer.initialize(context, bytes, null);
      serializer.writeMessage(sent);
      // the enum goes out as a typed object of its class, carrying its name
      String wire = new String(bytes.toByteArray(), "ISO-8859-1");
      assertEquals(true, wire.contains("java.util.concurrent.TimeUnit"));

      AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
      deserializer.initialize(context, new ByteArrayInputStream(bytes.toByteArray()), null);
      ActionMessage received = new ActionMessage();
      deserializer.readMessage(received, new ActionContext());
      assertEquals(data, received.getBody(0).getData());
   }

   /** An enum whose constant has a body of its own, so its class is a subclass of the enum. */
   public enum Shade {
      LIGHT {
         @Override
         public String toString() {
            return "light";
         }
      },
      DARK
   }

   @Test
   public void remotingCallsNeedTheLiveClientOfTheirSession() {
      JavaAdapterEx adapter = new JavaAdapterEx();
      MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ui/messagebroker/amf");
      String clientId = UUID.randomUUID().toString();
      SessionUtil.associateSessionWithClientId(request.getSession(), clientId);
      FlexContext.setThreadLocalHttpRequest(request);
      try {
         // no client id header: only the whitelisted calls may go without one
         assertRejected(adapter, call("dataService", "getData", null), IllegalArgumentException.class);
         // a client id that was logged out
         String old = UUID.randomUUID().toString();
         SessionUtil.associateSessionWithClientId(new MockHttpServletRequest().getSession(), old);
         SessionUtil.markAsLoggingOut(old);
         SessionUtil.markAsLoggedOut(old);
         assertRejected(adapter, call("dataService", "getData", old), NotAuthenticatedError.class);
         // the session's own client logged out
         SessionUtil.markAsLoggingOut(clientId);
         assertRejected(adapter, call("dataService", "getData", clientId), NotAuthenticatedError.class);
      } finally {
         FlexContext.setThreadLocalHttpRequest(null);
      }
   }

   private static RemotingMessage call(String destination, String operation, String clientId) {
      RemotingMessage message = new RemotingMessage();
      message.setDestination(destination);
      message.setOperation(operation);
      if (clientId != null) {
         message.setHeader("webClientSessionId", clientId);
      }
      return message;
   }

   private static void assertRejected(JavaAdapterEx adapter, RemotingMessage message,
         Class<? extends Throwable> expected) {
      try {
         adapter.invoke(message);
         fail("the call was let through");
      } catch (Throwable e) {
         assertEquals(expected, e.getClass());
      }
   }
}
