package com.vmware.vise.data.mutation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a provider method to the (type, property) path templates it mutates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MutationMapping {
   /** The type template. */
   String type();
   /** The property template. */
   String property();
}
