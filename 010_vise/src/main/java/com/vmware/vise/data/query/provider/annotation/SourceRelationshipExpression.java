package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Relationship expression that provides query relationships when the 
 * initialization is from a source side and the relationship is 
 * defined by properties.
 * 
 * A minimal configuration looks like:
 *      @SourceRelationshipExpression(
 *        property="sample:property", 
 *        sourceType="sample:source")
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface SourceRelationshipExpression {
   
   /**
    * Source type of the objects for which there are additional objects through 
    * the defined by the annotation relationship.
    */
   String sourceType();

   /**
    * Name of the relationship properties
    */
   String property();
   
   // User friendly description of this relationship expression; empty unless given.
   String description() default "";
}
