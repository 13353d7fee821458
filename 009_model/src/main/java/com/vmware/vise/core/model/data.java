package com.vmware.vise.core.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class (or enum) as a data contract: a plain object whose public
 * fields are transmitted to the client as they are.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface data {

   /**
    * The name the contract has on the client; empty for the class name.
    */
   String name() default "";

   /**
    * The name of the client-side type the contract extends; empty for none.
    */
   String base() default "";
}
