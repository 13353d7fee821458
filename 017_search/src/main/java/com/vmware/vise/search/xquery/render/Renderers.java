/*
 * Static factory methods that each create a new XQuery-specific renderer and return it as a
 * PropertyRenderer, CompositePropertyRenderer or ConstraintRenderer, so callers depend only on
 * these types.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.metadata.PropertyDescriptorDirectory;

/**
 * Creation facility for individual renderers 
 */
public class Renderers {
   /**
    * Private so the class cannot be created from outside; all of its methods are static.
    */
   private Renderers() {
   }
   
   // return and order-property renderers not model-aware
   public static PropertyRenderer newReturnPropertyRenderer(TypeRefDirectory typeRefDirectory,
         PropertyDescriptorDirectory propertyDescriptorDirectory) {
      return new XQueryReturnPropertyRenderer(typeRefDirectory);
   }
   
   public static CompositePropertyRenderer newCompositeReturnPropertyRenderer(String tagName,
         String targetId) {
      // Each call returns a fresh composite renderer bound to the given tag name and target id.
      return new XQueryCompositeReturnPropertyRenderer(tagName, targetId);
   }
   
   // renderer of individual, model-aware property constraints
   public static ConstraintRenderer newPropertyConstraintRenderer(TypeRefDirectory typeRefDirectory,
         PropertyDescriptorDirectory propertyDescriptorDirectory) {
      // Both directories are passed to this renderer's constructor.
      return new XQueryPropertyConstraintRenderer(typeRefDirectory, propertyDescriptorDirectory);
   }
   
   // renderer of the object ID constraint
   public static ConstraintRenderer newObjectIdentityConstraintRenderer() {
      // The code flavor is fixed to CodeFlavor.LEGACY, so callers cannot choose another.
      return new XQueryObjectIdentityConstraintRenderer(CodeFlavor.LEGACY);
   }
   
   // renderer of default property constraint
   public static ConstraintRenderer newDefaultPropertyConstraintRenderer() {
      // Takes no inputs and builds the renderer with its no-argument constructor.
      return new XQueryDefaultPropertyConstraintRenderer();
   }
   
   public static PropertyRenderer newOrderingPropertyRenderer(TypeRefDirectory typeRefDirectory,
         PropertyDescriptorDirectory propertyDescriptorDirectory) {
      // Built from the type-ref directory, like the return-property renderer.
      return new XQueryOrderingPropertyRenderer(typeRefDirectory);
   }
}
