package com.vmware.vise.core.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Several exceptions reported as one.
 */
public class CompositeException extends Exception {
   private static final long serialVersionUID = 1L;

   private final Exception[] _exceptions;

   public CompositeException(Exception... exceptions) {
      super(render(exceptions));
      _exceptions = exceptions == null ? new Exception[0] : exceptions;
   }

   public CompositeException(Collection<? extends Exception> exceptions) {
      this(exceptions.toArray(new Exception[exceptions.size()]));
   }

   /**
    * The exceptions.
    */
   public List<Exception> getExceptions() {
      return Arrays.asList(_exceptions);
   }

   private static String render(Exception[] exceptions) {
      return exceptions == null ? null : Arrays.toString(exceptions);
   }
}
