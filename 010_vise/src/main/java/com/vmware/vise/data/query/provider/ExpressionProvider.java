package com.vmware.vise.data.query.provider;

/**
 * <code>ExpressionProvider</code> is integrated as an extension for the Data
 * Service in order to provide constraint and instances specifications for the
 * query result specs. An <code>ExpressionProvider</code> can generate
 * dynamically those expressions based on specific knowledge on the
 * object model defined by the application.
 * <p>
 * Concrete implementations of <code>ExpressionProvider</code> interface are
 * registered in the Data Service's ExpressionProviderRegistry thus making
 * their methods available to the query processors. Any method of the
 * instances of this interface can be annotated with methodological
 * descriptor. In this case it is taken as an expression, which e.g. may
 * provide a list of constraints to be used for filtering.
 * </p>
 */
public interface ExpressionProvider {

   // Marker interface
}
