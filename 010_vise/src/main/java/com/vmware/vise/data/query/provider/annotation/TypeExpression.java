package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Type expression that allows the declaration of relationship with
 * other type as well as type level inheritance.
 * (For basic documentation for expressions in general see 
 * {@link PropertyExpression}) 
 * 
 * Minimal configuration looks like:
 *      @TypeExpression(
 *        type="sample", 
 *        superType="super")
 * 
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface TypeExpression {
   
   /**
    * Type of the data
    */
   String type();
   
   /** 
    * A user friendly description of the corresponding type. This is
    * useful when there are several expressions default one for 
    * the given type.
    */
   String description() default "";
   
   /**
    * Name of the super type from which this type inherits.
    */
   String superType() default "";
}
