package com.vmware.vise.messaging.amf;

import com.vmware.vise.core.model.UriWrapper;
import com.vmware.vise.data.query.QueryUtil;

import flex.messaging.io.BeanProxy;

import java.net.URI;

/**
 * Proxy to serialize and deserialize instances of {@link URI}. The characters
 * which are not valid in URI such as '|', '[', '&', etc. will lead to
 * serialization failure on the Flex side. So instances of {@link URI} are
 * serialized as {@link UriWrapper} objects with "value" property to prevent
 * this. UriWrapper is needed because BeanProxy deserializes using setters, but
 * types such as java.net.URI does not have setSchema, etc. type of methods.
 */
public class UriProxy extends BeanProxy {

   private static final long serialVersionUID = 4383216728315532995L;

   public UriProxy() {
      this(null);
   }

   /** {@inheritDoc} */
   public UriProxy(Object instance) {
      super(instance);
   }

   @Override
   public Object createInstance(String type) {
      if (type != null && type.equals(UriWrapper.class.getName())) {
         return new UriWrapper();
      }
      return super.createInstance(type);
   }

   /**
    * Deserializes the {@link UriWrapper} to {@link URI}
    */
   @Override
   public Object instanceComplete(Object instance) {
      if (instance instanceof UriWrapper) {
         return ((UriWrapper) instance).getValue();
      }
      return super.instanceComplete(instance);
   }

   /**
    * Serializes the instance of {@link URI} to {@link UriWrapper}
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {

      if (instance instanceof URI) {
         URI uri = (URI) instance;
         UriWrapper serialized = new UriWrapper(uri);
         serialized.setResourceType(QueryUtil.getReferenceType(uri));
         return serialized;
      }

      return super.getInstanceToSerialize(instance);
   }
}
