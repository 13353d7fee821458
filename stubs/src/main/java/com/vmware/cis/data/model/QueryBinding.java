/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are filled from one resource model: each public field takes the
 * value of the model's property of the same name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface QueryBinding {

   /** The resource model the instances are read from. */
   String value();
}
