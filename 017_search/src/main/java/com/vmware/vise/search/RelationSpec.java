package com.vmware.vise.search;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** Class to represent a full uniquely defined set of information 
 * for a relationship in the metadata provider
 * 
 * It holds 3 entries - the source type for which the relation name is defined, 
 * the name of the relation and boolean flag indicating whether this is an inverse relation 
 */
public final class RelationSpec {

   private final String sourceType;
   private final String relation;
   private final boolean inverse;
   
   public RelationSpec(String sourceType, String relation, boolean inverse) {
      // Only relation is required. sourceType may be null, and equals and hashCode both accept a
      // null.
      Validate.notNull(relation, "relation");
      this.sourceType = sourceType;
      this.relation = relation;
      this.inverse = inverse;
   }
   
   public String getSourceType() {
      return sourceType;
   }
   
   public String getRelation() {
      return relation;
   }
   
   public boolean isInverse() {
      return inverse;
   }
   
   @Override
   public boolean equals(Object relationSpec) {
      boolean isEqual = false;
      
      if (relationSpec instanceof RelationSpec) {
         RelationSpec relationSpecIntance = (RelationSpec)relationSpec;
         // All three fields take part, matching hashCode below, so instances can serve as hash
         // keys.
         isEqual = ObjectUtils.equals(this.sourceType, relationSpecIntance.sourceType)
               && ObjectUtils.equals(this.relation, relationSpecIntance.relation)
               && this.inverse == relationSpecIntance.inverse;
      }
      
      return isEqual;
   }
   
   @Override
   public int hashCode() {
      return new HashCodeBuilder()
         .append(sourceType)
         .append(relation)
         .append(inverse)
         .toHashCode();
   }
   
   @Override
   public String toString() {
      // For example, source type A, relation r and inverse true print as "RelationSpec(A:r
      // [inverse])".
      return String.format("RelationSpec(%s:%s%s)",
            sourceType, relation, (inverse ? " [inverse]" : ""));
   }
}
