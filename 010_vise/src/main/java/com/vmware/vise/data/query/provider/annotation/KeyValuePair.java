package com.vmware.vise.data.query.provider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Define a key-value pair associated with an
 * ExpressionParameter.
 */
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Inherited
public @interface KeyValuePair {

   /**
    * The key associated with a value.
    */
   String key();

   /**
    * The value associated with a key.
    */
   String value() default "";
}
