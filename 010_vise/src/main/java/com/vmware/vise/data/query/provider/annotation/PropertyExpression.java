package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Expression for querying properties of a resources. The supported feature for 
 * this type of query is to provide mapping between property name and a set of 
 * property names in the appropriate repository. If no value is provided, those 
 * names to be queried from should match property names.
 * 
 * A minimal configuration looks like:
 *      @PropertyExpression(
 *        type="path.to.resource.Type", 
 *        property="relevantProperty")
 *
 * To provide target property names several values might be provided. Next example 
 * presents property expression that will cause to create a query like the 
 * following one "name = 'what' or 'key' = 'what'":
 *      @PropertyExpression(
 *        type="sample:type", 
 *        description="User friendly description",
 *        property="name", 
 *        targetProperty={"name", "key",})
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Inherited
public @interface PropertyExpression {
   
   /**
    * Type, properties of which to be queried.
    */
   String type();
   
   /**
    * Property name
    */
   String property();
   
   /**
    * Collection of property names. The collection is used to provide mapping 
    * between source expression property name and a set of names in the
    * repository. 
    */
   String[] targetProperty() default {};
   
   /** 
    * A user friendly description of the corresponding type. This is useful when there 
    * are several expressions default one for the given type.
    */
   String description() default "";
}
