package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.util.Renderer;

/**
 * Interface for renderers that can generate code for a property.
 */
public interface PropertyRenderer extends Renderer {

   /**
    * A small structure that defines a context for the property renderer.
    */
   public final static class PropertyRendererContext {
      public final String targetId;
      public final PropertyDescriptor propertyDescriptor;
      public final String propertySpec;

      /**
       * The argument order is descriptor, target id, spec, which differs from the field order; the
       * ordering renderer passes null for propertySpec.
       */
      public PropertyRendererContext(PropertyDescriptor propertyDescriptor, String targetId, String propertySpec) {
         this.targetId = targetId;
         this.propertyDescriptor = propertyDescriptor;
         this.propertySpec = propertySpec;
      }
   }

   /**
    * Get the property renderer context
    * @return the renderer context
    */
   PropertyRendererContext getRendererContext();
   
   /**
    * Set the property renderer context
    * 
    * @param context the renderer context
    */
   void setRendererContext(PropertyRendererContext context);
}
