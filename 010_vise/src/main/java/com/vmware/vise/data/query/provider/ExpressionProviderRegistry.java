package com.vmware.vise.data.query.provider;

/**
 * Registry in which {@link ExpressionProvider ExpressionProvider} instances
 * are registered and unregistered, making their descriptor methods available
 * for lookup.
 *
 * @see ExpressionProviderLookup
 */
public interface ExpressionProviderRegistry {


   /**
    * Registers a new ExpressionProvider.
    *
    * @param expressionProvider the ExpressionProvider instance to register.
    */
   void registerExpressionProvider(ExpressionProvider expressionProvider);

   /**
    * Unregisters an ExpressionProvider.
    *
    * @param expressionProvider the ExpressionProvider instance to unregister.
    */
   void unregisterExpressionProvider(ExpressionProvider expressionProvider);

}
