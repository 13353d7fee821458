package com.vmware.vise.data.query.internal.profiling;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.util.OpIdUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.MDC;

/**
 * Configures static context/ backdrop, for log MESSAGES, providing detailed
 * information regarding a <i>provider (data) operation</i>.
 */
public final class ViseDsLogConfigurator {

   /**
    * Interface for the context that exists for the duration of a single,
    * <i>provider (data) operation</i>. Supports the {@link AutoCloseable}
    * idiom.
    */
   public interface ViseDsLogContext extends AutoCloseable {
      /**
       * Gets the context's "invocation ID"
       * @return Its unique "invocation ID"
       */
      String getInvocationId();

      /**
       * Closes the context, purging all of its information. This method is an
       * override of {@link AutoCloseable#close()} that does not throw
       * {@link Exception}.
       */
      @Override
      void close();
   }

   /**
    * Starts a batch context with a new invocation id, e.g. "4".
    *
    * @return Context for the new batch, restoring the previous one on close
    */
   public static ViseDsLogContext onBatchStart() {
      // The current batch id is kept before it is overwritten so close() can put it back. Nested
      // batches therefore unwind to the outer id, and an outermost batch restores whatever was
      // there before, possibly null.
      final String batchInvocation = getBatchInvocation();
      final String newBatchInvocation = nextBatchInvocation();

      // MDC values belong to the current thread, so only logging on this thread sees the new id.
      // The returned context should be closed on the same thread.
      setBatchInvocation(newBatchInvocation);
      return new ViseDsLogContext() {
         @Override
         public void close() {
            setBatchInvocation(batchInvocation);
         }
         @Override
         public String getInvocationId() {
            return newBatchInvocation;
         }
      };
   }

   /**
    * Returns context for a {@link DataProviderAdapter}-based (data) operation,
    * which includes a distinctive "invocation id" to be used for logging. Must
    * be invoked within a {@link #onBatchStart() batch context}.
    *
    * @param adapter
    *           The invoked data provider adapter
    * @return Context for the new data adapter invocation
    */
   public static
   ViseDsLogContext onDataAdapterStart(DataProviderAdapter adapter) {
      assert adapter != null;
      // This uses the simple class name. An anonymous adapter class has an empty simple name,
      // which gives ids such as ":5".
      return onProviderInvocation(adapter.getClass().getSimpleName());
   }

   /**
    * Returns context for a {@link PropertyProviderAdapter}-based operation,
    * which includes a distinctive "invocation id" to be used for logging. Must
    * be invoked within a {@link #onBatchStart() batch context}.
    *
    * @see #onDataAdapterStart(DataProviderAdapter)
    */
   public static ViseDsLogContext onPropertyProviderStart(
                                                PropertyProviderAdapter adapter){
      assert adapter != null;

      final String providerClassName =
         Utils.renderPropertyProvider(adapter, false);
      return onProviderInvocation(providerClassName);
   }

   private static ViseDsLogContext onProviderInvocation(
                                       String providerClassNameForId) {
      // Both the op-id prefix and the MDC provider id are captured before being replaced, and
      // close() restores both. Nested provider invocations unwind to the enclosing one.
      final String customOpIdPrefix = OpIdUtil.getCustomOpIdPrefix();
      final String providerInvocation = getProviderInvocation();

      final String newProviderInvocation =
                     nextProviderInvocation(providerClassNameForId);
      // The same "Name:N" string serves as both the op-id prefix and the provider invocation id.
      OpIdUtil.setCustomOpIdPrefix(newProviderInvocation);
      setProviderInvocation(newProviderInvocation);
      return new ViseDsLogContext() {
         @Override
         public void close() {
            OpIdUtil.setCustomOpIdPrefix(customOpIdPrefix);
            setProviderInvocation(providerInvocation);
         }

         @Override
         public String getInvocationId() {
            return newProviderInvocation;
         }
      };

   }
   // ----------------------------------------------------------------------
   // Invocation id related logic
   // ----------------------------------------------------------------------

   /**
    * MDC key for the batch invocation id.
    */
   private static final String BATCH_INVOCATION_ID_KEY = "viseBatch";

   /**
    * MDC key for the provider invocation id.
    */
   private static final String PROVIDER_INVOCATION_ID_KEY = "viseProvider";

   /**
    * Batch invocation id generator.
    */
   private static final AtomicLong BATCH_INVOCATION_ID_GENERATOR =
                                      new AtomicLong(0);

   /**
    * Provider invocation id generator.
    */
   private static final AtomicLong PROVIDER_INVOCATION_ID_GENERATOR =
                                      new AtomicLong(0);

   private static void setBatchInvocation(String value) {
      MDC.put(BATCH_INVOCATION_ID_KEY, value);
   }

   /**
    * Returns the "batch invocation id" from MDC
    *
    */
   public static String getBatchInvocation() {
      return MDC.get(BATCH_INVOCATION_ID_KEY);
   }

   private static void setProviderInvocation(String value) {
      MDC.put(PROVIDER_INVOCATION_ID_KEY, value);
   }

   /**
    * Returns the "provider invocation id" from MDC.
    *
    * @return the "provider invocation id" from MDC
    */
   public static String getProviderInvocation() {
      return MDC.get(PROVIDER_INVOCATION_ID_KEY);
   }

   private static String nextBatchInvocation() {
      // The counter starts at 0 and is incremented before it is read, so the first batch id is
      // "1". The counter is shared across threads, so ids are unique within the process.
      return Long.toString(BATCH_INVOCATION_ID_GENERATOR.incrementAndGet());
   }

   /**
    * This counter is separate from the batch counter. For example, name "FooAdapter" with counter
    * value 7 gives "FooAdapter:7".
    */
   private static String nextProviderInvocation(
         String providerClassNameForId) {
      final String nextInvocationId =
            Long.toString(PROVIDER_INVOCATION_ID_GENERATOR.incrementAndGet());
      // this prefix will also be used as the provider INVOCATION_ID.
      return providerClassNameForId + ":" + nextInvocationId;
   }
}
