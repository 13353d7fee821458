package com.vmware.vise.data.query.provider;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.provider.annotation.SourceRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TargetRelationshipExpression;
import com.vmware.vise.data.query.provider.annotation.TypeExpression;

import java.lang.annotation.Annotation;

/**
 * Enumeration defining the currently supported declarative expressions that serve 
 * as a base for provider methods creation and determine the parameters 
 * those methods accept.
 */
public enum ExpressionType {
   
   /**
    * Expression of this type contains provider methods for handling different kinds of 
    * query requests. Their signature starts with the {@link Constraint}.
    */
   TYPE(TypeExpression.class, new Class[] { Constraint.class }),

   /**
    * Expression of this type is used for creating provider methods that handle query 
    * requests with constraints to properties definition and the result from them are 
    * the resource objects the resource was asked about. 
    */
   PROPERTY(PropertyExpression.class, new Class[] { Constraint.class, ResourceSpec.class }),

   /**
    * Expression of this type is used to create methods for handling query requests 
    * initialized from SOURCE SIDE of the existing relationship between objects. Only 
    * a constraint with a relationship description is allowed.
    */
   SOURCE_RELATION(SourceRelationshipExpression.class, new Class[] { Constraint.class }), 

   /**
    * Expression of this type is used for handling of query requests that are initialized by TARGET 
    * SIDE (the contained in it resource object is the definition host for that relationship). 
    * As in SOURCE_RELATION expression type, here the only constraint that can be provided should 
    * contain a relationship declaration.
    */
   TARGET_RELATION(TargetRelationshipExpression.class, new Class[] { Constraint.class });
   
   /**
    * Annotation that marks provider methods of this kind; getByType matches on it.
    */
   private final Class<? extends Annotation> _type;
   /**
    * Parameter types declared for provider methods of this kind, in order.
    */
   private final Class<?>[] _describedTypes;
   
   private ExpressionType(Class<? extends Annotation> type, Class<?>[] describedTypes) {
      _type = type;
      _describedTypes = describedTypes;
   }
   
   public Class<? extends Annotation> getType() {
      return _type;
   }
   
   /**
    * Returns the internal array itself, so changing its elements changes the constant for every
    * caller.
    */
   public Class<?>[] getDescribedTypes() {
      return _describedTypes;
   }
   
   /**
    * Gets the declared described types as single string separated by comma.
    */
   public String getDescribedTypesString() {
      // Example: PROPERTY gives
      // "com.vmware.vise.data.Constraint,com.vmware.vise.data.ResourceSpec". The substring drops
      // the trailing comma and needs at least one described type, which every constant has.
      String describedTypesStr = "";
      for (Class<?> clz : _describedTypes) {
         describedTypesStr = describedTypesStr + clz.getName() + ",";
      }

      return describedTypesStr.substring(0, describedTypesStr.length() - 1);
   }
   
   /**
    * Gets {@link ExpressionType} corresponding to the provided annotation
    * 
    * @param type the annotation type
    * @return the corresponding ExpressionType object
    */
   public static ExpressionType getByType(Class<? extends Annotation> type) {
      // Returns null for a null or unknown annotation type. Each constant has a distinct
      // annotation, so at most one can match.
      ExpressionType out = null;
      for (ExpressionType providerType : ExpressionType.values()) {
         if ((null != type) && type.equals(providerType.getType())) {
            out = providerType;
            break;
         }
      }
        
      return out;
   }
}
