package com.vmware.vise.util.transform;

/**
 * Rewrites data into an equivalent, better structured form.
 *
 * @param <T> the type of the data
 */
public interface Transformer<T> {

   /**
    * Transforms the data. Errors are not thrown but kept in the result.
    *
    * @return the data, transformed or as it was, with the error if any
    */
   Result<T> transform(T data);

   /**
    * The outcome of a transformation: the data (the input itself when nothing
    * changed), whether it was transformed, and the error if one occurred.
    *
    * @param <T> the type of the data
    */
   final class Result<T> {

      private final T _data;

      private final boolean _isTransformed;

      private final TransformationException _error;

      public Result(T data, boolean isTransformed, TransformationException error) {
         _data = data;
         _isTransformed = isTransformed;
         _error = error;
      }

      public Result(T data, boolean isTransformed) {
         this(data, isTransformed, null);
      }

      /**
       * An untransformed result without error.
       */
      public Result(T data) {
         this(data, false);
      }

      public T getData() {
         return _data;
      }

      public boolean isTransformed() {
         return _isTransformed;
      }

      /**
       * @return the error, or null
       */
      public TransformationException getError() {
         return _error;
      }
   }
}
