package com.vmware.vise.data.query.transform;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for {@link Transformer} implementations.
 *
 */
public final class TransformUtil {

   private static final Log _logger = LogFactory.getLog(TransformUtil.class);

   private TransformUtil() {
   }


   /**
    * Executes a collection of {@link Transformer}s in pipeline.
    *
    * @param transformers
    *           Collection of Transformer(s) to be executed
    * @param input
    *           Initial input
    * @return Result of the transformation pipeline.
    */
   public static <T> Transformer.Result<T> executeTransformers(
      Collection<Transformer<T, T>> transformers,
      T input) {
      /*
       * Pass 'input' through each of the transformers. The result of the
       * current transformation is passed as input to the next one and so on.
       */
      Transformer.Result<T> result = new Transformer.Result<T>(input);
      // Each transformer receives the previous one's data, so the iteration order of the
      // collection is the pipeline order. An empty collection returns the input wrapped as
      // untransformed with no error.
      for (Transformer<T, T> transformer: transformers) {
         T data;
         // This stays null when transform() throws. The failed step then hands null data to every
         // later transformer.
         Transformer.Result<T> currentResult = null;
         boolean currentTransform = false;
         TransformationException e;
         try {
            // apply the transformer and aggregate exceptions, if any
            currentResult = transformer.transform(result.getData());
            // The transformed flag is sticky: once any successful step reports a transformation,
            // later successful steps keep it true.
            currentTransform =
               result.isTransformed() || currentResult.isTransformed();
            // Errors are accumulated rather than stopping the pipeline, so later transformers
            // still run after an earlier error.
            e = getCompositeError(
               result.getError(), currentResult.getError());
         } catch (Exception exception) {
            e = getCompositeError(result.getError(), exception);
            final String msg =
               String.format("Invalid transformation for: %1$s",
                  transformer.getClass().getName());
            _logger.error(msg, exception);
         }
         // currentResult is null when the transformer has failed
         data = currentResult == null ? null : currentResult.getData();
         result =
            new Transformer.Result<T>(data, currentTransform, e);
      }
      return result;
   }

   /**
    * Aggregates the information in <code>e1</code> and <code>e2</code> into
    * single error (if any). If <code>e1</code> is <code>null</code>, then the
    * result will be the current exception <code>e2</code>. If <code>e2</code>
    * is <code>null</code>, then the result will be the previous
    * <code>e1</code>. If both <code>e1</code> and <code>e2</code> are
    * <code>null</code>, then the result will be <code>null</code>. Otherwise,
    * a new exception will be created, which will contain a concatenation of the
    * messages from both <code>e1</code> and <code>e2</code>.
    *
    * @param e1
    *           Some previous TransformationException cause
    * @param e2
    *           Some current TransformationException cause
    * @return Aggregates the information in <code>e1</code> and
    *         <code>e2</code> into single error (if any).
    */
   public static TransformationException getCompositeError(
         Exception e1, Exception e2) {
      TransformationException result;
      if (e1 == null) {
         result = newTransformationException(e2);
      } else if (e2 == null) {
         result = newTransformationException(e1);
      } else {
         // create composite error
         final StringBuilder builder = new StringBuilder();
         // Only the messages survive, not the causes. For example, messages "a" and "b" give
         // "a;b".
         builder.append(e1.getMessage()).append(';').append(e2.getMessage());
         result = new TransformationException(builder.toString());
      }
      return result;
   }

   private static TransformationException newTransformationException(
         Exception e) {
      final TransformationException result;
      if (e == null) {
         result = null;
      } else if (e instanceof TransformationException) {
         // An existing TransformationException is reused as is instead of being wrapped again.
         result = (TransformationException) e;
      } else {
         result = new TransformationException(e);
      }
      return result;
   }
}
