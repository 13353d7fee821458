package com.vmware.vise.mvc.search.formatter;

import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.ResultItem;

/**
 * <code>ISearchableTypeFormatter</code> provides information needed for a
 * properly formatted display of type-sensitive <code>ResultItem<code>. Its
 * fields and methods help to cluster the results by type and
 * provide augmented data for optimized display. Three items in particular,
 * namely <code>#getName</code>, <code>#getObjectType</code> and
 * <code>#getNavigationEntity</code>, are essential to facilitate seamless
 * navigation to the object matching the search string. For example, while
 * <code>#getName</code> will help display proper data to the end user, it is
 * the value of <code>#getObjectType</code> that makes it possible to match
 * grid queries and confirm that the result item that is being returned to
 * the client is correctly displayed. The response of
 * <code>#getNavigationEntity</code> can then be used to properly redirect the
 * end-user to the object matching his original search string.
 */
public interface ISearchableTypeFormatter {

   /**
    * Each formatter must cover a particular type of ManagedObject. This value
    * provides the core means for establishing data integrity during
    * serialization. Typically, the value of this field reflects the value of
    * a particular result item's <code>ResultItem#resourceObject</code>.
    * The data contained in this field helps ensure that the results returned
    * in a query can be properly matched by type.
    *
    * @return the backing <code>ManagedObject</code> type
    */
   public String getObjectType();

   /**
    * Each formatter dictates a set of properties it deems important to be
    * included in all query results that match its type. This property
    * selection defines which properties will be needed by the search engine
    * to extract the data from the entity and does not necessarily translate
    * to a one-to-one mapping with the JSON object that will eventually get
    * transmitted to the client. The property names can be either atomic or
    * can represent a deeply nested selection consisting of multiple property
    * names. Note that having too large of a selection can impact the memory
    * and cause noticeable lag in the overall performance of the system.
    *
    * @return the set of <code>PropertySpec</code> items to be returned in
    *       <code>ResultItem#properties<code>
    */
   public PropertySpec[] getQuickProperties();

   /**
    * Each formatter must provide a coherent mechanism for retrieving the
    * least ambiguous name identifying the entity that is the part of a
    * query result set. In most cases the name can be derived directly from
    * a subset of the globally accessible <code>PropertySpec[]</code> fetched
    * by the search engine. In some cases more sophisticated logic may be
    * necessary to derive a proper name to be displayed to the user, such
    * as description, or a meaningful relationship accessible from a nested
    * property.
    *
    * @param res
    *        the result item to be formatted
    *
    * @return result item name
    */
   public String getName(ResultItem res);

   /**
    * Each formatter must provide a mechanism for retrieving the runtime type
    * of the <code>ManagedObject</code> represented by the search result. The
    * value of <code>ISearchableTypeFormatter#getObjectType</code> provides
    * an approximation at design time; however, several other possible runtime
    * types are available, thus necessitating a dynamic implementation.
    * The quintessential example here is the <code>VirtualMachine</code>. The
    * <code>ManagedObject<code> accepts generic types only to an extent; in
    * the case of VMs, there are two runtime types -
    * <code>VirtualMachine</code> and <code>VirtualMachineTemplate</code>.
    * The most reliable proof of the particular runtime type is provided
    * through <code>VirtualMachineConfig#template</code>.
    *
    * @param res
    *        the result item to be formatted
    *
    * @return runtime type
    */
   public String getRuntimeType(ResultItem res);


   /**
    * This method does not necessarily have to return the same value as
    * <code>ResultItem#resourceObject</code>. A common use case is when we
    * expect to build searchable view of a given entity that is not by itself
    * a direct match for the result set. For example, the fault tolerant VM
    * set up may require optimized views based on the notion of primary and
    * secondary VMs, only one of which can be a match. In such cases it may
    * be required to perform a look up which will result in the navigation
    * entity not directly matching the backing <code>resourceObject</code>
    * in case of a secondary VM. However the formatter can plug in an arbitrary
    * value for a navigation entity and still expect it to navigate correctly,
    * as anticipated by the user.
    *
    * @param res
    *        the result item to be formatted
    *
    * @return the <code>ManagedObject</code> to represent the navigation entity
    */
   public Object getNavigationEntity(ResultItem res);
}
