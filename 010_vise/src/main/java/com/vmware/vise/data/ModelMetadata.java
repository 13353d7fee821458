package com.vmware.vise.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the types and the property a provider class or method serves. The property
 * may be a path template; it is namespaced with propertyNamespace.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ModelMetadata {
   /** The served types. */
   String[] type() default {};
   /** The served property (or path template). */
   String property() default "";
   /** The namespace of the property. */
   String propertyNamespace() default "";
}
