/*
 * Parses a relation spec of the form "relation as Type" into a trimmed relation name and an
 * optional target type, which is null when no " as " part is present.
 */
package com.vmware.vise.data.query.commands.impl;

public final class RelationshipMetadata {
   private final String _relation;
   private final String _targetType;

   private static String RELATIONSHIP_TYPE_REGEX = "\\s+as\\s+";

   public RelationshipMetadata(String relationSpec) {
      // For example, "owner as Item" splits into ["owner","Item"] and "owner" into ["owner"].
      String[] relationData = relationSpec.split(RELATIONSHIP_TYPE_REGEX);
      // A spec containing " as " twice splits into three parts and is rejected.
      if (relationData.length < 1 || relationData.length > 2) {
         throw new IllegalArgumentException("The relation '" + 
            relationSpec + "' is not properly specified.");
      }
      
      _relation = relationData[0].trim();

      if (relationData.length == 2) {
         _targetType = relationData[1].trim();
      } else {
         _targetType = null;
      }
   }

   public String getRelation() {
      return _relation;
   }

   public String getTargetType() {
      return _targetType;
   }
}
