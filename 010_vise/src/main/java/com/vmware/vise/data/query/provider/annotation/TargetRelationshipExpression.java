package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Relationship expression that provides query relationship when the 
 * initialization is from a target side and the relationship is defined by 
 * source side properties.
 * 
 * A minimal configuration looks like:
 *      @TargetRelationshipExpression(
 *      property="sample:property", 
 *      targetType="sample:target")
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface TargetRelationshipExpression {
   
   /**
    * Target type that would be queried
    */
   String targetType();
   
   /**
    * Name of the relationship properties
    */
   String property();

   // User friendly description of this relationship expression; empty unless given.
   String description() default "";
}
