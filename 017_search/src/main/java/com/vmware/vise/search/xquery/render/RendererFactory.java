package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.util.Renderer;
import com.vmware.vise.search.xquery.PrimaryExpression;

/**
 * Factory for creating query renderer objects, given the search metadata. 
 * These objects are used in the generation of query code.
 */
public final class RendererFactory {

   private final TypeRefDirectory _typeRefDirectory;
   private final MetadataDirectory _metadataDirectory;
   private final CodeFlavor _codeFlavor;

   public RendererFactory(TypeRefDirectory typeRefDirectory, MetadataDirectory metadataDirectory,
         CodeFlavor codeFlavor) {
      _typeRefDirectory = typeRefDirectory;
      _metadataDirectory = metadataDirectory;
      _codeFlavor = codeFlavor;
   }
   
   /**
    * Creates a renderer for a property that is rendered in the return clause.
    * @return the return property renderer
    */
   public PropertyRenderer newReturnPropertyRenderer() {
      // Each call builds a new renderer, so the context set on one renderer does not leak into
      // another.
      return new XQueryReturnPropertyRenderer(_typeRefDirectory);
   }
   
   public CompositePropertyRenderer newCompositeReturnPropertyRenderer(String tagName, String targetId) {
      return new XQueryCompositeReturnPropertyRenderer(tagName, targetId);
   }
   
   /**
    * Creates a property renderer that is rendered in the constraint.
    * @return the property constraint renderer
    */
   public ConstraintRenderer newPropertyConstraintRenderer() {
      return new XQueryPropertyConstraintRenderer(_typeRefDirectory, _metadataDirectory);
   }
   
   public ConstraintRenderer newObjectIdentityConstraintRenderer() {
      // Of the renderers made here, only this one receives the code flavor.
      return new XQueryObjectIdentityConstraintRenderer(_codeFlavor);
   }
   
   /**
    * Creates a property renderer that is rendered in the order by clause.
    * @return the ordering property renderer
    */
   public PropertyRenderer newOrderingPropertyRenderer() {
      return new XQueryOrderingPropertyRenderer(_typeRefDirectory);
   }
   
   public Renderer newItemCountClauseRenderer(PrimaryExpression targetSetRef) {
      return new XQueryItemCountClauseRenderer(targetSetRef);
   }
   
   public ReturnClauseGenerator newReturnClauseGenerator(QuerySpec querySpec) {
      // Only the VMODL2_SUPPORT flavor gets the generator that receives the query spec. Any other
      // flavor, null included, gets the legacy generator, which drops VMODL2 properties from both
      // returned and ordering properties.
      if (_codeFlavor == CodeFlavor.VMODL2_SUPPORT) {
         return new AnyModelReturnClauseGenerator(_metadataDirectory, this, querySpec);
      }
      return new LegacyReturnClauseGenerator(_metadataDirectory, this);
   }
}
