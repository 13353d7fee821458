package com.vmware.vise.data.query.transform;

/**
 * A transformer used in {@link DataTransformer}.
 *
 */
public interface Transformer<T1, T2> {


   /**
    * Transforms an input of type T1 to a result of type T2 such that entities
    * can use data with optimized structure. Must not throw exceptions, but
    * keep all that information in a {@link Result}.
    *
    * @param data
    *           Input data
    * @return Transformer result with both the (optimized) data and transformer
    *         error (if any)
    */
   public Result<T2> transform(T1 data);

   /**
    * POJO containing the result of a transformation operation, which is either
    * the original object or a transformed copy of it, together with information
    * about whether transformation took place, and whether an error occurred.
    *
    * @param <T2>
    *           Type that this class wraps
    */
   public final class Result<T2> {

      /**
       * Could be <code>null</code> when a transformation error occurs (unless
       * initial input is null).
       */
      private final T2 _data;

      /**
       * Could be <code>null</code> in the absence of errors.
       */
      private final TransformationException _error;

      /**
       * Whether transformation took place or not.
       */
      private final boolean _isTransformed;

      /**
       * No checks are made here. A null error means success, and data may be null after a failed
       * transformation.
       */
      public Result(T2 data, boolean isTransformed, TransformationException error) {
         _data = data;
         _isTransformed = isTransformed;
         _error = error;
      }

      /**
       * This form is for error-free results.
       */
      public Result(T2 data, boolean isTransformed) {
         this(data, isTransformed, null);
      }

      /**
       * Untransformed and error-free; used to pass input through unchanged.
       */
      public Result(T2 data) {
         this(data, false);
      }


      /**
       * The transformed data or null if an error occurred,
       * unless initial input is null.
       *
       * @return the Data
       */
      public T2 getData() {
         return _data;
      }

      /**
       * Returns <code>null</code> if no error occurs; the transformation
       * failure reason, otherwise.
       *
       * @return Transform exception
       */
      public TransformationException getError() {
         return _error;
      }

      /**
       * <code>true</code> if the data is transformed; otherwise,
       * <code>false</code>.
       *
       * @return whether or not the data is transformed
       */
      public boolean isTransformed() {
         return _isTransformed;
      }

   }
}
