package com.vmware.vise.messaging.amf;

import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshallingContext;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A custom Amf3Input class for Vsphere needs:
 * 
 * 1. Resolve types against the class loaders of the registered
 *    application contexts.
 * 2. Translate enums of type EnumWrapper to actual enum object
 */
public class Amf3Input extends flex.messaging.io.amf.Amf3Input {

   /**
    * logger
    */
   private static final Log _logger = LogFactory.getLog(Amf3Input.class);

   private byte[] tempByteArray = null;

   /**
    * Null when the registry class is not on the class path; createObjectInstance reaches it only
    * after the registry bean lookup has succeeded.
    */
   private static Method method;
   static {
      try {
         method = ReflectionUtils.findMethod(
            Class.forName("com.vmware.tckiss.core.TcKissRegistryImpl"),
            "getApplicationContexts");
      } catch (ClassNotFoundException e) {
         // Expected
      }
   }

   public Amf3Input(SerializationContext context) {
      super(context);
   }

   @Override
   public Object readObject() throws ClassNotFoundException, IOException {
      Object result = super.readObject();
      // Enums written by Amf3Output come back as EnumWrapper, so they are unwrapped here and
      // callers receive the enum constant itself.
      if(result instanceof EnumWrapper) {
         return ((EnumWrapper)result).getEnumValue();
      }
      return result;
   }

   protected String readUTF(int length) throws IOException {
      checkUTFLength(length);

      byte[] tempArray = tempByteArray;

      // Reuse the tempByteArray as the input data cache
      // which is helpful in constructing the UTF String.
      if(tempArray == null || tempArray.length < length) {
         // The cache grows to twice the requested length so slightly longer strings that follow do
         // not reallocate; e.g. a first string of 100 bytes allocates 200. Only the first length
         // bytes are read and decoded, so stale bytes past them are never used.
         tempArray = new byte[2 * length];
         tempByteArray = tempArray;
      }
      in.readFully(tempArray, 0, length);
      return new String(tempArray, 0, length, "UTF-8");
   }

   @Override
   protected Object createObjectInstance(Object[] typeInfo) {
      Object instance;
      Object registry;
      // Any failure to reach the web application context or the registry bean falls back to the
      // default class loader lookup.
      try {
         WebApplicationContext wac =
            WebApplicationContextUtils
               .getWebApplicationContext(FlexContext.getServletContext());
         registry = wac.getBean("tcKissRegistry");
      } catch (Exception ex) {
         // No registry available/Unable to load the VM module,
         // fallback to using the default class loader lookup.
         return super.createObjectInstance(typeInfo);
      }

      MessageException msgException = null;
      Map<String, ApplicationContext> wacMap = (Map<String, ApplicationContext>)
            ReflectionUtils.invokeMethod(method, registry);
      // Each registered application context's class loader is tried in turn, and the first one
      // that can create the instance wins.
      for (ApplicationContext wac : wacMap.values()) {
         try {
            TypeMarshallingContext ctx = new TypeMarshallingContext();
            ctx.setClassLoader(wac.getClassLoader());
            // The marshalling context is set before the super call so that type resolution inside
            // it uses this context's class loader.
            TypeMarshallingContext.setTypeMarshallingContext(ctx);
            instance = super.createObjectInstance(typeInfo);
            return instance;
         } catch (MessageException e) {
            _logger.warn(String.format("Failed to load type %1s from " +
               "application context %2s", typeInfo[0], wac.getDisplayName()));
            msgException = e;
         }
      }
      // Reached when every context failed; earlier failures are only logged and the last one is
      // rethrown. With no application context at all, the default lookup is used.
      if (msgException == null) {
         return super.createObjectInstance(typeInfo);
      }
      throw msgException;
   }
}
