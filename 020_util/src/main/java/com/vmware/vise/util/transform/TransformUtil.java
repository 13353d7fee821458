package com.vmware.vise.util.transform;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helpers for {@link Transformer}s.
 */
public final class TransformUtil {

   private static final Log _logger = LogFactory.getLog(TransformUtil.class);

   private TransformUtil() {
   }

   /**
    * Runs the transformers one after the other, each on the output of the
    * previous one. The errors of all steps are combined; a transformer that
    * throws yields null data to the next one. The transformers must keep the
    * type of the input data.
    *
    * @return the outcome of the pipeline; transformed if any step transformed
    */
   @SuppressWarnings("unchecked")
   public static <T, S extends T> Transformer.Result<S> executeTransformers(
         Collection<? extends Transformer<T>> transformers, S input) {
      S data = input;
      boolean transformed = false;
      TransformationException error = null;
      for (Transformer<T> transformer : transformers) {
         try {
            Transformer.Result<T> result = transformer.transform(data);
            transformed = transformed || result.isTransformed();
            error = getCompositeError(error, result.getError());
            data = (S) result.getData();
         } catch (Exception e) {
            _logger.error("Invalid transformation for: " + transformer.getClass().getName(), e);
            error = getCompositeError(error, e);
            data = null;
         }
      }
      return new Transformer.Result<S>(data, transformed, error);
   }

   /**
    * Combines two errors into one: either one when the other is null, null
    * when both are, else a new error with both messages joined by ';'.
    */
   public static TransformationException getCompositeError(Exception e1, Exception e2) {
      if (e1 == null) {
         return toTransformationException(e2);
      }
      if (e2 == null) {
         return toTransformationException(e1);
      }
      return new TransformationException(e1.getMessage() + ';' + e2.getMessage());
   }

   private static TransformationException toTransformationException(Exception e) {
      if (e == null || e instanceof TransformationException) {
         return (TransformationException) e;
      }
      return new TransformationException(e);
   }
}
